/*
 * Holds one recording step as a number plus six nullable strings (display name, file path, file
 * name, image URI, delimiter, extension) and makes it Parcelable. The CREATOR companion sends
 * createFromParcel to the Parcel constructor, which rebuilds the object from what writeToParcel
 * wrote.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

data class RecordingStep (var mStep: Int = 0,

                          var mDisplayName: String? = "",

                          var mFilePath: String? = "",

                          var mFileName: String? = "",

                          var mImageUri: String? = "",

                          var mDelimiter: String? = "",

                          var mFileExt: String? = "")
    : Parcelable {

    /**
     * A Parcel keeps values by position, not by name, so this write order must match the read
     * order in the Parcel constructor; swapping two string writes would silently swap those fields
     * on the other side.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mStep)
        parcel.writeString(mDisplayName)
        parcel.writeString(mFilePath)
        parcel.writeString(mFileName)
        parcel.writeString(mImageUri)
        parcel.writeString(mDelimiter)
        parcel.writeString(mFileExt)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecordingStep> {

        const val ARGS_BUNDLE = "args_bundle"

        override fun createFromParcel(parcel: Parcel): RecordingStep {
            return RecordingStep(parcel)
        }

        override fun newArray(size: Int): Array<RecordingStep?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString())
}
