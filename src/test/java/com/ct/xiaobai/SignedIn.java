/*
 * Prepares app state for Robolectric tests and logs a user in. backend() clears the app's statics
 * and points AppConfig at a freshly started BackendServer. login() then drives the real login
 * screen, while user() and session() log in through ApiRequests. Every wait for an answer goes
 * through await, which polls a condition while pumping the main looper. AppConfig's URLs point at
 * the server only once backend() has run.
 */
package com.ct.xiaobai;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.welravia.android.usragent.UsrActionAgent;

import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.client.HttpManager;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xb.personalcenter.LoginActivity;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/**
 * Test helper: the stand-in backend on a free port, a user logged in (on the login screen, or
 * through ApiRequests with the answer stored as LoginActivity stores it), and the wait for answers
 * that reach the main looper.
 */
public final class SignedIn {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "xb123456";

    /**
     * Starts the backend (serving apk as the update) and points AppConfig's URLs at it. Robolectric
     * keeps statics between tests, so the app's session, HTTP client and analytics session are reset
     * first, as in a new process.
     */
    public static BackendServer backend(Path apk) throws Exception {
        PreferenceUtils.prefs = null;
        newHttpManager();
        newAnalyticsSession();
        BackendServer server = new BackendServer(0, apk);
        server.start();
        AppConfig.API_BASE_URL = server.baseUrl();
        AppConfig.WebUrls.API_BASE_URL = server.baseUrl();
        AppConfig.WebUrls.BASE_URL = server.baseUrl() + "/";
        AppConfig.updateUrl = server.baseUrl() + BackendServer.APK_PATH;
        return server;
    }

    /** A fresh HttpManager, as after the app's process restarts; the stored session stays. */
    public static void newHttpManager() throws Exception {
        set(HttpManager.class, "instance", null);
    }

    /** The analytics SDK's session statics as in a new process. */
    public static void newAnalyticsSession() throws Exception {
        set(UsrActionAgent.class, "started", false);
        set(UsrActionAgent.class, "ended", false);
        set(Class.forName("cn.welravia.android.usragent.OnlineReport"), "sending", false);
        set(Class.forName("cn.welravia.android.usragent.MotionReport"), "screenReceiver", null);
    }

    /** Types the seed user's phone and password and taps 登录; gives the Intent of the screen that follows. */
    public static Intent login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phonenumber_et)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // Waits for the screen to finish itself; if it never does, await fails after 10 s and its
        // message carries the text of the latest toast.
        await(login::isFinishing);
        // Robolectric hands back the Intent of the next activity this screen started and takes it
        // off its queue, or gives null if none was started.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs the user in and stores the login answer as LoginActivity does (UserSession's user info). */
    public static void session(String phone, String password) {
        // The answer is parsed into LoginUserInfo and written back with Gson, so the stored JSON
        // holds only the fields LoginUserInfo declares.
        UserSession.setUserInfo(new Gson().toJson(user(phone, password)));
    }

    /** Logs in through ApiRequests (HttpManager then asks tokens for this user); the user as the server holds it now. */
    public static LoginUserInfo user(String phone, String password) {
        // Null means no answer yet; the AtomicReference makes a value set on the callback's thread
        // visible to this polling thread.
        final AtomicReference<String> answer = new AtomicReference<>();
        ApiRequests.login(phone, password, new ResponseCallback() {
            public void onSuccess(Response response) {
                answer.set(response.object);
            }

            public void onError(Response response) {
                // An empty string also ends the wait: Gson.fromJson gives null for it, so
                // assertNotNull fails with "login failed" at once instead of after the timeout.
                answer.set("");
            }
        });
        await(() -> answer.get() != null);
        LoginUserInfo user = new Gson().fromJson(answer.get(), LoginUserInfo.class);
        assertNotNull("login failed", user);
        return user;
    }

    /**
     * getDeclaredField finds only fields declared on type itself, not inherited ones; the null
     * target limits this to static fields, and a wrong name throws NoSuchFieldException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until done holds (answers come from other threads), at most 10 s; its clock stands still. */
    public static void await(BooleanSupplier done) {
        // With Duration.ZERO, idleFor runs only what is already due: posted answers run, but
        // delayed posts never fire here.
        await(done, Duration.ZERO);
    }

    /** Runs the main looper until done holds, its clock 5 times as fast as real time (delayed posts run), at most 10 s. */
    public static void awaitClockRunning(BooleanSupplier done) {
        // Each pass adds 50 ms of looper clock against a sleep of at least 10 ms, about 5 to 1, so
        // the 10 s limit allows roughly 50 s of looper time at most.
        await(done, Duration.ofMillis(50));
    }

    /**
     * done is tested before the looper is touched, so a condition that already holds returns at
     * once. Otherwise each pass checks the deadline, sleeps 10 ms for other threads to post, then
     * runs the looper for tick.
     */
    private static void await(BooleanSupplier done, Duration tick) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(tick);
        }
    }
}
