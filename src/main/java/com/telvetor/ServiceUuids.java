package com.telvetor;

import java.util.UUID;

/**
 * Bluetooth UUID constants. rfcommUuid is the Serial Port Profile, descriptorUuid the Client
 * Characteristic Configuration descriptor; the BLE service and characteristic UUIDs are left null.
 */
public class ServiceUuids
{
    public static final UUID serviceUuid1 = null;
    public static final UUID serviceUuid2 = null;
    public static final UUID serviceUuid3 = null;
    public static final UUID serviceUuid4 = null;
    public static final UUID notifyUuid1 = null;
    public static final UUID notifyUuid2 = null;
    public static final UUID notifyUuid3 = null;
    public static final UUID notifyUuid4 = null;
    public static final UUID writeServiceUuid1 = null;
    public static final UUID writeServiceUuid2 = null;
    public static final UUID writeServiceUuid3 = null;
    public static final UUID writeServiceUuid4 = null;
    public static final UUID writeCharUuid1 = null;
    public static final UUID writeCharUuid2 = null;
    public static final UUID writeCharUuid3 = null;
    public static final UUID writeCharUuid4 = null;
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID rfcommUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
