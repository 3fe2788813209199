/*
 * Holds the identity verification data for an order: the holder's name, certificate details, NFC
 * read results, shop and salesperson details, and device information. Every field is a public
 * String with a setter and a getter that only assign or return it, so a field left unset stays
 * null. getUrl adds the verification path to the base URL from Request, which also supplies the
 * versionId and versionType defaults.
 */
package com.ct.xb.common.http.request;

public class NewXTVerifyIdentityRequest extends Request{

    public String orderId;//订单id
    public String name;//姓名
    public String mac;//联网手机mac
    /**
     * clientType has no comment of its own; it is stored and returned as given, with no check
     * against a fixed set of values.
     */
    public String clientType;
    public String vc;//身份核验码
    public String type;//验证类型
    public String sentersn;//NFC读卡序列号
    public String identityAddress;//证件地址
    public String salersPhone;//营业员电话
    public String shopType;//网点类型
    public String shopName;//网点名称
    /**
     * api_photo holds a whole image as base64 text, so this field can be far larger than the
     * others in the request.
     */
    public String api_photo;//核验比对照片:base64编码图片
    public String lssuing_org;//证件签发机关
    public String validity_time;//证件有效期
    public String appVersion;//版本号
    public String phoneModel;//手机型号
    public String identityType;//查验类型
    public String nfcSignature;//NFC证件签名值
    public String identityId;//证件id编号
    public String uuid;//手机唯一标识码
    /**
     * originalBytesNotDecode keeps the raw NFC read as base64, alongside the signature in
     * nfcSignature and the already parsed fields such as name and identityId.
     */
    public String originalBytesNotDecode;//NFC读卡原文未解密base64

    /**
     * The setter and getter names keep the underscores of api_photo, lssuing_org and
     * validity_time, matching the field names.
     */
    public void setApi_photo(String api_photo) {
        this.api_photo = api_photo;
    }

    public void setLssuing_org(String lssuing_org) {
        this.lssuing_org = lssuing_org;
    }

    public void setValidity_time(String validity_time) {
        this.validity_time = validity_time;
    }

    public void setShopType(String shopType) {
        this.shopType = shopType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    public void setVc(String vc) {
        this.vc = vc;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSentersn(String sentersn) {
        this.sentersn = sentersn;
    }

    public void setIdentityAddress(String identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setNfcSignature(String nfcSignature) {
        this.nfcSignature = nfcSignature;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setOriginalBytesNotDecode(String originalBytesNotDecode) {
        this.originalBytesNotDecode = originalBytesNotDecode;
    }

    public void setSalersPhone(String salersPhone) {
        this.salersPhone = salersPhone;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    /**
     * appVersion and phoneModel describe the sending device, separately from versionId, which
     * Request fixes at v1.0.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    /**
     * Getters return the stored value unchanged, including null for any field that was never set.
     */
    public String getShopType() {
        return shopType;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getVc() {
        return vc;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getType() {
        return type;
    }

    public String getClientType() {
        return clientType;
    }

    public String getMac() {
        return mac;
    }

    public String getSentersn() {
        return sentersn;
    }

    public String getIdentityAddress() {
        return identityAddress;
    }

    public String getNfcSignature() {
        return nfcSignature;
    }

    public String getName() {
        return name;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getOriginalBytesNotDecode() {
        return originalBytesNotDecode;
    }

    public String getSalersPhone() {
        return salersPhone;
    }

    public String getShopName() {
        return shopName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    /**
     * Appends the path to the result of super.getUrl(), so a change to the base URL in Request
     * moves this endpoint with it.
     */
    @Override
    public String getUrl() {
        return super.getUrl() +"/cpt/order/newXTVerifyIdentity";
    }
}
