package com.evmero.data.core;

/**
 * A lambda supplies onResponse. onFailure does nothing unless overridden.
 */
@FunctionalInterface
public interface ApiCallback<T> {
    void onResponse(T response);

    default void onFailure(Throwable cause) {
        // Some implementations may choose not to implement this method
    }
}
