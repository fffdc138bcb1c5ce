/*
 * Holds two ints, a position and an offset, as an immutable value that can be written to a Parcel;
 * FilePathStack stores one per path.
 */
package com.zalrolor.gba.emulator.bean

import android.os.Parcel
import android.os.Parcelable

data class PositionOffset(@JvmField val position: Int, @JvmField val offset: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(position)
        dest.writeInt(offset)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PositionOffset> = object : Parcelable.Creator<PositionOffset> {
            override fun createFromParcel(parcel: Parcel): PositionOffset {
                // Arguments are evaluated left to right, so the first int read becomes position,
                // matching the write order.
                return PositionOffset(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int) = arrayOfNulls<PositionOffset>(size)
        }
    }
}
