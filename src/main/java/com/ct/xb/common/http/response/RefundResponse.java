/*
 * Refund result holding its own code, data and error text; it does not extend Response, so it has
 * no isSuccess.
 */
package com.ct.xb.common.http.response;

public class RefundResponse {
    public String code;
    public String dataObject;
    public String errorDescription;
}
