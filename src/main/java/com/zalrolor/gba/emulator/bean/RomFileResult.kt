/*
 * Carries a game file path plus optional source and temp paths, and writes them to and reads them
 * from a Parcel.
 */
package com.zalrolor.gba.emulator.bean

import android.os.Parcel
import android.os.Parcelable

class RomFileResult(
    val gameFilePath: String = "",
    val sourceFilePath: String? = null,
    val tempFilePath: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gameFilePath)
        parcel.writeString(sourceFilePath)
        parcel.writeString(tempFilePath)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RomFileResult> = object : Parcelable.Creator<RomFileResult> {
            // The strings are read in write order. gameFilePath is non-null when written, so the
            // !! holds for parcels made by writeToParcel.
            override fun createFromParcel(parcel: Parcel) = RomFileResult(
                gameFilePath = parcel.readString()!!,
                sourceFilePath = parcel.readString(),
                tempFilePath = parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<RomFileResult>(size)
        }
    }
}
