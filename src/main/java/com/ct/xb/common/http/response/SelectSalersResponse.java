/*
 * The status is a String, so "3" must be matched as text.
 */
package com.ct.xb.common.http.response;

/**
 * 销售权状态, "3" = granted
 */
public class SelectSalersResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
