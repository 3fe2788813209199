/*
 * Resets a forgotten password through resetPassword under Request.getUrl's base, sending the phone
 * number, a code and the new password.
 */
package com.ct.xb.common.http.request;

/**
 * 找回密码
 */
public class RetrievePasswordRequest extends Request {
    private String phoneNum;
    private String code;
    private String pwd;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/resetPassword";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
