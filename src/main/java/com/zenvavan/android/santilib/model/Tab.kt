/*
 * Pairs an index with a text so it can be passed as a Parcelable. The Parcel constructor reads the
 * int and then the string, the same order writeToParcel writes them.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

/**
 * mIndex is a var, so an instance can be renumbered in place without building a new one.
 */
data class Tab(var mIndex: Int = 0,
               val mText: String? = "") : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mIndex)
        parcel.writeString(mText)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel): Tab {
            return Tab(parcel)
        }

        override fun newArray(size: Int): Array<Tab?> {
            return arrayOfNulls(size)
        }
    }
}
