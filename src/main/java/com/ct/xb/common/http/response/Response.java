/*
 * Base response with a code, an object and a description; isSuccess reads the code.
 */
package com.ct.xb.common.http.response;

public class Response {
    public String code;
    public String object;
    public String description;

    /**
     * True only for code "200" or "0"; a null code gives false, because equals is called on the
     * literal.
     */
    public boolean isSuccess() {
        return "200".equals(code) || "0".equals(code);
    }
}
