/*
 * Asks sendSmsCode, under Request.getUrl's base, to send a verification code to phoneNum; type is
 * an int that picks the purpose.
 */
package com.ct.xb.common.http.request;

/**
 * 获取短信验证码, type 1 注册, 2 找回密码
 */
public class SmsCodeRequest extends Request {
    private String phoneNum;
    private int type;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/sendSmsCode";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setType(int type) {
        this.type = type;
    }
}
