/*
 * Single-value callback; the exchange service uses it for both success and failure results.
 */
package com.renlarix.sdk.internal;

public interface Callback<T> {
    void call(T value);
}
