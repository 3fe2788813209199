// Stand-in for com.sunrise.exception.ServiceException of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.exception;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
