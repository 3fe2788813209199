package com.kaer.sdk.bt;

/**
 * Stands in for the Kaer reader SDK's Bluetooth link callback.
 */
public interface OnBluetoothListener {
    void connectResult(boolean result);

    void connectionLost();
}
