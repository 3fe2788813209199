package com.ct.xb.common.http.response;

/**
 * 实名校验结果: the card address, the order id, the photo (Base64) and its id.
 */
public class IdentityVerifyResponse {
    private String address;
    private String orderId;
    private String photo;
    private String photo_id;

    public String getAddress() {
        return address;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhoto_id() {
        return photo_id;
    }
}
