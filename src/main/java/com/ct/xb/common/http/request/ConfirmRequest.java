/*
 * Carries the applicant's phone number and the superior's phone number to confirmSuperior under
 * Request.getUrl's base; both fields are set only through setters.
 */
package com.ct.xb.common.http.request;

/**
 * 提交上级审核销售权
 */
public class ConfirmRequest extends Request {
    private String phoneNum;
    private String superiorUserPhoneNum;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/confirmSuperior";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setSuperiorUserPhoneNum(String superiorUserPhoneNum) {
        this.superiorUserPhoneNum = superiorUserPhoneNum;
    }
}
