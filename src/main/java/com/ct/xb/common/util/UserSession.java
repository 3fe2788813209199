/*
 * Static accessors for the login session, kept as preference entries and always reached through
 * the application instance instead of a passed Context. User info, token and device info are
 * stored as JSON text and parsed again with Gson on every read, so each getter returns a new
 * object, or null when the text cannot be read. The login flag, username, password and device
 * model are kept as plain values. saveToken is the only writer that checks its input and rewrites
 * it before storing.
 */
package com.ct.xb.common.util;

import android.content.Context;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.http.response.TokenResponse;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.idcardscan.BluetoothDeviceInfo;
import com.ct.xb.lib.util.PreferenceUtils;
import com.google.gson.Gson;

/**
 * 登录会话, kept in the app's preferences.
 */
public class UserSession {

    private static final String KEY_USER_INFO = "userInfo";
    private static final String KEY_LOGGED_IN = "isLogin";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DEVICE_INFO = "deviceInfo";
    private static final String KEY_DEVICE_MODEL = "deviceModel";

    /**
     * Every accessor goes through this, so all of them share the application's preferences
     * whichever screen calls them.
     */
    private static Context context() {
        return BaseApplication.getInstance();
    }

    /**
     * Any stored text that Gson cannot read gives null rather than an exception.
     */
    private static <T> T fromJson(String key, Class<T> type) {
        try {
            return new Gson().fromJson(PreferenceUtils.getString(context(), key), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static LoginUserInfo getUserInfo() {
        return fromJson(KEY_USER_INFO, LoginUserInfo.class);
    }

    /**
     * The text is stored as given; a malformed string shows up only later, when getUserInfo
     * returns null.
     */
    public static void setUserInfo(String json) {
        PreferenceUtils.putString(context(), KEY_USER_INFO, json);
    }

    public static boolean isLoggedIn() {
        return PreferenceUtils.getBoolean(context(), KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        PreferenceUtils.putBoolean(context(), KEY_LOGGED_IN, loggedIn);
    }

    public static String getUsername() {
        return PreferenceUtils.getString(context(), KEY_USERNAME);
    }

    public static void setUsername(String username) {
        PreferenceUtils.putString(context(), KEY_USERNAME, username);
    }

    public static String getPassword() {
        return PreferenceUtils.getString(context(), KEY_PASSWORD);
    }

    public static void setPassword(String password) {
        PreferenceUtils.putString(context(), KEY_PASSWORD, password);
    }

    /**
     * 订单商户号: the logged-in user's phone number, null without a session user.
     */
    public static String getPhone() {
        LoginUserInfo userInfo = getUserInfo();
        return userInfo == null ? null : userInfo.getPhone();
    }

    public static TokenResponse getToken() {
        // A stored token without access_token counts as no token; expiry is not checked here, and
        // localExpriesTokenTime holds the moment it lapses.
        TokenResponse token = fromJson(KEY_TOKEN, TokenResponse.class);
        return (token == null || token.access_token == null) ? null : token;
    }

    /**
     * Stores the token reply with its local expiry time (now + expires_in seconds). False if the
     * reply holds no token.
     */
    public static boolean saveToken(String json) {
        TokenResponse token;
        try {
            token = new Gson().fromJson(json, TokenResponse.class);
        } catch (Exception e) {
            return false;
        }
        // An empty access_token is rejected as well as a missing one, and nothing is written, so
        // any earlier saved token stays.
        if (token == null || StringUtils.isEmpty(token.access_token)) {
            return false;
        }
        // Example: expires_in 7200 at time T stores T + 7,200,000 ms. The stored JSON is written
        // from the parsed object, so it holds this computed field and drops any reply fields the
        // class lacks.
        token.localExpriesTokenTime = System.currentTimeMillis() + token.expires_in * 1000;
        PreferenceUtils.putString(context(), KEY_TOKEN, new Gson().toJson(token));
        return true;
    }

    public static BluetoothDeviceInfo getDeviceInfo() {
        return fromJson(KEY_DEVICE_INFO, BluetoothDeviceInfo.class);
    }

    public static void setDeviceInfo(String json) {
        PreferenceUtils.putString(context(), KEY_DEVICE_INFO, json);
    }

    public static String getDeviceModel() {
        return PreferenceUtils.getString(context(), KEY_DEVICE_MODEL);
    }

    public static void setDeviceModel(String model) {
        PreferenceUtils.putString(context(), KEY_DEVICE_MODEL, model);
    }
}
