// Stand-in for com.sunrise.exception.AccessException of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.exception;

public class AccessException extends Exception {
    public AccessException(String message) {
        super(message);
    }
}
