/*
 * Static entry points that copy their arguments into a request object and hand it to the
 * HttpManager singleton. They use either send, which attaches the saved access token and may first
 * queue the request while a token is fetched, or sendPublic, which posts with no token. SMS codes,
 * registration and password reset go the public way. Every other call, login included, takes the
 * token path, which is how HttpManager learns the phone number and password it uses for the token
 * grant. Each method returns at once; the result arrives later on the callback, which may be null.
 */
package com.ct.xb.common.http.client;

import com.ct.xb.common.tools.DeviceUtil;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.AddSalersRequest;
import com.ct.xb.common.http.request.CheckAppVersionRequest;
import com.ct.xb.common.http.request.ConfirmRequest;
import com.ct.xb.common.http.request.GetHomePagePermissionsRequest;
import com.ct.xb.common.http.request.HotSaleRequest;
import com.ct.xb.common.http.request.JLVerifyIdentityAppRequest;
import com.ct.xb.common.http.request.LoginRequest;
import com.ct.xb.common.http.request.ModifyJobNumRequest;
import com.ct.xb.common.http.request.ModifyPasswordRequest;
import com.ct.xb.common.http.request.NewXTVerifyIdentityRequest;
import com.ct.xb.common.http.request.NoticeRequest;
import com.ct.xb.common.http.request.OrderCountRequest;
import com.ct.xb.common.http.request.OrderListRequest;
import com.ct.xb.common.http.request.RefundRequest;
import com.ct.xb.common.http.request.RegisterRequest;
import com.ct.xb.common.http.request.Request;
import com.ct.xb.common.http.request.RetrievePasswordRequest;
import com.ct.xb.common.http.request.SmsCodeRequest;
import com.ct.xb.common.http.request.YuYueVerifyIdentityRequest;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;

public class ApiRequests {

    /**
     * Public, so it works before any login or token exists; phoneNum and type are forwarded
     * without checks.
     */
    public static void sendSmsCode(String phoneNum, int type, ResponseCallback callback) {
        SmsCodeRequest request = new SmsCodeRequest();
        request.setPhoneNum(phoneNum);
        request.setType(type);
        sendPublic(request, callback);

    }
    /**
     * Only this method encodes the password with SignUtils.encode before sending; login,
     * resetPassword and modifyPassword pass it as given. areaId is stored in the request's city id
     * field.
     */
    public static void register(String phoneNum, String username, String areaId, String jobNum, String password, String code, ResponseCallback callback) {
        RegisterRequest request = new RegisterRequest();
        request.setPhoneNum(phoneNum);
        request.setUserName(username);
        request.setCityId(areaId);
        request.setJobNum(jobNum);
        request.setVerificationCode(code);
        request.setPwd(SignUtils.encode(password));
        sendPublic(request, callback);
    }
    /**
     * Sent through send rather than sendPublic. If no valid token is saved, HttpManager records
     * this phone number and raw password, queues the login, fetches a token with them (encoding
     * the password there) and then posts the login with the new token. If a valid token already
     * exists, the login is posted straight away and the credentials are not recorded, so a later
     * token fetch still uses the previous ones.
     */
    public static void login(String phoneNum, String password, ResponseCallback callback) {
        LoginRequest request = new LoginRequest();
        request.setPhoneNum(phoneNum);
        request.setPwd(password);
        send(request, callback);
    }

    /**
     * Public call carrying the SMS code; the new password is not encoded here.
     */
    public static void resetPassword(String phoneNum, String password, String code, ResponseCallback callback) {
        RetrievePasswordRequest request = new RetrievePasswordRequest();
        request.setPhoneNum(phoneNum);
        request.setCode(code);
        request.setPwd(password);
        sendPublic(request, callback);
    }
    /**
     * Token path, relying on the token HttpManager keeps; old and new passwords are both sent
     * unencoded.
     */
    public static void modifyPassword(String oldPassword, String newPassword, ResponseCallback callback) {
        ModifyPasswordRequest request = new ModifyPasswordRequest();
        request.setOldPwd(oldPassword);
        request.setPwd(newPassword);
        send(request, callback);
    }
    public static void modifyJobNum(String salersId, String jobNum, ResponseCallback callback) {
        ModifyJobNumRequest request = new ModifyJobNumRequest();
        request.setJobNum(jobNum);
        request.setSalersId(salersId);
        send(request, callback);
    }

