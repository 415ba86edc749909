package com.zenvavan.android.santilib.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * POJO class for a Lights object
 *
 * @param id Primary Key of the Light record
 * @param color Integer color value
 * @param brightness Brightness value
 * @param userEmail Primary Key of the owning User.
 * @param customColorID Primary Key or Zero
 * @param customColorName The custom color name (string)
 * @param duration Length of time to leave the color Lit on the Santi
 * @param animate Whether the light is animated
 */

data class Light(
    val id: Int = 0,
    var color: Int = Color.rgb(255, 255, 255),
    var brightness: Int = 4,
    val userEmail: String? = "",
    val customColorID: Int = 0,
    var customColorName: String? = "",
    var duration: Long = -999,
    var animate: Boolean = false
) :
    Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later value; for example, brightness would receive color.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readBoolean()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(color)
        parcel.writeInt(brightness)
        // A null userEmail is written as null and read back as null, not as the empty default.
        parcel.writeString(userEmail)
        parcel.writeInt(customColorID)
        parcel.writeString(customColorName)
        parcel.writeLong(duration)
        // Parcel.writeBoolean and readBoolean exist only from API level 29.
        parcel.writeBoolean(animate)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Light> {
        override fun createFromParcel(parcel: Parcel): Light = Light(parcel)
        override fun newArray(size: Int): Array<Light?> = arrayOfNulls(size)
    }
}
