/*
 * Sorting and conversion helpers built around the compat comparator interfaces. Both list sorts
 * first try Collections.sort in place. If that throws, they sort an ArrayList copy and write it
 * back through clear and addAll. sortByKey and sortByValue reorder a LinkedHashMap: they pull its
 * entries into a list, sort them with that fallback sort, then reinsert them so iteration follows
 * the sorted order.
 */
package com.caltedex.tools.top.component.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionsCompat {

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        // A null comparator makes Collections.sort use the elements' natural ordering.
        sort(list, null);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> c) {
        try {
            Collections.sort(list, c);
        } catch (Exception e) {
            // Sorting in place failed: sort a copy and write it back
            ArrayList<T> duplicate = new ArrayList<>(list);
            // This second sort is not guarded, so any exception it raises reaches the caller.
            Collections.sort(duplicate, c);
            list.clear();
            list.addAll(duplicate);
        }
    }

    public static <T> void sortCompat(List<T> list, ComparatorCompat<? super T> c) {
        try {
            // toComparator adapts the compat comparator to java.util.Comparator for
            // Collections.sort.
            Collections.sort(list, c.toComparator());
        } catch (Exception e) {
            // Sorting in place failed: sort a copy and write it back
            ArrayList<T> duplicate = new ArrayList<>(list);
            Collections.sort(duplicate, c.toComparator());
            list.clear();
            list.addAll(duplicate);
        }
    }

    @SuppressWarnings("all")
    public static <T> ArrayList<T> asList(T[] a) {
        // Always returns a new resizable ArrayList, empty for a null or empty array, unlike the
        // fixed-size list from Arrays.asList.
        if (a == null || a.length == 0) return new ArrayList<>();
        ArrayList<T> list = new ArrayList<>();
        for (T t : a) list.add(t);
        return list;
    }

    public static <K, V> void sortByKey(LinkedHashMap<K, V> map, ComparatorCompat<K> c) {
        if (map == null || map.isEmpty()) return;
        ArrayList<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        // Collections.sort is stable, so entries whose keys compare equal keep their previous map
        // order.
        CollectionsCompat.sort(entries, (a, b) -> c.compare(a.getKey(), b.getKey()));
        // For an insertion-ordered LinkedHashMap, putting an existing key again would not move it,
        // so the map is cleared before the entries are reinserted.
        map.clear();
        for (Map.Entry<K, V> entry : entries) map.put(entry.getKey(), entry.getValue());
    }

    public static <K, V> void sortByValue(LinkedHashMap<K, V> map, ComparatorCompat<V> c) {
        if (map == null || map.isEmpty()) return;
        ArrayList<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        // Same stable sort as sortByKey, but keyed on values, so equal values keep their previous
        // relative order.
        CollectionsCompat.sort(entries, (a, b) -> c.compare(a.getValue(), b.getValue()));
        map.clear();
        for (Map.Entry<K, V> entry : entries) map.put(entry.getKey(), entry.getValue());
    }

    public static <K, V> Map.Entry<K, V> getFirst(Map<K, V> map) {
        if (map == null || map.isEmpty()) return null;
        // Gives the first entry in iteration order, which after sortByKey or sortByValue is the
        // smallest under that comparator; null for a null or empty map.
        return map.entrySet().iterator().next();
    }
}
