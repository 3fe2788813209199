/*
 * Drives ApiRequests calls through HttpManager against a BackendServer that SignedIn.backend
 * starts for each test. The tests check how the client handles access tokens: it fetches one on
 * first use, fetches another and resends after a 401, retries outages and error pages from the
 * token endpoint, and gives up after repeated fresh 401s. Each request reports through a Call. Its
 * answer() blocks through SignedIn.await until either callback has stored a response, and ok() and
 * failure() then assert which callback fired. The server's counters and settings set up each case
 * and check it afterwards.
 */
package com.ct.xb.common.http.client;

import static com.ct.xiaobai.SignedIn.PASSWORD;
import static com.ct.xiaobai.SignedIn.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.TokenRequest;
import com.ct.xb.common.http.response.NoticeResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.UserSession;
import com.ct.xiaobai.SignedIn;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** ApiRequests through HttpManager against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ApiRequestsTest {

    private BackendServer server;

    /** Records the callback; answer() waits for it. */
    static class Call implements ResponseCallback {
        volatile Response response;
        volatile boolean success;

        public void onSuccess(Response r) {
            // success is written before response, and both are volatile. So once answer() sees a
            // non-null response, the success flag set with it is already visible to the polling
            // thread.
            success = true;
            response = r;
        }

        /**
         * Leaves success false, so failure() passes and ok() fails with the response description
         * as its message.
         */
        public void onError(Response r) {
            response = r;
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
        // A fresh backend per test, so tokensIssued and the outage settings start from the
        // server's own defaults every time.
        server = SignedIn.backend(null);
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next test's backend does not share its state.
        server.stop();
    }

    private Call login(String phone, String password) {
        Call call = new Call();
        ApiRequests.login(phone, password, call);
        return call;
    }

    private static <T> T parse(Response r, Class<T> type) {
        // r.object holds the JSON body, which Gson maps onto the requested type.
        return new Gson().fromJson(r.object, type);
    }

    @Test
    public void firstCallFetchesTokenAndA401FetchesAnotherAndResends() throws Exception {
        // Login is the first call, so it has to fetch the first token; tokensIssued is 1
        // afterwards.
        LoginUserInfo user = parse(login(PHONE, PASSWORD).ok(), LoginUserInfo.class);
        assertEquals("110100", user.getCityId());
        assertEquals(1, server.tokensIssued());

        // After expiry the server refuses the held token, so getHotSale first gets a 401. The
        // client fetches a second token and resends, and the caller sees only the successful
        // two-element array, with the count now 2.
        server.expireTokens();
        Call hotSale = new Call();
        ApiRequests.getHotSale(PHONE, hotSale);
        assertEquals(2, JsonParser.parseString(hotSale.ok().object).getAsJsonArray().size());
        assertEquals(2, server.tokensIssued());
    }

    @Test
    public void aTokenOutageIsRetriedAfterAnEarlierOneFailed() throws Exception {
        // Six outages make this login fail. With one outage afterwards the retry gets through,
        // which shows that the earlier failure left nothing stuck.
        server.tokenOutages = 6;
        login(PHONE, PASSWORD).failure();
        server.tokenOutages = 1;
        login(PHONE, PASSWORD).ok();
    }

    @Test
    public void aTokenErrorPageIsRetriedLikeAnOutage() throws Exception {
        // One error page from the token endpoint is retried. Only the retried attempt counts as
        // issued, so the count stays at 1.
        server.tokenErrorPages = 1;
        login(PHONE, PASSWORD).ok();
        assertEquals(1, server.tokensIssued());
    }

    @Test
    public void fresh401sEndInAFailureAfterFiveNewTokens() throws Exception {
        // Zero-second tokens draw a 401 on every send. The first token plus five replacements
        // gives 6 issued before the server's message comes back as the failure description.
        server.tokenLifetimeSeconds = 0;
        assertEquals("令牌无效或已过期", login(PHONE, PASSWORD).failure());
        assertEquals(6, server.tokensIssued());
    }

    @Test
    public void aTokenRequestIsAnsweredWhenTheNewTokenArrives() throws Exception {
        Call token = new Call();
        login(PHONE, PASSWORD).ok();
        // Overwrites the saved token with one already expired, so the explicit TokenRequest has to
        // fetch a new token. Its callback fires once that token arrives, making the count 2.
        UserSession.saveToken("{\"access_token\":\"old\",\"expires_in\":0}");
        HttpManager.getInstance().send(new TokenRequest(), token);
        token.ok();
        assertEquals(2, server.tokensIssued());
    }

    @Test
    public void requestsWaitingForATokenAllGetTheirNoticePages() throws Exception {
        login(PHONE, PASSWORD).ok();
        // With the saved token expired, both notice requests wait on a new token, and each must
        // still receive its own answer.
        UserSession.saveToken("{\"access_token\":\"old\",\"expires_in\":0}");
        Call page1 = new Call();
        Call home = new Call();
        // The two calls differ in their second argument and page size. The first asks for 20 rows
        // and learns from surplusCount that 2 more remain; the second asks for 2.
        ApiRequests.getNotice("0", "2", 20, page1);
        ApiRequests.getNotice("0", "1", 2, home);
        NoticeResponse first = parse(page1.ok(), NoticeResponse.class);
        assertEquals(20, first.list.size());
        assertEquals(2, first.surplusCount);
        assertEquals(2, parse(home.ok(), NoticeResponse.class).list.size());

        Call page2 = new Call();
        // The next page starts from the id of the last notice shown. The 2 remaining rows come
        // back and surplusCount drops to 0.
        ApiRequests.getNotice(first.list.get(19).getNoticeId(), "2", 20, page2);
        NoticeResponse second = parse(page2.ok(), NoticeResponse.class);
        assertEquals(2, second.list.size());
        assertEquals(0, second.surplusCount);
    }
}
