/*
 * Pairs a media id with a Long duration and makes the pair Parcelable. The Parcel constructor
 * reads the string and then the long, the same order writeToParcel writes them.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

data class SleepModeAudio (var mMediaId: String? = "",

                           var mDuration: Long = 0)
    : Parcelable {

    /**
     * The duration is written with writeLong, so the whole 64-bit value survives the trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mMediaId)
        parcel.writeLong(mDuration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SleepModeAudio> {

        const val ARGS_BUNDLE = "args_bundle"

        override fun createFromParcel(parcel: Parcel): SleepModeAudio {
            return SleepModeAudio(parcel)
        }

        override fun newArray(size: Int): Array<SleepModeAudio?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readLong()
    )
}
