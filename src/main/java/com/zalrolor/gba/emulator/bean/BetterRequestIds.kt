/*
 * Keeps long ids, each tagged with a namespace string, in two parallel lists that share indexes,
 * and can be written to and rebuilt from a Parcel. random appends a pair, removeId and removeIds
 * drop pairs by id, and values hands back the pairs in insertion order.
 */
package com.zalrolor.gba.emulator.bean

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import android.os.SystemClock
import android.util.Pair

data class BetterRequestIds(private val idList: ArrayList<Long>,
                            private val namespaceList: ArrayList<String>) : Parcelable {
    constructor() : this(ArrayList(), ArrayList())

    /**
     * The id is the elapsed-realtime clock reading in nanoseconds, not a random number. The id and
     * its namespace are appended together so both lists keep the same length.
     */
    fun random(namespace: String): Long {
        val time = SystemClock.elapsedRealtimeNanos()
        idList.add(time)
        namespaceList.add(namespace)
        return time
    }

    fun removeId(id: Long) {
        // indexOf finds only the first match, so an id added twice leaves one pair behind. An
        // unknown id leaves both lists untouched.
        val index = idList.indexOf(id)
        if (index != -1) {
            idList.removeAt(index)
            namespaceList.removeAt(index)
        }
    }

    fun removeIds(ids: Collection<Long>) {
        for (id in ids) {
            removeId(id)
        }
    }

    fun isEmpty() = idList.isEmpty()

    fun isNotEmpty() = idList.isNotEmpty()

    /**
     * Builds a fresh list, so changing the result does not alter this object's lists.
     */
    fun values(): List<Pair<Long, String>> {
        val result = ArrayList<Pair<Long, String>>()
        for (i in idList.indices) {
            result.add(Pair(idList[i], namespaceList[i]))
        }
        return result
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the count first, then each long, then the namespaces. createFromParcel reads in
        // this same order, so the two must change together.
        parcel.writeInt(idList.size)
        for (v in idList) {
            parcel.writeLong(v)
        }
        parcel.writeStringList(namespaceList)
    }

    companion object {
        @JvmField
        val CREATOR: Creator<BetterRequestIds> = object : Creator<BetterRequestIds> {
            override fun createFromParcel(parcel: Parcel): BetterRequestIds {
                val size = parcel.readInt()
                val idList = ArrayList<Long>(size)
                for (i in 0 until size) {
                    idList.add(parcel.readLong())
                }
                // Reads the namespace list that writeToParcel wrote after the ids.
                val namespaceList = parcel.createStringArrayList()
                return BetterRequestIds(idList, namespaceList)
            }

            override fun newArray(size: Int) = arrayOfNulls<BetterRequestIds>(size)
        }
    }
}
