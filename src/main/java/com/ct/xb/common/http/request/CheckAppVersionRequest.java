/*
 * Asks whether a newer app build exists. It targets checkAppVersion under Request.getUrl's base
 * and carries the app type and version set through the setters.
 */
package com.ct.xb.common.http.request;

/**
 * 检查app版本
 */
public class CheckAppVersionRequest extends Request {
    private String appType;
    private String appVersion;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/app/checkAppVersion";
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
