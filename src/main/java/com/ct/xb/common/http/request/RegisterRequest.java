/*
 * A registration request for the register path under Request.getUrl's base. Its six fields are
 * private strings with setters and no getters. A caller fills them in before the request goes out
 * and cannot read them back from here.
 */
package com.ct.xb.common.http.request;

/**
 * 注册
 */
public class RegisterRequest extends Request {
    private String phoneNum;
    private String userName;
    private String cityId;
    private String jobNum;
    private String verificationCode;
    private String pwd;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/register";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setJobNum(String jobNum) {
        this.jobNum = jobNum;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
