/*
 * Holds the step, chosen action and entered answers of a guided setup flow, and flattens them into
 * a Parcel field by field. The companion supplies the step, action and gender codes used as
 * defaults, a bundle key, and the Creator that rebuilds an instance through the Parcel
 * constructor.
 */
package com.zenvavan.android.santilib.model

import android.os.Parcel
import android.os.Parcelable

/**
 *
 * POJO Class for the Steps and Input Data
 * in the Guided User flow
 *
 */
data class ProfileData(
    var step: Int = STEP_NAME_IMAGE,
    var action: Int = ACTION_SKIP,
    var stepToJump: Int = STEP_NAME_IMAGE,
    var email: String? = "",
    var name: String? = "",
    var imageUri: String? = "",
    var gender: Int = GENDER_NONE,
    var dob: String? = "",
    var gestation: Int = 0,
    var santiName: String? = "",
    var santiBackground: String? = "",
    var santiMacAddr: String? = ""
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them: three Ints, three Strings, Int,
     * String, Int, three Strings; reordering either side would shift values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(step)
        parcel.writeInt(action)
        parcel.writeInt(stepToJump)
        parcel.writeString(email)
        parcel.writeString(name)
        parcel.writeString(imageUri)
        parcel.writeInt(gender)
        parcel.writeString(dob)
        parcel.writeInt(gestation)
        parcel.writeString(santiName)
        parcel.writeString(santiBackground)
        parcel.writeString(santiMacAddr)
    }

    /**
     * Returns 0, declaring no file descriptors in the parcelled content.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProfileData> {
        const val STEP_NAME_IMAGE = 0
        const val STEP_GENDER = 1
        const val STEP_AGE = 2
        const val STEP_GESTATION = 3
        const val STEP_CONNECT = 4

        const val ACTION_SKIP = 0
        const val ACTION_NEXT = 1
        const val ACTION_JUMP = 2
        /**
         * ACTION_NONE and GENDER_NONE use -1, outside the zero-based values of the other codes in
         * their groups.
         */
        const val ACTION_NONE = -1

        const val GENDER_MALE = 0
        const val GENDER_FEMALE = 1
        const val GENDER_NONE = -1

        const val ARGS_BUNDLE = "args_bundle"

        override fun createFromParcel(source: Parcel): ProfileData = ProfileData(source)
        override fun newArray(size: Int): Array<ProfileData?> = arrayOfNulls(size)
    }
}
