package com.telvetor;

import java.util.UUID;

/**
 * Bluetooth UUID constants
 */
public class ServiceUuids
{
    public static final UUID uuidA = UUID.fromString("");
    public static final UUID uuidB = UUID.fromString("");
    public static final UUID uuidC = UUID.fromString("");
    public static final UUID uuidD = UUID.fromString("");
    public static final UUID uuidE = UUID.fromString("");
    public static final UUID uuidF = UUID.fromString("");
    public static final UUID uuidG = UUID.fromString("");
    public static final UUID uuidH = UUID.fromString("");
    public static final UUID uuidI = UUID.fromString("");
    public static final UUID uuidJ = UUID.fromString("");
    public static final UUID uuidK = UUID.fromString("");
    public static final UUID uuidL = UUID.fromString("");
    public static final UUID uuidM = UUID.fromString("");
    public static final UUID uuidN = UUID.fromString("");
    public static final UUID uuidO = UUID.fromString("");
    public static final UUID uuidP = UUID.fromString("");
    public static final UUID uuidQ = UUID.fromString("");
    public static final UUID uuidR = UUID.fromString("");
}
