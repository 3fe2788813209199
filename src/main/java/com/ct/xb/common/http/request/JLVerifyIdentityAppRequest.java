/*
 * An identity check from card-reader data, sent to JLVerifyIdentityApp under Request.getUrl's
 * base. Unlike most requests here, its fields are public and set directly, with no setters.
 */
package com.ct.xb.common.http.request;

/**
 * 读卡器数据实名校验: resultContent is the reader's card data, decoded by the server.
 */
public class JLVerifyIdentityAppRequest extends Request {
    public String identityType;
    public String shopType;//5 精伦 (原始数据), 6 因纳伟盛 (加密数据)
    public String iccid;
    public String vc;
    public String orderId;
    public String type;
    public String clientType;
    public String mac;
    public String sentersn;
    public String resultContent;
    public String shopName;
    public String appVersion;
    public String number;
    public String salersPhone;
    public String phoneModel;

    @Override
    public String getUrl() {
        return super.getUrl() + "/cpt/order/JLVerifyIdentityApp";
    }
}
