package com.caltedex.tools.top.component.compat.function;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * One-argument function whose apply accepts null, with compose and andThen for chaining.
 */
public interface ComparableFunction<T, R> {

    /**
     * Optimisation from {@link java.util.function.Function#compose(java.util.function.Function)}
     *
     * @param before the function to apply before this function is applied
     */
    default <V> @NonNull ComparableFunction<V, R> compose(@NonNull ComparableFunction<? super V, ? extends T> before) {
        Objects.requireNonNull(before);
        // before runs first and its result is fed to apply.
        return (V v) -> apply(before.apply(v));
    }

    /**
     * Optimisation from {@link java.util.function.Function#andThen(java.util.function.Function)}
     *
     * @param after the function to apply after this function is applied
     */
    default <V> @NonNull ComparableFunction<T, V> andThen(@NonNull ComparableFunction<? super R, ? extends V> after) {
        Objects.requireNonNull(after);
        return (T t) -> after.apply(apply(t));
    }

    /**
     * Returns its argument unchanged, null included.
     */
    static <T> @NonNull ComparableFunction<T, T> identity() {
        return t -> t;
    }

    /**
     * Optimisation from {@link java.util.function.Function#apply(Object)}
     */
    R apply(@Nullable T t);
}
