/*
 * Sends the old and the new password to modifyPassword under Request.getUrl's base; no user field
 * is sent.
 */
package com.ct.xb.common.http.request;

/**
 * 修改密码 (the user is the token's)
 */
public class ModifyPasswordRequest extends Request {
    private String oldPwd;
    private String pwd;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/user/modifyPassword";
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
