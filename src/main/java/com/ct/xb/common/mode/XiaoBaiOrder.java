/*
 * Holds one order for display: money, id, creation time, card identifiers, agent and location,
 * delivery details, customer, package and status, plus status text and colour. Most fields are
 * private with plain accessors; order_money, order_status_description and order_status_color are
 * public and have none. The status text defaults to an empty string and the colour to a gray
 * resource, so a caller that reads them before any setter runs gets those values instead of null.
 */
package com.ct.xb.common.mode;

import com.ct.xiaobai.R;

public class XiaoBaiOrder {
    public String order_money;//开通费
    private String order_id;
    private String create_time;
    private String iccid;
    private String imsi;
    private String agent_name;
    private String prov_name;
    private String city_name;
    private String mdn;//卡号

    private String send_address;
    private String send_cusmobile;
    private String kdAddrs;
    private String cust_name;
    private String packages;
    private String order_status_code;
    /**
     * orderStatusStr, order_status_description and order_status_color start empty rather than
     * null, so reading them before they are set never yields null.
     */
    private String orderStatusStr = "";
    public String order_status_description = "";
    public String order_status_color = "";
    /**
     * stautusColor holds an Android color resource id, not a color value, and defaults to
     * R.color.color_tv_gray.
     */
    private int stautusColor = R.color.color_tv_gray;

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setProv_name(String prov_name) {
        this.prov_name = prov_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }


    public void setPackages(String packages) {
        this.packages = packages;
    }


    /**
     * order_status_code is stored as given; setting it does not update orderStatusStr or
     * stautusColor, which must each be set separately.
     */
    public void setOrder_status_code(String order_status_code) {
        this.order_status_code = order_status_code;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getIccid() {
        return iccid;
    }

    public String getImsi() {
        return imsi;
    }

    public String getProv_name() {
        return prov_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getMdn() {
        return mdn;
    }


    public String getPackages() {
        return packages;
    }

    public String getOrder_status_code() {
        return order_status_code;
    }

    public void setOrderStatusStr(String orderStatusStr) {
        this.orderStatusStr = orderStatusStr;
    }

    public String getOrderStatusStr() {
        return orderStatusStr;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getStautusColor() {
        return stautusColor;
    }

    public void setStautusColor(int stautusColor) {
        this.stautusColor = stautusColor;
    }

    public String getKdAddrs() {
        return kdAddrs;
    }

    public void setKdAddrs(String kdAddrs) {
        this.kdAddrs = kdAddrs;
    }

    /**
     * getAddress and setAddress read and write send_address; the accessor names differ from the
     * field name.
     */
    public String getAddress() {
        return send_address;
    }

    public void setAddress(String send_address) {
        this.send_address = send_address;
    }

    /**
     * getMobile and setMobile map to send_cusmobile.
     */
    public String getMobile() {
        return send_cusmobile;
    }

    public void setMobile(String send_cusmobile) {
        this.send_cusmobile = send_cusmobile;
    }


    /**
     * getCustomerName and setCustomerName map to cust_name.
     */
    public String getCustomerName() {
        return cust_name;
    }

    public void setCustomerName(String cust_name) {
        this.cust_name = cust_name;
    }
}
