/*
 * Yields the activity's default ViewModelProvider.Factory on each invocation, looked up from the
 * activity every time rather than stored in this object.
 */
package com.zenvavan.android.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class PlaySoundActivityFactoryProducer5(private val activity: ComponentActivity) :
    Lambda<ViewModelProvider.Factory>(0),
    () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
