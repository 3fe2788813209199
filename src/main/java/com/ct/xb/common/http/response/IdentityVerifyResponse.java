/*
 * Adds the order id and the photo id to the inherited card fields. getAddress and getPhoto read
 * the inherited public fields address and photo, so either form of access gives the same value.
 */
package com.ct.xb.common.http.response;

/**
 * 实名校验结果: the card address, the order id, the photo (Base64) and its id. When the request
 * carried the card's raw read (originalBytesNotDecode), the card's fields as the server decoded it.
 */
public class IdentityVerifyResponse extends JLVerifyIdentityAppResponse {
    private String orderId;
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
