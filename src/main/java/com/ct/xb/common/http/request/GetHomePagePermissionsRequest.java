/*
 * Request for the home page modules configured for one user; it carries a phone number plus the
 * version fields inherited from Request.
 */
package com.ct.xb.common.http.request;

/**
 * 获取某个用户为其配置的首页模块
 */

public class GetHomePagePermissionsRequest extends Request {
    private String phoneNum;

    @Override
    public String getUrl() {
        return super.getUrl() +"/cpt/home/getHomePagePermissions";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
