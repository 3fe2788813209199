// Stand-in for com.sunrise.exception.DeviceException of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.exception;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
