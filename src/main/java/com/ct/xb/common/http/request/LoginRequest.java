/*
 * A login request to the login path under Request.getUrl's base. Unlike the other requests here,
 * it also has getters, so the phone number and the password can be read back.
 */
package com.ct.xb.common.http.request;

/**
 * 登录
 */
public class LoginRequest extends Request {
    private String phoneNum;
    private String pwd;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/login";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPwd() {
        return pwd;
    }
}
