package com.zenvavan.android

import android.content.Intent
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Part of the host (named in robolectric.properties): a broadcast reaches its receivers as a copy
 * written through a Parcel, as on Android, where the Intent crosses the binder. Receivers never
 * share the sender's objects, and an extra that cannot be written fails at the sender.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ParcelledBroadcasts : ShadowContextImpl() {

    @Implementation
    override fun sendBroadcast(intent: Intent) = super.sendBroadcast(parcelled(intent))

    @Implementation
    override fun sendBroadcast(intent: Intent, receiverPermission: String?) =
        super.sendBroadcast(parcelled(intent), receiverPermission)

    private fun parcelled(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel)
                .apply { setExtrasClassLoader(RuntimeEnvironment.getApplication().classLoader) }
        } finally {
            parcel.recycle()
        }
    }
}
