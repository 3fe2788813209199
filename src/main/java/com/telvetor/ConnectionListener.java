/*
 * Single callback with the new state: true on connect, false on disconnect.
 */
package com.telvetor;

/*
* Connection state reports of the connectors (BluetoothCore, Blt4) and of DeviceScanner.
* */
public interface ConnectionListener {
    void onConnectionChanged(boolean connected);
}