    /**
     * 添加密钥使用联系人 添加前请登录
     *
     * @param phoneNum 账号手机号
     * @param callback callback
     */
    public static void addSalers(String phoneNum, ResponseCallback callback) {
        AddSalersRequest request = new AddSalersRequest();
        request.setPhoneNum(phoneNum);
        send(request, callback);
    }
    /**
     * 提交上级
     */
    public static void confirmSuperior(String phoneNum,String superiorPhoneNum, ResponseCallback callback){
        ConfirmRequest request = new ConfirmRequest();
        request.setPhoneNum(phoneNum);
        request.setSuperiorUserPhoneNum(superiorPhoneNum);
        send(request, callback);
    }

    /**
     * 小白请求热销产品
     */
    public static void getHotSale(String phoneNum, ResponseCallback callback){
        HotSaleRequest request = new HotSaleRequest();
        request.setPhoneNum(phoneNum);
        send(request, callback);
    }

    /**
     * 公告请求
     */
    public static void getNotice(String startId, String type,int count,ResponseCallback callback){
        // count and startId are forwarded unchecked, so a zero or negative count is sent as is.
        NoticeRequest request = new NoticeRequest();
        request.setStartId(startId);
        request.setType(type);
        request.setCount(count);
        send(request, callback);
    }

    /*新订单列表*/
    public static void getOrderList(OrderListRequest request,ResponseCallback callback) {
        // The caller builds and fills the request. Passing the same object again while a token
        // fetch is running queues it only once, keeping the first callback.
        send(request, callback);
    }

//获取新订单每个状态下的数量
    public static void getOrderCount(String cid, String orderState,ResponseCallback callback){
        OrderCountRequest request = new OrderCountRequest();
        // Fields are public and assigned directly; both values go out as the given strings.
        request.cid  = cid;
        request.orderState = orderState;
        send(request, callback);
    }

