/*
 * Plain data holder with public mutable fields. It is Serializable, so a record can be written out
 * or passed whole between components.
 */
package com.telvetor;

import java.io.Serializable;

/**
 * One card as DeviceProtocol.parseRecord reads it: the text fields and the 1024-byte portrait block.
 */
public class DeviceRecord implements Serializable {
    public String name;
    public String gender;
    public String nation;
    public String birthday;
    public String address;
    public String issuer;
    public String validFrom;
    public String validTo;
    public String idNumber;
    /**
     * Each new record gets its own zero-filled 1024-byte array.
     */
    public byte[] rawData = new byte[1024];
}
