package com.caltedex.tools.top.component.compat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caltedex.tools.top.component.compat.function.ComparableFunction;
import com.caltedex.tools.top.component.compat.function.ToIntFunction;
import com.caltedex.tools.top.component.compat.function.ToLongFunction;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Comparator-like interface with composition helpers; toComparator adapts it for Collections.sort.
 */
@FunctionalInterface
public interface ComparatorCompat<T> {

    /**
     * Optimisation from {@link java.util.Comparator#thenComparing}
     * <br/>
     * Returns a lexicographic-order comparator with another comparator.
     *
     * @param other the other comparator to be used when this comparator compares
     *              two objects that are equal.
     * @return a lexicographic-order comparator composed of this comparator
     * followed by the other comparator, or this comparator if the argument is null
     */
    @NonNull
    default ComparatorCompat<T> thenComparing(@Nullable ComparatorCompat<? super T> other) {
        if (other == null) return this;
        // The intersection cast makes the lambda serializable; other is consulted only on ties.
        return (ComparatorCompat<T> & Serializable) (c1, c2) -> {
            int res = this.compare(c1, c2);
            return res == 0 ? other.compare(c1, c2) : res;
        };
    }

    /**
     * Wraps this comparator as a {@link java.util.Comparator}.
     *
     * @return always not null
     */
    default Comparator<T> toComparator() {
        // Each call returns a new wrapper, so two results are distinct objects.
        return this::compare;
    }


    /**
     * Optimisation from {@link java.util.Comparator#comparing}
     */
    static <T, U extends Comparable<? super U>> @NonNull Comparator<T>
    comparing(@NonNull ComparableFunction<? super T, ? extends U> keyExtractor) {
        Objects.requireNonNull(keyExtractor);
        // Keys are compared with compareTo, so a null key from the extractor throws.
        return (Comparator<T> & Serializable)
                (c1, c2) -> keyExtractor.apply(c1).compareTo(keyExtractor.apply(c2));
    }

    /**
     * Optimisation from {@link java.util.Comparator#comparingLong}
     */
    static <T> @NonNull Comparator<T> comparingLong(@NonNull ToLongFunction<? super T> keyExtractor) {
        Objects.requireNonNull(keyExtractor);
        return (Comparator<T> & Serializable)
                (c1, c2) -> Long.compare(keyExtractor.applyAsLong(c1), keyExtractor.applyAsLong(c2));
    }

    /**
     * Optimisation from {@link java.util.Comparator#comparingInt}
     */
    static <T> @NonNull Comparator<T> comparingInt(@NonNull ToIntFunction<? super T> keyExtractor) {
        Objects.requireNonNull(keyExtractor);
        return (Comparator<T> & Serializable)
                (c1, c2) -> Integer.compare(keyExtractor.applyAsInt(c1), keyExtractor.applyAsInt(c2));
    }

    /**
     * Optimisation from {@link java.util.Comparator#compare(Object, Object)}
     */
    int compare(T o1, T o2);
}
