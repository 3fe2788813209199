package com.telvetor;

import java.io.Serializable;

/**
 * One card as DeviceProtocol.parseRecord reads it: name, type (gender), code (nation), serial
 * (birth date), description (address), label (ID number), location (issuing authority),
 * identifier and extra (valid from / to), and the 1024-byte portrait block.
 */
public class DeviceRecord implements Serializable {
    public String name;
    public String type;
    public String code;
    public String serial;
    public String description;
    public String location;
    public String identifier;
    public String extra;
    public String label;
    public byte[] rawData = new byte[1024];
}