    /**
     * 小白请求实名校验 小微
     */
    public static void verifyIdentityXT(String originalBytesNotDecode, String uuid, String shopType, String name, String identityId, String nfcSignature, String orderId, String type, String mac, String sentersn, String identityAddress,String shopName, String appVersion,
                                        String phoneModel,String api_photo,String lssuing_org,String validity_time,ResponseCallback callback) {

        NewXTVerifyIdentityRequest request = new NewXTVerifyIdentityRequest();

        request.setOriginalBytesNotDecode(originalBytesNotDecode);
        request.setNfcSignature(nfcSignature);
        request.setShopType(shopType);
        request.setName(name);
        request.setIdentityId(identityId);
        // identityType and vc are fixed to "1" and clientType to "android"; no parameter can
        // change them.
        request.setIdentityType("1");
        request.setVc("1");

        request.setOrderId(orderId);
        request.setType(type);

        request.setMac(mac);
        request.setSentersn(sentersn);
        request.setClientType("android");
        request.setIdentityAddress(identityAddress);
        request.setShopName(shopName);

        request.setUuid(uuid);

        request.setAppVersion(appVersion);
        request.setPhoneModel(phoneModel);
        request.setApi_photo(api_photo);
        request.setLssuing_org(lssuing_org);
        // Every '.' and space is removed from validity_time, so "12.34 56" becomes "123456"; the
        // logged-in user name is then encrypted with SignUtils.encrypt into salersPhone. Any
        // exception here, including a NullPointerException from a null validity_time, is printed
        // and swallowed. The fields of this block that were not yet set stay unset, and the
        // request is still sent.
        try {
            String  temp = validity_time.replace(".","");
            temp = temp.replace(" ","");
            request.setValidity_time(temp);
            request.setSalersPhone(SignUtils.encrypt(UserSession.getUsername(), "ENCRYPTION_KEY_PLACEHOLDER"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        send(request, callback);
    }

    /**
     * 小白请求实名校验 小微 简版
     */
    public static void verifyIdentityXTSimple(String name, String identityId, String nfcSignature, String orderId, String type, String sentersn, String identityAddress,  String appVersion,
                                              String phoneModel,String api_photo,String lssuing_org,String validity_time,ResponseCallback callback) {

        // Short form: shop type is fixed to "1" and shop name to a constant, and this method sets
        // no raw bytes, uuid, mac or salersPhone.
        NewXTVerifyIdentityRequest request = new NewXTVerifyIdentityRequest();
        request.setNfcSignature(nfcSignature);
        request.setShopType("1");
        request.setName(name);
        request.setIdentityId(identityId);
        request.setIdentityType("1");
        request.setVc("1");

        request.setOrderId(orderId);
        request.setType(type);

        request.setSentersn(sentersn);
        request.setClientType("android");
        request.setIdentityAddress(identityAddress);
        request.setShopName("山东信通");

        request.setAppVersion(appVersion);
        request.setPhoneModel(phoneModel);
        request.setApi_photo(api_photo);
        request.setLssuing_org(lssuing_org);
        // Unlike verifyIdentityXT, this is outside a try, so a null validity_time throws
        // NullPointerException to the caller and nothing is sent.
        String  temp = validity_time.replace(".","");
        temp = temp.replace(" ","");
        request.setValidity_time(temp);
        send(request, callback);
    }

    /**
     * 小白请求实名校验 预约
     */
    public static void verifyIdentityYuYue(String originalBytesNotDecode, String uuid, String shopType, String name, String identityId, String nfcSignature, String iccid, String type, String number, String sentersn, String identityAddress,String shopName, String appVersion, String phoneModel,String resultContent,String api_photo,String lssuing_org,String validity_time, ResponseCallback callback) {

        // Mirrors verifyIdentityXT but identifies the target by iccid instead of orderId, adds
        // resultContent, and writes number into both the mac field and the public number field.
        YuYueVerifyIdentityRequest request = new YuYueVerifyIdentityRequest();

        request.setOriginalBytesNotDecode(originalBytesNotDecode);
        request.setNfcSignature(nfcSignature);
        request.setShopType(shopType);
        request.setName(name);
        request.setIdentityId(identityId);
        request.setIdentityType("1");
        request.setVc("1");
        request.setIccid(iccid);
        request.setType(type);

        request.setMac(number);
        request.setSentersn(sentersn);
        request.setClientType("android");
        request.setIdentityAddress(identityAddress);
        request.setShopName(shopName);

        request.setUuid(uuid);

        request.setAppVersion(appVersion);
        request.setPhoneModel(phoneModel);
        request.setResultContent(resultContent);
        request.setApi_photo(api_photo);
        request.setLssuing_org(lssuing_org);
        request.number = number;
        // Same cleanup and encryption as verifyIdentityXT; a failure is printed and the request is
        // still sent with whatever was already set.
        try {
            String  temp = validity_time.replace(".","");
            temp = temp.replace(" ","");
            request.setValidity_time(temp);
            request.setSalersPhone(SignUtils.encrypt(UserSession.getUsername(), "ENCRYPTION_KEY_PLACEHOLDER"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        send(request, callback);
    }

    /**
     * 小白请求实名校验 预约   简版
     */
    public static void verifyIdentityYuYueSimple(String name, String identityId, String nfcSignature, String iccid,
                                                 String type, String sentersn, String identityAddress,  String appVersion,
                                                 String phoneModel,String api_photo,String lssuing_org,String validity_time, ResponseCallback callback) {

        // Short form with the same fixed shop type and name as verifyIdentityXTSimple; no mac,
        // number, resultContent or salersPhone is set.
        YuYueVerifyIdentityRequest request = new YuYueVerifyIdentityRequest();

        request.setNfcSignature(nfcSignature);
        request.setShopType("1");
        request.setName(name);
        request.setIdentityId(identityId);
        request.setIdentityType("1");
        request.setVc("1");
        request.setIccid(iccid);
        request.setType(type);

        request.setSentersn(sentersn);
        request.setClientType("android");
        request.setIdentityAddress(identityAddress);
        request.setShopName("山东信通");

        request.setAppVersion(appVersion);
        request.setPhoneModel(phoneModel);
        request.setApi_photo(api_photo);
        request.setLssuing_org(lssuing_org);

        // Not inside a try: a null validity_time throws before send is reached.
        String  temp = validity_time.replace(".","");
        temp = temp.replace(" ","");
        request.setValidity_time(temp);
        send(request, callback);
    }

    /**
     * 小白请求实名校验 读卡器版本
     */
    public static void verifyIdentityJL(String  shopType,  String iccid,String orderId,
                                        String mac,String sentersn,String resultContent,String appVersion,String src2String,String src3String,ResponseCallback callback) {

        // Fills public fields directly; type is always "101" and the phone model comes from
        // DeviceUtil rather than a parameter.
        JLVerifyIdentityAppRequest request = new JLVerifyIdentityAppRequest();

        request.identityType = "1";
        request.shopType = shopType;
        request.iccid = iccid;
        request.vc = "1";
        request.orderId = orderId;
        request.type = "101";
        request.clientType = "android";
        request.mac = mac;
        request.sentersn = sentersn;
        request.resultContent = resultContent;
        // shopType "5" selects one fixed shop name and every other value selects the other. A null
        // shopType throws NullPointerException here, before the request is sent.
        request.shopName = shopType.equals("5")? "精伦电子" : "因纳伟盛";

        request.appVersion = appVersion;
        // number repeats mac, as verifyIdentityYuYue does with its number argument.
        request.number = mac;
        // If encryption throws, the exception is printed, salersPhone stays unset and the request
        // still goes out.
        try {
            request.salersPhone = SignUtils.encrypt(UserSession.getUsername(), "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.phoneModel = DeviceUtil.getDeviceModel();

        send(request, callback);
    }


    /**
     * 请求初始化首页信息权限等
     */
    public static void getHomePagePermissions(String phoneNum, ResponseCallback callback) {
        GetHomePagePermissionsRequest request = new GetHomePagePermissionsRequest();
        request.setPhoneNum(phoneNum);
        send(request, callback);
    }

    /**
     * 检查app版本
     */
    public static void checkAppVersion(String appVersion, ResponseCallback callback) {
        CheckAppVersionRequest request = new CheckAppVersionRequest();
        // appType is always "Android"; only the version comes from the caller.
        request.setAppType("Android");
        request.setAppVersion(appVersion);
        send(request, callback);
    }

    //退款
    public static void refund(String orderid,String refundamount,String paytranid,String type,String platformid, String trandate,
            ResponseCallback callback){
        // All values are copied as strings into public fields with no parsing or validation, so
        // amount and date formats are whatever the caller supplies.
        RefundRequest request = new RefundRequest();
        request.orderid     = orderid;
        request.refundamount= refundamount;
        request.paytranid  = paytranid;
        request.type        = type;
        request.platformid = platformid;
        request.trandate    = trandate;
        send(request, callback);
    }
    /**
     * Token path: HttpManager may hold the request in its queue until a token is fetched, and a
     * 401 reply restarts that cycle.
     */
    private static void send(Request request, ResponseCallback callback) {
        HttpManager.getInstance().send(request, callback);
    }

    /**
     * Posts the request's JSON to its URL with no token and no expiry check.
     */
    private static void sendPublic(Request request, ResponseCallback callback) {
        HttpManager.getInstance().sendPublic(request, callback);
    }

}
