/*
 * Records a trail of paths, each with a scroll position and offset, in two parallel lists that
 * share indexes, and can travel through a Parcel. add pushes a new path, or cuts the trail back to
 * a path that is already present. pop removes the top path along with its position. set replaces
 * the contents with a copy of another stack's.
 */
package com.zalrolor.gba.emulator.bean

import android.os.Parcel
import android.os.Parcelable
import android.util.Pair

data class FilePathStack(private val pathStack: ArrayList<String>,
                         private val visiblePositionList: ArrayList<PositionOffset>) : Parcelable {
    constructor() : this(ArrayList(), ArrayList())

    /**
     * Scroll values are stored only for a new path. When the path already exists, its old position
     * is kept and the arguments are ignored. Example: with [a, b, c], add(b, 5, 0) leaves [a, b]
     * with b's first position.
     */
    fun add(path: String, scrollYPosition: Int, offset: Int) {
        val index = pathStack.indexOf(path)
        if (index == -1) {
            pathStack.add(path)
            visiblePositionList.add(PositionOffset(scrollYPosition, offset))
        }
        else {
            // Path already on the stack: drop every entry above it
            val oldPathList = ArrayList(pathStack)
            val oldVisibleList = ArrayList(visiblePositionList)
            pathStack.clear()
            visiblePositionList.clear()
            // 0..index is inclusive, so the matching path itself stays as the top entry.
            for (i in 0..index) {
                pathStack.add(oldPathList[i])
                visiblePositionList.add(oldVisibleList[i])
            }
        }
    }

    /**
     * A null argument leaves this stack empty. Otherwise the other stack's lists are copied into
     * this one's own lists.
     */
    fun set(stack: FilePathStack?) {
        pathStack.clear()
        visiblePositionList.clear()
        if (stack == null) return
        pathStack.addAll(stack.pathStack)
        visiblePositionList.addAll(stack.visiblePositionList)
    }

    fun clear() {
        pathStack.clear()
        visiblePositionList.clear()
    }

    fun isEmpty() = pathStack.isEmpty()

    /**
     * Throws on an empty stack, since removeAt then gets index -1, so check isEmpty first. Both
     * lists shrink together to keep indexes aligned.
     */
    fun pop(): Pair<String, PositionOffset> {
        val path = pathStack.removeAt(pathStack.size - 1)
        val positionOffset = visiblePositionList.removeAt(visiblePositionList.size - 1)
        return Pair(path, positionOffset)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the paths first, then the count, then each PositionOffset inline.
        // createFromParcel reads back in the same order.
        parcel.writeStringList(pathStack)
        parcel.writeInt(visiblePositionList.size)
        for (item in visiblePositionList) {
            item.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilePathStack> = object : Parcelable.Creator<FilePathStack> {
            override fun createFromParcel(parcel: Parcel): FilePathStack {
                val pathStack = parcel.createStringArrayList()
                val size = parcel.readInt()
                val visiblePositionList = ArrayList<PositionOffset>(size)
                for (i in 0 until size) {
                    // Reads each entry through PositionOffset's creator, matching the inline
                    // writeToParcel calls.
                    visiblePositionList.add(PositionOffset.CREATOR.createFromParcel(parcel))
                }
                return FilePathStack(pathStack, visiblePositionList)
            }

            override fun newArray(size: Int) = arrayOfNulls<FilePathStack>(size)
        }
    }
}
