package com.ct.xb.goods;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** The stand-in backend on a free port, with a user logged in as LoginActivity leaves the session. */
public final class SignedIn {

    public final BackendServer server;

    public SignedIn(String phone, String password) throws Exception {
        PreferenceUtils.prefs = null;
        server = new BackendServer(0, null);
        server.start();
        AppConfig.API_BASE_URL = server.baseUrl();
        AppConfig.WebUrls.API_BASE_URL = server.baseUrl();
        UserSession.setUserInfo(new Gson().toJson(user(phone, password)));
    }

    /** The user as the server holds it now (its login answer). */
    public static LoginUserInfo user(String phone, String password) throws InterruptedException {
        final AtomicReference<String> answer = new AtomicReference<>();
        ApiRequests.login(phone, password, new ResponseCallback() {
            public void onSuccess(Response response) {
                answer.set(response.object);
            }

            public void onError(Response response) {
                answer.set("");
            }
        });
        await(() -> answer.get() != null);
        LoginUserInfo user = new Gson().fromJson(answer.get(), LoginUserInfo.class);
        assertNotNull("login failed", user);
        return user;
    }

    /** Runs the main looper, its clock 5 times as fast as real time, until done (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public void stop() {
        server.stop();
    }
}
