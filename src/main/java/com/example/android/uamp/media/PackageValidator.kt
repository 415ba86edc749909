package com.example.android.uamp.media

import android.content.Context
import android.os.Process
import android.util.Log
import androidx.annotation.XmlRes
import org.xmlpull.v1.XmlPullParser

/**
 * Decides which callers may browse [MusicService]: this app itself, the system, and the packages
 * the XML resource names (an element with a "package" attribute each, under its root element).
 */
class PackageValidator(context: Context, @XmlRes xmlResId: Int) {

    private val allowedPackages: Set<String>

    init {
        val packages = mutableSetOf<String>()
        context.resources.getXml(xmlResId).use { parser ->
            var eventType = parser.next()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    parser.getAttributeValue(null, "package")?.let { packages += it }
                }
                eventType = parser.next()
            }
        }
        allowedPackages = packages
    }

    fun isKnownCaller(callingPackage: String, callingUid: Int): Boolean {
        val isKnown = callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID ||
                callingPackage in allowedPackages
        if (!isKnown) {
            Log.i(TAG, "Unknown caller: $callingPackage ($callingUid)")
        }
        return isKnown
    }

    companion object {
        private const val TAG = "PackageValidator"
    }
}
