package com.ct.xb.common.http.client;

import static com.ct.xiaobai.SignedIn.PASSWORD;
import static com.ct.xiaobai.SignedIn.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.OrderListRequest;
import com.ct.xb.common.http.response.IdentityVerifyResponse;
import com.ct.xb.common.http.response.JLVerifyIdentityAppResponse;
import com.ct.xb.common.http.response.NoticeResponse;
import com.ct.xb.common.http.response.OrderResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.OrderStatusHelper;
import com.ct.xb.common.util.UserSession;
import com.ct.xiaobai.SignedIn;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.telvetor.TripleDes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.BackendServer;
import stubs.card.StandInCard;
import stubs.devices.SppReader;

/** ApiRequests through HttpManager against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ApiRequestsTest {

    private BackendServer server;

    /** Records the callback; answer() waits for it. */
    static class Call implements ResponseCallback {
        final AtomicInteger calls = new AtomicInteger();
        volatile Response response;
        volatile boolean success;

        public void onSuccess(Response r) {
            success = true;
            response = r;
            calls.incrementAndGet();
        }

        public void onError(Response r) {
            response = r;
            calls.incrementAndGet();
        }

        Response answer() {
            SignedIn.await(() -> response != null);
            return response;
        }

        Response ok() {
            Response r = answer();
            assertTrue(r.description, success);
            return r;
        }

        String failure() {
            Response r = answer();
            assertFalse(success);
            return r.description;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SignedIn.backend(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Call login(String phone, String password) {
        Call call = new Call();
        ApiRequests.login(phone, password, call);
        return call;
    }

    private static <T> T parse(Response r, Class<T> type) {
        return new Gson().fromJson(r.object, type);
    }

    @Test
    public void firstCallFetchesTokenAndA401FetchesAnotherAndResends() throws Exception {
        LoginUserInfo user = parse(login(PHONE, PASSWORD).ok(), LoginUserInfo.class);
        assertEquals("110100", user.getCityId());
        assertEquals(1, server.tokensIssued());

        server.expireTokens();
        Call hotSale = new Call();
        ApiRequests.getHotSale(PHONE, hotSale);
        assertEquals(2, JsonParser.parseString(hotSale.ok().object).getAsJsonArray().size());
        assertEquals(2, server.tokensIssued());
    }

    @Test
    public void wrongPasswordFailsWithServerMessageAndTheRightOneThenLogsIn() throws Exception {
        assertEquals("用户名或密码错误", login(PHONE, "wrong123").failure());
        assertEquals(PHONE, parse(login(PHONE, PASSWORD).ok(), LoginUserInfo.class).getPhone());
    }

    @Test
    public void endlessRejectedTokensEndInTheServersError() throws Exception {
        server.tokenLifetimeSeconds = 0;
        assertEquals("令牌无效或已过期", login(PHONE, PASSWORD).failure());
    }

    @Test
    public void aTokenOutageIsRetriedAfterAnEarlierOneFailed() throws Exception {
        server.tokenOutages = 6;
        login(PHONE, PASSWORD).failure();
        server.tokenOutages = 1;
        login(PHONE, PASSWORD).ok();
    }

    @Test
    public void requestsWaitingForATokenAllGetTheirNoticePages() throws Exception {
        login(PHONE, PASSWORD).ok();
        UserSession.saveToken("{\"access_token\":\"old\",\"expires_in\":0}");
        Call page1 = new Call();
        Call home = new Call();
        ApiRequests.getNotice("0", "2", 20, page1);
        ApiRequests.getNotice("0", "1", 2, home);
        NoticeResponse first = parse(page1.ok(), NoticeResponse.class);
        assertEquals(20, first.list.size());
        assertEquals(2, first.surplusCount);
        assertEquals(2, parse(home.ok(), NoticeResponse.class).list.size());

        Call page2 = new Call();
        ApiRequests.getNotice(first.list.get(19).getNoticeId(), "2", 20, page2);
        NoticeResponse second = parse(page2.ok(), NoticeResponse.class);
        assertEquals(2, second.list.size());
        assertEquals(0, second.surplusCount);
    }

    @Test
    public void accountCallsRegisterChangeAndResetPasswords() throws Exception {
        String phone = "13700137000";
        Call sms = new Call();
        ApiRequests.sendSmsCode(phone, 1, sms);
        sms.ok();
        Call register = new Call();
        ApiRequests.register(phone, "王五", "370100", "JN0100", "first123", server.smsCode(phone, 1), register);
        assertEquals("注册成功", register.ok().description);
        LoginUserInfo user = parse(login(phone, "first123").ok(), LoginUserInfo.class);

        Call change = new Call();
        ApiRequests.reserved("first123", "second12", change);
        change.ok();
        login(phone, "second12").ok();
        Call wrongOld = new Call();
        ApiRequests.reserved("first123", "third123", wrongOld);
        assertEquals("原密码错误", wrongOld.failure());

        Call sms2 = new Call();
        ApiRequests.sendSmsCode(phone, 2, sms2);
        sms2.ok();
        Call reset = new Call();
        ApiRequests.resetPassword(phone, "reset123", server.smsCode(phone, 2), reset);
        reset.ok();
        login(phone, "reset123").ok();

        Call job = new Call();
        ApiRequests.modifyJobNum(user.getSalersId(), "JN0200", job);
        job.ok();
        Call apply = new Call();
        ApiRequests.addSalers(phone, apply);
        apply.ok();
        Call audit = new Call();
        ApiRequests.confirmSuperior(phone, "13900139000", audit);
        audit.ok();
        assertEquals("JN0200", parse(login(phone, "reset123").ok(), LoginUserInfo.class).getJobNum());
    }

    @Test
    public void homeDataGivesPermissionScenesAndAVersionCheck() throws Exception {
        login(PHONE, PASSWORD).ok();
        Call permissions = new Call();
        ApiRequests.getHomePagePermissions(PHONE, permissions);
        JsonArray scenes = JsonParser.parseString(permissions.ok().object).getAsJsonArray();
        assertEquals("0", scenes.get(0).getAsJsonObject().get("sceneType").getAsString());
        assertEquals("1", scenes.get(1).getAsJsonObject().get("sceneType").getAsString());
        Call version = new Call();
        ApiRequests.checkAppVersion("1", version);
        assertEquals("1", JsonParser.parseString(version.ok().object).getAsJsonObject().get("code").getAsString());
    }

    @Test
    public void ordersArePagedFilteredCountedAndRefunded() throws Exception {
        login(PHONE, PASSWORD).ok();
        OrderStatusHelper helper = new OrderStatusHelper();
        Call page2 = new Call();
        ApiRequests.getOrderList(orders("2", null), page2);
        OrderResponse second = helper.parseOrders(RuntimeEnvironment.getApplication(),
                helper.loadOrderStatuses(RuntimeEnvironment.getApplication()), page2.ok().object);
        assertEquals(22, second.totalCount);
        assertEquals(2, second.list.size());

        Call failed = new Call();
        ApiRequests.getOrderList(orders("1", "20102"), failed);
        OrderResponse refundable = helper.parseOrders(RuntimeEnvironment.getApplication(),
                helper.loadOrderStatuses(RuntimeEnvironment.getApplication()), failed.ok().object);
        assertEquals(4, refundable.totalCount);
        assertEquals("办理失败", refundable.list.get(0).order_status_description);
        assertEquals("color_red", refundable.list.get(0).order_status_color);

        Call count = new Call();
        ApiRequests.getOrderCount(PHONE, "20101", count);
        assertEquals("7", count.ok().object);
        String orderId = refundable.list.get(0).getOrder_id();
        Call refund = new Call();
        ApiRequests.refund(orderId, refundable.list.get(0).order_money, "", "", "", "", refund);
        refund.ok();
        assertEquals("20103", server.orderStatus(orderId));
    }

    private static OrderListRequest orders(String page, String state) {
        OrderListRequest request = new OrderListRequest();
        request.setPagesize("20");
        request.setCid(PHONE);
        request.setPageindex(page);
        request.setOrderState(state);
        return request;
    }

    @Test
    public void verificationChecksTheCardAndDecodesReaderData() throws Exception {
        login(PHONE, PASSWORD).ok();
        StandInCard card = StandInCard.read();
        String name = card.name;
        String id = card.idNumber;
        String period = "2015.01.01 - 2035.01.01";

        Call xt = new Call();
        ApiRequests.verifyIdentityXT("", "", "0", name, id, "", "XB20240001", "101", "00:0E:0E:00:00:01", "", "", "SS628",
                "1", "Pixel", null, card.authority, period, xt);
        IdentityVerifyResponse verified = parse(xt.ok(), IdentityVerifyResponse.class);
        assertEquals(card.address, verified.getAddress());
        assertEquals("XB20240001", verified.getOrderId());
        assertFalse(verified.getPhoto().isEmpty());

        Call yuyue = new Call();
        ApiRequests.verifyIdentityYuYue("", "", "0", name, id.substring(0, 17) + "0", "", "8986110000", "101", "mac", "",
                "", "SS628", "1", "Pixel", "", null, "", period, yuyue);
        assertEquals("身份证号码校验错误", yuyue.failure());

        Call raw = new Call();
        String record = Base64.getEncoder().encodeToString(card.record()); // the iDR230's raw read
        ApiRequests.verifyIdentityJL("5", "", "XB20240001", "mac", "", record, "1", "mac", "", raw);
        JLVerifyIdentityAppResponse fromRaw = parse(raw.ok(), JLVerifyIdentityAppResponse.class);
        assertEquals(name, fromRaw.name);
        assertEquals("男", fromRaw.gender);
        assertEquals("汉", fromRaw.folk);
        assertEquals(1024, Base64.getDecoder().decode(fromRaw.photo).length);

        Call encrypted = new Call();
        ApiRequests.verifyIdentityJL("6", "", "XB20240001", "mac", "", invs300Payload(card), "1", "mac", "", encrypted);
        JLVerifyIdentityAppResponse fromXml = parse(encrypted.ok(), JLVerifyIdentityAppResponse.class);
        assertEquals(id, fromXml.id);
        assertEquals("2035.01.01", fromXml.expireEnd);
        assertEquals(1, yuyue.calls.get());
    }

    /** INVS300: the certificate XML, encrypted as the INVS300 SDK does (TripleDes with the reader's key, IV 00..07). */
    private static String invs300Payload(StandInCard card) throws Exception {
        String[][] tags = {{"partyName", card.name}, {"gender", card.sex}, {"nation", card.nation}, {"bornDay", card.birth},
                {"certAddress", card.address}, {"certNumber", card.idNumber}, {"certOrg", card.authority},
                {"effDate", card.validFrom}, {"expDate", card.validTo}};
        StringBuilder xml = new StringBuilder("<certificate>");
        for (String[] tag : tags) {
            xml.append('<').append(tag[0]).append('>').append(tag[1]).append("</").append(tag[0]).append('>');
        }
        byte[] plain = xml.append("</certificate>").toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(TripleDes.encryptDesEde(SppReader.key("invs300.key"), null, plain));
    }
}
