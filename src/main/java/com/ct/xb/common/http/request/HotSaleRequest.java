/*
 * Request for the hot sale configuration; it carries a phone number, and its URL is the base URL
 * with the hot sale path added.
 */
package com.ct.xb.common.http.request;

/**
 * 获取热销档位配置
 */

public class HotSaleRequest extends Request {
    private String phoneNum;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/goods/hotSale";
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
