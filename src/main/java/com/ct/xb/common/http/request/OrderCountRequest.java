/*
 * An order count request to getOrderCount; cid and orderState are public fields set directly.
 */
package com.ct.xb.common.http.request;

/**
 * 订单数量 by state
 */
public class OrderCountRequest extends Request {
    public String cid;
    public String orderState;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/order/getOrderCount";
    }
}
