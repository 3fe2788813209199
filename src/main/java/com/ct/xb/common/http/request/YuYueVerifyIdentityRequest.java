/*
 * An identity check for a booked order, posted to yuYueVerifyIdentity. Its getUrl builds on
 * AppConfig.WebUrls.API_BASE_URL directly instead of the parent's getUrl, so a change to the
 * parent's URL does not reach it.
 */
package com.ct.xb.common.http.request;

import com.ct.xiaobai.config.AppConfig;

/**
 * 预约单实名校验: the XT fields with the card's iccid in place of the order id.
 */
public class YuYueVerifyIdentityRequest extends NewXTVerifyIdentityRequest {
    public String iccid;
    public String resultContent;//读卡器返回数据
    public String number;

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setResultContent(String resultContent) {
        this.resultContent = resultContent;
    }

    @Override
    public String getUrl() {
        return AppConfig.WebUrls.API_BASE_URL + "/cpt/order/yuYueVerifyIdentity";
    }
}
