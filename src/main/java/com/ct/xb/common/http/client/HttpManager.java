/*
 * Posts request objects as JSON through OkHttp and delivers parsed results to ResponseCallbacks,
 * while keeping an OAuth2 password-grant token in UserSession. send queues the request when that
 * token is missing or past its local expiry, or when a fetch is already running. A fetch uses the
 * phone number and password last taken from a LoginRequest. A new token resends the queue with
 * ?access_token=, and a failed fetch sends onError to every queued callback. A 401 code in any
 * reply restarts the cycle, and callbacks run on OkHttp's threads.
 */
package com.ct.xb.common.http.client;

import android.text.TextUtils;

import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.LoginRequest;
import com.ct.xb.common.http.request.Request;
import com.ct.xb.common.http.request.TokenRequest;
import com.ct.xb.common.http.response.TokenResponse;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpManager {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private static HttpManager instance;
    private OkHttpClient httpClient;

    /**
     * Requests waiting for a token: created on first use, holding no duplicate objects, and
     * emptied whenever a fetch succeeds or gives up.
     */
    private List<PendingRequest> pendingRequests;

    /**
     * True while a token fetch is in flight; volatile because OkHttp threads clear it while send
     * reads it.
     */
    private volatile boolean tokenRefreshing;

    /**
     * retryCount counts token-fetch retries and is reset by a token success or when its limit is
     * hit. authFailCount counts consecutive 401 replies that started a new fetch and is reset only
     * by a successful reply.
     */
    private int retryCount = 0;
    private int authFailCount = 0;

    /**
     * Grant credentials recorded from the last LoginRequest that reached sendAfterAuth; empty
     * strings until then.
     */
    private String phoneNum = "";
    private String password = "";

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    private HttpManager() {
        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so the expiry check, the flag and the queue are read together. Because
     * tokenRefreshing is tested in the first branch, a second caller queues instead of starting a
     * parallel fetch.
     */
    public synchronized void send(Request request, ResponseCallback callback) {
        // 判断token是否失效，判断token刷新状态
        if (isTokenExpired() && !tokenRefreshing) {
            // 重新请求token
            sendAfterAuth(request, callback);
        } else if (tokenRefreshing) {
            // token在刷新中，缓存当前请求等待token刷新完成继续发送
            enqueuePending(request, callback);
        } else {
            // 正常发送请求
            sendAuthorized(request, callback);
        }
    }

    private void sendAfterAuth(Request request, ResponseCallback callback) {
        // A TokenRequest is never queued and gets the token result on its own callback. Any other
        // request waits in the queue and is answered after the fetch, so a queued LoginRequest
        // supplies the credentials its own token fetch uses.
        if (request instanceof LoginRequest) {
            LoginRequest loginRequest = ((LoginRequest) request);
            phoneNum = loginRequest.getPhoneNum();
            password = loginRequest.getPwd();
        }
        // 若当前请求不是Token请求，则加入缓存列表
        if (!(request instanceof TokenRequest)) {
            enqueuePending(request, callback);
        }
        // 开始请求Token, Token请求的回调在Token返回时通知
        requestToken(request instanceof TokenRequest ? callback : null);
    }

    /**
     * 携带token发送请求
     */
    private void sendAuthorized(Request request, ResponseCallback callback) {
        // Precondition: a token is saved in UserSession, since its access_token is read directly.
        // send reaches this only with an unexpired token, and flushPending only after saveToken
        // succeeded. Transport failures become a -001 error, and any HTTP reply, whatever its
        // status, goes to handleResponse.
        final ResponseCallback responseCallback = callback;
        final Request requestMy = request;
        final com.squareup.okhttp.Request okhttpRequest = buildPostRequest(request.getUrl() + "?access_token=" + UserSession.getToken().access_token, toJson(request));
        Logger.info("request" + request.getUrl());
        com.socks.a.a_2.a("request" + request.getUrl());
        execute(okhttpRequest, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request requestIn, IOException e) {
                com.ct.xb.common.http.response.Response response = buildErrorResponse(e.getLocalizedMessage());
                notifyFailure(responseCallback, response);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(response, requestMy, responseCallback);
            }
        });
    }

    /**
     * Like sendAuthorized without the token or expiry check. A 401 in its reply still enters
     * sendAfterAuth, so the request is later resent with a token.
     */
    public void sendPublic(Request request, ResponseCallback callback) {
        final ResponseCallback responseCallback = callback;
        final Request requestMy = request;
        com.squareup.okhttp.Request okhttpRequest = buildPostRequest(request.getUrl(), toJson(request));
        Logger.debug("request" + okhttpRequest);
        Logger.debug("request" + request.getUrl());
        execute(okhttpRequest, new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request requestIn, IOException e) {
                com.ct.xb.common.http.response.Response response = buildErrorResponse(e.getLocalizedMessage());
                notifyFailure(responseCallback, response);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                handleResponse(response, requestMy, responseCallback);
            }
        });
    }

    /**
     * 处理Response结果，401时重新获取token
     */
    private void handleResponse(Response response, Request request, ResponseCallback resultCallback) {
        try {

            // A non-JSON body, or a missing code or description, throws and ends in the catch as a
            // -001 error.
            com.ct.xb.common.http.response.Response r = parseResponse(response, request);
            // 业务成功，认证成功
            if (r.isSuccess()) {
                // Only a success clears the 401 counter. The post-increment lets counts 0 to 4
                // through, so five consecutive 401s each start a token fetch and the sixth goes to
                // onError, as do later ones until a success.
                authFailCount = 0;
                notifySuccess(resultCallback, r);
            } else if ("401".equals(r.code) && authFailCount++ < 5) {
                // 认证失败，重新获取token,连续最多5次
                sendAfterAuth(request, resultCallback);
            } else {
                // 业务失败
                notifyFailure(resultCallback, r);
            }
        } catch (Exception e) {
            // 失败
            notifyFailure(resultCallback, buildErrorResponse(e.getLocalizedMessage()));
        }
    }

    /**
     * -001 marks failures raised on the device rather than codes from the server; the description
     * is null when the exception has no message.
     */
    private com.ct.xb.common.http.response.Response buildErrorResponse(String errorDescription) {
        com.ct.xb.common.http.response.Response r = new com.ct.xb.common.http.response.Response();
        r.code = "-001";
        r.description = errorDescription;
        return r;
    }

    private void notifyFailure(ResponseCallback callback, com.ct.xb.common.http.response.Response response) {
        if (callback != null) {
            callback.onError(response);
        }
    }

    private void notifySuccess(ResponseCallback callback, com.ct.xb.common.http.response.Response response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    /**
     * 请求获取Token
     */
    private void requestToken(final ResponseCallback callback)

    {
        // Set before the call is enqueued so any send arriving meanwhile is queued; onFailure
        // clears it and retryToken sets it again for another attempt.
        tokenRefreshing = true;
        final com.squareup.okhttp.Request okhttpRequest = buildTokenRequest();
        httpClient.newCall(okhttpRequest).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                tokenRefreshing = false;
                retryToken(callback);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Read once and kept, because the raw JSON is both parsed here and handed to
                // saveToken and the caller; a malformed body leaves token null and takes the
                // saveToken branch.
                String responseJson = response.body().string();
                Logger.info("天翼小白", "token返回");
                TokenResponse token;
                try {
                    token = new Gson().fromJson(responseJson, TokenResponse.class);
                } catch (JsonParseException e) {
                    token = null;
                }
                // A non-empty error means the grant was refused: there is no retry, and every
                // queued request and the caller receive error_description.
                if (token != null && !TextUtils.isEmpty(token.error)) {

                    tokenRefreshing = false;
                    failPending(token.error_description);
                    notifyFailure(callback, buildErrorResponse(token.error_description));

                } else {
                    // 获取token成功
                    if (UserSession.saveToken(responseJson)) {
                        retryCount = 0;
                        tokenRefreshing = false;
                        flushPending();
                        com.ct.xb.common.http.response.Response r = new com.ct.xb.common.http.response.Response();
                        r.code = "200";
                        r.object = responseJson;
                        notifySuccess(callback, r);
                    } else {
                        retryToken(callback);
                    }
                }
            }

        });
    }

    /**
     * 重试刷token,最多重试5次
     */
    private void retryToken(final ResponseCallback callback) {
        // Up to six fetches run in all: the first at count 0, then retries at counts 1 to 5. When
        // the sixth fails, the else branch resets the count and fails everything waiting.
        if (retryCount < 5) {
            retryCount++;
            requestToken(callback);
        } else {
            retryCount = 0;
            tokenRefreshing = false;
            failPending("Token请求失败，超过上限!");
            notifyFailure(callback, buildErrorResponse("Token请求失败，超过上限!"));
        }
    }

    /**
     * 发送请求队列中的请求
     */
    private synchronized void flushPending() {
        // Holds the instance lock, so send cannot change the list mid-loop. Each entry, including
        // one first sent through sendPublic, is posted with the new token before the list is
        // cleared.
        if (pendingRequests == null || pendingRequests.size() == 0) {
            return;
        }
        for (PendingRequest item : pendingRequests) {
            sendAuthorized(item.request, item.callback);
        }
        pendingRequests.clear();
    }

    /**
     * Token 获取失败
     */
    private synchronized void failPending(String description) {
        // Each callback gets its own -001 response with the same description; null callbacks are
        // skipped.
        if (pendingRequests == null || pendingRequests.size() == 0) {
            return;
        }
        for (PendingRequest item : pendingRequests) {
            if (item.callback != null) {
                item.callback.onError(buildErrorResponse(description));
            }
        }
        pendingRequests.clear();
    }

    /**
     * 当前请求不存在请求队列中，加入queue
     */
    private synchronized void enqueuePending(Request request, ResponseCallback callback) {
        // Queue membership is by reference, as isPending compares: the same object passed to send
        // twice during a fetch is added once, keeping its first callback, while distinct requests
        // with equal fields are both queued.
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        }
        if (isPending(request)) {
            return;
        }
        PendingRequest pr = new PendingRequest();
        pr.callback = callback;
        pr.request = request;
        pendingRequests.add(pr);
    }

    /**
     * 判断该请求是否已在请求队列中
     */
    private boolean isPending(Request request) {
        if (pendingRequests == null || pendingRequests.size() == 0) {
            return false;
        }

        boolean isPending = false;
        for (PendingRequest pr : pendingRequests) {
            if (request == pr.request) {
                isPending = true;
                break;
            }
        }

        return isPending;
    }

    /**
     * 构建刷新token的请求
     */
    private com.squareup.okhttp.Request buildTokenRequest() {
        // Form-encoded rather than JSON. The password and client secret pass through
        // SignUtils.encode, and the phone and password are whatever sendAfterAuth last recorded.
        com.squareup.okhttp.Request.Builder builder = newRequestBuilder();
        String url = AppConfig.API_BASE_URL.concat("/oauth2/access_token");
        RequestBody formBody = new FormEncodingBuilder()
                .add("grant_type", "password")
                .add("username", phoneNum)
                .add("password", SignUtils.encode(password))
                .add("client_id", "YOUR_CLIENT_ID")
                .add("client_secret", SignUtils.encode(AppConfig.AccessKeys.ACCESS_PASSWORD))
                .build();
        Logger.debug("getTokenOkhttpRequest" + AppConfig.API_BASE_URL + "/oauth2/access_token");
        builder.url(url);
        builder.post(formBody);
        return builder.build();
    }

    private com.squareup.okhttp.Request buildPostRequest(String url, String json) {
        // Returns null for an empty or null URL; execute then drops the call and no callback
        // fires.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        RequestBody body = RequestBody.create(jsonMediaType, json);
        return newRequestBuilder().url(url).post(body).build();
    }

    private com.squareup.okhttp.Request.Builder newRequestBuilder() {
        return new com.squareup.okhttp.Request.Builder();
    }

    private boolean isTokenExpired() {
        // Expired when no token is saved or the clock has reached localExpriesTokenTime in
        // milliseconds: with that value at 1,000,000, a check at 1,000,000 already counts as
        // expired.
        TokenResponse token = UserSession.getToken();
        return (token == null || System.currentTimeMillis() >= token.localExpriesTokenTime);
    }

    private String toJson(Request request) {
        Gson gson = new Gson();
        return gson.toJson(request);
    }

    private void execute(com.squareup.okhttp.Request request, com.squareup.okhttp.Callback callback) {
        if (request == null) {
            return;
        }
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        if (callback == null) {
            httpClient.newCall(request);
        } else {
            httpClient.newCall(request).enqueue(callback);
        }
    }

    /**
     * 解析response
     */
    private com.ct.xb.common.http.response.Response parseResponse(Response response, Request request) throws Exception {
        String responseJson = response.body().string();

        com.socks.a.a_2.a( responseJson);
        com.ct.xb.common.http.response.Response r = new com.ct.xb.common.http.response.Response();
        JSONObject jsonObject = new JSONObject(responseJson);
        // description comes from errorDescription when present, else from description, which must
        // then exist. object prefers dataObject, then object, and stays unset if neither exists.
        r.code = jsonObject.getString("code");
        if (jsonObject.has("errorDescription"))
            r.description = jsonObject.getString("errorDescription");
        else
            r.description = jsonObject.getString("description");
        if (jsonObject.has("dataObject"))
            r.object = jsonObject.getString("dataObject");
        else if (jsonObject.has("object"))
            r.object = jsonObject.getString("object");

        return r;
    }

}
