/*
 * Holds one sound entry and lets Android pass it between components by flattening it into a
 * Parcel. writeToParcel writes the seven fields in declaration order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

data class Sound(

    val mSoundID: Int = 0,
    val mFileName: String? = "",
    val mFileUri: String? = "",
    val mType: Int = 0, // one of the SOUND_* types
    val mDisplayName: String? = "",
    val mImageUri: String? = "",
    val mDuration: String? = null

) : Parcelable {
    /**
     * Reads must follow the write order in writeToParcel exactly. Swapping two reads of the same
     * kind silently swaps their values, and moving an int read shifts every read after it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mSoundID)
        parcel.writeString(mFileName)
        parcel.writeString(mFileUri)
        parcel.writeInt(mType)
        parcel.writeString(mDisplayName)
        parcel.writeString(mImageUri)
        parcel.writeString(mDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the framework can find it; it also holds the SOUND_* values used for mType.
     */
    companion object CREATOR : Parcelable.Creator<Sound> {

        const val SOUND_DEFAULT = 0

        const val SOUND_RECORDED = 1

        const val SOUND_ADDED = 2

        const val SOUND_SANTI = 3

        const val DEFAULT_SOUND_IMAGE = "sound_recording"

        override fun createFromParcel(parcel: Parcel): Sound {
            return Sound(parcel)
        }

        override fun newArray(size: Int): Array<Sound?> {
            return arrayOfNulls(size)
        }
    }
}
