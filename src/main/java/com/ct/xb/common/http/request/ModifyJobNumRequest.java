/*
 * Changes a saler's job number: salersId names the saler and jobNum the new value, sent to
 * modifyJobNum under Request.getUrl's base.
 */
package com.ct.xb.common.http.request;

/**
 * 修改工号
 */
public class ModifyJobNumRequest extends Request {
    private String salersId;
    private String jobNum;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/modifyJobNum";
    }

    public void setSalersId(String salersId) {
        this.salersId = salersId;
    }

    public void setJobNum(String jobNum) {
        this.jobNum = jobNum;
    }
}
