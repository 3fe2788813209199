/*
 * The reply to CheckAppVersionRequest; its two fields are private and read through getters only.
 */
package com.ct.xb.common.http.response;

/**
 * code "0" 无新版本, "1" 有新版本, "2" 必须更新
 */
public class CheckAppVersionResponse {
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
