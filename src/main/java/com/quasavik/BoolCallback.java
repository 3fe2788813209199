/*
 * Single-method callback that delivers one boolean result.
 */
package com.quasavik;

public interface BoolCallback {
    void onResult(boolean result);
}
