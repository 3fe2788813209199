/*
 * The card fields from the server's decoding of reader data, held as public strings;
 * IdentityVerifyResponse extends it.
 */
package com.ct.xb.common.http.response;

/**
 * 读卡器数据解析结果; photo is the card's WLT (Base64), or empty.
 */
public class JLVerifyIdentityAppResponse {
    public String name;
    public String gender;
    public String folk;
    public String birthday;
    public String address;
    public String id;
    public String agency;
    public String expireStart;
    public String expireEnd;
    public String photo;
}
