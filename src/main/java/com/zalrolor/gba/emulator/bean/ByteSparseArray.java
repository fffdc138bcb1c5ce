/*
 * Maps sorted int keys to byte values, stored as shorts so that 256 can mark a deleted slot that
 * no byte can equal. Lookups binary-search the first mSize keys. Deletions only mark slots and set
 * mGarbage, and gc compacts later, either when an insert would need more room or before any
 * index-based read. Indices therefore refer to compacted positions only after size, keyAt or a
 * similar call has run gc.
 */
package com.zalrolor.gba.emulator.bean;

public class ByteSparseArray implements Cloneable {
    private static final short DELETED = 256;
    private int[] mKeys;
    private short[] mValues;
    private int mSize;
    private boolean mGarbage = false;

    public ByteSparseArray(int initialCapacity) {
        // A zero capacity gets empty arrays, and the first insert grows them to 8 through
        // growSize.
        if (initialCapacity == 0) {
            mKeys = new int[0];
            mValues = new short[0];
        } else {
            mValues = new short[initialCapacity];
            mKeys = new int[mValues.length];
        }
        mSize = 0;
    }

    public ByteSparseArray() {
        this(10);
    }


    public boolean contains(int key) {
        return indexOfKey(key) >= 0;
    }

    public byte get(int key) {
        return get(key, (byte) 0);
    }

    public byte get(int key, byte valueIfKeyNotFound) {
        final int i = binarySearch(mKeys, mSize, key);
        // A marked slot reads as missing, so get returns the caller's default both for absent and
        // for deleted keys.
        if (i < 0 || mValues[i] >= DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (byte) mValues[i];
        }
    }

    public void delete(int key) {
        final int i = binarySearch(mKeys, mSize, key);
        if (i >= 0) {
            if (mValues[i] != DELETED) {
                mValues[i] = DELETED;
                mGarbage = true;
            }
        }
    }

    public void remove(int key) {
        delete(key);
    }

    public void removeAt(int index) {
        // No gc runs here, so the index is a raw slot position, which may differ from what keyAt
        // reports while deleted slots remain.
        if (index < mSize && index >= 0) {
            if (mValues[index] != DELETED) {
                mValues[index] = DELETED;
                mGarbage = true;
            }
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public void removeAtRange(int index, int size) {
        // The end is clipped to mSize: removeAtRange(8, 5) with mSize 10 marks slots 8 and 9.
        final int end = Math.min(mSize, index + size);
        for (int i = index; i < end; i++) {
            removeAt(i);
        }
    }

    /**
     * Moves each live pair down over the marked ones in one pass, keeping key order. Values [3,
     * DELETED, 7] become [3, 7] with mSize 2, and the stale tail slots are left in place.
     */
    private void gc() {

        int n = mSize;
        int o = 0;
        int[] keys = mKeys;
        short[] values = mValues;

        for (int i = 0; i < n; i++) {
            short val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                }

                o++;
            }
        }

        mGarbage = false;
        mSize = o;
    }


    public void set(int key, byte value) {
        put(key, value);
    }

    public void put(int key, byte value) {
        int i = binarySearch(mKeys, mSize, key);

        if (i >= 0) {
            mValues[i] = value;
        } else {
            // binarySearch returns the complement of the insertion point, so ~i recovers it: a
            // result of -3 gives slot 2.
            i = ~i;

            // Reusing a marked slot at the insertion point keeps order without shifting the
            // arrays.
            if (i < mSize && mValues[i] == DELETED) {
                mKeys[i] = key;
                mValues[i] = value;
                return;
            }

            // Compaction is tried only when the arrays are full, so marked slots cost nothing
            // until space is needed.
            if (mGarbage && mSize >= mKeys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~binarySearch(mKeys, mSize, key);
            }

            mKeys = insert(mKeys, mSize, i, key);
            mValues = insert(mValues, mSize, i, value);
            mSize++;
        }
    }

