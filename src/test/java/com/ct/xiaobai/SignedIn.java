package com.ct.xiaobai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.welravia.android.usragent.UsrActionAgent;

import com.ct.xb.common.http.client.HttpManager;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xb.personalcenter.LoginActivity;
import com.ct.xiaobai.config.AppConfig;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.backend.BackendServer;

/** Test helper: the stand-in backend on a free port, and a user logged in on the login screen. */
public final class SignedIn {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "xb123456";

    /**
     * Starts the backend (serving apk as the update). Robolectric keeps statics between tests, so the
     * app's session, HTTP client and analytics session are reset first, as in a new process.
     */
    public static BackendServer backend(Path apk) throws Exception {
        PreferenceUtils.prefs = null;
        set(HttpManager.class, "instance", null);
        set(UsrActionAgent.class, "started", false);
        set(UsrActionAgent.class, "ended", false);
        set(Class.forName("cn.welravia.android.usragent.MotionReport"), "screenReceiver", null);
        BackendServer server = new BackendServer(0, apk);
        server.start();
        AppConfig.API_BASE_URL = server.baseUrl();
        AppConfig.WebUrls.API_BASE_URL = server.baseUrl();
        AppConfig.updateUrl = server.baseUrl() + BackendServer.APK_PATH;
        return server;
    }

    /** Types the seed user's phone and password and taps 登录; gives the Intent of the screen that follows. */
    public static Intent login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phonenumber_et)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText(PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        await(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until done holds (answers come from OkHttp's threads), at most 10 s. */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
