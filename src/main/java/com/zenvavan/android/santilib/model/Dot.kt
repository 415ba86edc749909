/*
 * Carries one integer index as a Parcelable, so a Dot can be passed through Android Parcels as
 * that single Int.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

/**
 *
 * POJO containing a single Dot (Coordinate)
 */
data class Dot(var mIndex: Int = 0)
    :Parcelable
{
    // Reads back the one Int that writeToParcel wrote.
    constructor(parcel: Parcel) : this(parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mIndex)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Dot> {
        override fun createFromParcel(parcel: Parcel): Dot = Dot(parcel)
        override fun newArray(size: Int): Array<Dot?> = arrayOfNulls(size)
    }
}