    public void append(int key, byte value) {
        // A key not above the current last one would break the sorted order, so it goes through
        // put instead.
        if (mSize != 0 && key <= mKeys[mSize - 1]) {
            put(key, value);
            return;
        }

        if (mGarbage && mSize >= mKeys.length) {
            gc();
        }

        int pos = mSize;
        // When the arrays are full, both are copied into arrays of growSize entries before the key
        // is written at the end.
        if (pos >= mKeys.length) {
            int n = growSize(pos);

            int[] nkeys = new int[n];
            short[] nvalues = new short[n];

            System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
            System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

            mKeys = nkeys;
            mValues = nvalues;
        }

        mKeys[pos] = key;
        // Masking stores the byte as 0..255, so -1 becomes 255 here.
        mValues[pos] = (short) (value & 0xFF);
        mSize = pos + 1;
    }


    public int size() {
        if (mGarbage) {
            gc();
        }
        return mSize;
    }

    public int keyAt(int index) {
        if (mGarbage) {
            gc();
        }
        if (index < 0 || index >= mSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return mKeys[index];
    }


    public byte valueAt(int index) {
        if (mGarbage) {
            gc();
        }
        if (index < 0 || index >= mSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (byte) mValues[index];
    }

    public void setValueAt(int index, byte value) {
        if (mGarbage) {
            gc();
        }
        if (index < 0 || index >= mSize) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        mValues[index] = (short) (value & 0xFF);
    }


    public int indexOfKey(int key) {
        if (mGarbage) {
            gc();
        }
        return binarySearch(mKeys, mSize, key);
    }

    public int indexOfValue(byte value) {
        if (mGarbage) {
            gc();
        }

        for (int i = 0; i < mSize; i++) {
            // Compared as bytes: append and setValueAt store values masked to 0..255, put keeps
            // the sign.
            if ((byte) mValues[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void clear() {
        // Only the size and flag reset; the arrays keep their capacity and old contents, which
        // later inserts overwrite.
        mSize = 0;
        mGarbage = false;
    }


    public boolean isEmpty() {
        return size() == 0;
    }

    public byte[] array() {
        if (mGarbage) {
            gc();
        }
        int len = mSize;
        byte[] values = new byte[len];

        for (int i = 0; i < len; i++) {
            // The narrowing cast turns both masked and sign-kept values back into the same byte,
            // so 255 and -1 both give -1.
            values[i] = (byte) (mValues[i]);
        }

        return values;
    }

    @Override
    public ByteSparseArray clone() {
        ByteSparseArray clone = null;
        try {
            clone = (ByteSparseArray) super.clone();
            // The arrays are copied so the clone and the original do not share storage.
            clone.mKeys = mKeys.clone();
            clone.mValues = mValues.clone();
        } catch (CloneNotSupportedException cnse) {
            clone = new ByteSparseArray();
        }
        return clone;
    }


    static int[] insert(int[] array, int currentSize, int index, int element) {
        // With spare capacity, the tail shifts right by one in place and the same array is
        // returned.
        if (currentSize + 1 <= array.length) {
            System.arraycopy(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        int[] newArray = new int[growSize(currentSize)];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = element;
        // Used when the array is full (currentSize equals its length), so the copy covers every
        // element after the insertion point.
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    static short[] insert(short[] array, int currentSize, int index, short element) {
        if (currentSize + 1 <= array.length) {
            System.arraycopy(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }

        short[] newArray = new short[growSize(currentSize)];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = element;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    /**
     * With keys [2, 5, 9] and value 6: mid 1 gives 5, so lo becomes 2, then mid 2 gives 9, so hi
     * becomes 1, and the result is ~2, which is -3.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;  // value found
            }
        }
        return ~lo;  // value not present
    }

    private static int growSize(int currentSize) {
        // Small arrays jump to 8 entries, and larger ones double, so a size of 10 grows to 20.
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
