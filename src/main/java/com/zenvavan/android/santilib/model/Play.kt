package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

/**
 * POJO Class for the PlayTable
 *
 * @param mPlayID Primary Key of the Play record
 * @param mUserEmail Foreign Key of the owning User of the Play
 * @param mPhoneSoundID The PhoneSoundID of the played sound
 * @param mSantiSoundFileName The Santi Sound Filename
 * @param mDateTimePlayed The Date and Time the record was created
 */

data class Play(
    val mPlayID: Int = 0,
    val mUserEmail: String? = "",
    val mPhoneSoundID: Int = 0,
    val mSantiSoundFileName: String? = "",
    val mDateTimePlayed: String? = ""
) :
    Parcelable
{

    // Read order must mirror writeToParcel: int, string, int, string, string. A null string field
    // comes back as null rather than the empty default.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    // A new field must be appended here and in the Parcel constructor at the same position.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mPlayID)
        parcel.writeString(mUserEmail)
        parcel.writeInt(mPhoneSoundID)
        parcel.writeString(mSantiSoundFileName)
        parcel.writeString(mDateTimePlayed)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Play> {
        override fun createFromParcel(parcel: Parcel): Play = Play(parcel)
        override fun newArray(size: Int): Array<Play?> = arrayOfNulls(size)
    }
}
