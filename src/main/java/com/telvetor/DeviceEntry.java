/*
 * Serializable holder for a Bluetooth device's name and address, with plain getters.
 */
package com.telvetor;

import java.io.Serializable;

/*
* bluetooth device entry
* */
public class DeviceEntry implements Serializable {
    public String name;
    public String address;
    public String getName() { return name; }
    public String getAddress() { return address; }
}
