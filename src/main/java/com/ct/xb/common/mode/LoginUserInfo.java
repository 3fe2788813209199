/*
 * Holds the logged in salesperson's profile: ids, phone, names, status fields, city, job number,
 * superior's phone and activation flag. All are private Strings reached through setters and
 * getters.
 */
package com.ct.xb.common.mode;

/**
 * 用户信息
 */
public class LoginUserInfo {

    private String salersId;// id

    private String phone;// 手机号

    private String modifyUser;

    /**
     * status and processStatus are kept as given; nothing here limits them to a set of values.
     */
    private String status;

    private String processStatus;

    private String userName;

    private String cityId;// 地市id

    private String jobNum;// 工号

    private String superiorUserPhoneNum;

    /**
     * is_activation is a String, not a boolean, and its accessors keep the underscore in their
     * names.
     */
    private String is_activation;//是否激活
    public String getIs_activation() {
        return is_activation;
    }

    public void setIs_activation(String is_activation) {
        this.is_activation = is_activation;
    }

    /**
     * Setters only assign, with no validation or trimming, so null or empty input is stored as
     * given.
     */
    public void setSalersId(String salersId) {
        this.salersId = salersId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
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

    public void setSuperiorUserPhoneNum(String superiorUserPhoneNum) {
        this.superiorUserPhoneNum = superiorUserPhoneNum;
    }

    /**
     * Getters return null for any field that was never set, since no field has a default.
     */
    public String getSalersId() {
        return salersId;
    }

    public String getPhone() {
        return phone;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public String getStatus() {
        return status;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getUserName() {
        return userName;
    }

    public String getCityId() {
        return cityId;
    }

    public String getJobNum() {
        return jobNum;
    }

    public String getSuperiorUserPhoneNum() {
        return superiorUserPhoneNum;
    }

}
