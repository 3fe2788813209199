/*
 * Fetches one page of orders from getOrderList under Request.getUrl's base. Every field is a
 * String, page size and index included, so a caller passes text such as "20" and "1" for the first
 * page of twenty. cid, the phone number, the time range and the order state travel with it.
 */
package com.ct.xb.common.http.request;

/**
 * 订单列表, pageindex from 1
 */
public class OrderListRequest extends Request {
    private String pagesize;
    private String cid;
    private String pageindex;
    private String phoneNum;
    private String starttime;
    private String endtime;
    private String orderState;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/order/getOrderList";
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setPageindex(String pageindex) {
        this.pageindex = pageindex;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }
}
