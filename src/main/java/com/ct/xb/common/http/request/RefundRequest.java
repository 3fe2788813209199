/*
 * Request to refund an order, carrying the order number, refund amount, third party transaction
 * id, type, platform id and transaction date, all as Strings. getUrl adds the refund path to the
 * base URL.
 */
package com.ct.xb.common.http.request;

public class RefundRequest extends Request{
    public String orderid;//订单号
    /**
     * refundamount is text, so its format and unit are whatever the caller supplies; nothing here
     * parses or checks it.
     */
    public String refundamount;//退款金额
    public String paytranid;//第三方交易流水id
    /**
     * type, platformid and trandate have no checks; their setters and getters only assign and
     * return them.
     */
    public String type;
    public String platformid ;
    public String trandate;
    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public void setRefundamount(String refundamount) {
        this.refundamount = refundamount;
    }

    public void setPaytranid(String paytranid) {
        this.paytranid = paytranid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPlatformid(String platformid) {
        this.platformid = platformid;
    }

    public void setTrandate(String trandate) {
        this.trandate = trandate;
    }

    public String getOrderid() {
        return orderid;
    }

    public String getRefundamount() {
        return refundamount;
    }

    public String getPaytranid() {
        return paytranid;
    }

    public String getType() {
        return type;
    }

    public String getPlatformid() {
        return platformid;
    }

    public String getTrandate() {
        return trandate;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/order/refund";
    }

}
