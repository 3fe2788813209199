// Stand-in for com.sunrise.exception.LoginException of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.exception;

public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
