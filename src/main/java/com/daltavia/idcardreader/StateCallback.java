/*
 * Receives true when a reader link opens and false when it fails or is lost.
 */
package com.daltavia.idcardreader;

public interface StateCallback {
    void onStateChanged(boolean connected);
}
