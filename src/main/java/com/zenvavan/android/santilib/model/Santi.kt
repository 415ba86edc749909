/*
 * Describes one BLE entry: name, mac, file count, available space, a connected flag and the
 * fastble BleDevice, parcelled in the same order as the Parcel constructor reads them.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

import com.clj.fastble.data.BleDevice

data class Santi(var name: String? = "",

                 var mac: String? = "",

                 var fileCnt: Int = 0,

                 var availableSpace: Int = 0,

                 var connected: Int = 0,

                 var bleDevice: BleDevice)
    : Parcelable {

    companion object CREATOR : Parcelable.Creator<Santi> {
        override fun createFromParcel(parcel: Parcel): Santi {
            return Santi(parcel)
        }

        override fun newArray(size: Int): Array<Santi?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * bleDevice has no default and is non-null, so the !! here throws NullPointerException when
     * the parcel carries a null in that slot.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable<BleDevice>(BleDevice::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(mac)
        parcel.writeInt(fileCnt)
        parcel.writeInt(availableSpace)
        parcel.writeInt(connected)
        parcel.writeParcelable(bleDevice, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
