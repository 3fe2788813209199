/*
 * Requests the addSalers path: Request.getUrl's base plus the path, with the phone number as its
 * only field.
 */
package com.ct.xb.common.http.request;

/**
 * 申请销售权
 */
public class AddSalersRequest extends Request {
    private String phoneNum;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/addSalers";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
