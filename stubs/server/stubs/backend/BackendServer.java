/*
 * Serves an HTTP imitation of the app's backend on the loopback address. Every request goes to
 * handle, which serves the APK file, the OAuth2 password-grant token endpoint, or a JSON route
 * looked up by its path in the routes map. Every route except the three public ones needs an
 * access_token query parameter naming an unexpired token issued by token, and that token picks the
 * caller's user. All state (users, MD5 passwords, tokens, SMS codes, notices, orders) lives only
 * in memory, seeded from backend.json, and the synchronized token and call methods take turns on
 * it. A Failure thrown by a route becomes an envelope carrying its code, sent as HTTP 401 or 404
 * for those two codes and 200 otherwise.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

/**
 * Stand-in for the app's backend server: the OAuth2 password-grant token endpoint, the JSON API
 * under /cpt/... that ApiRequests calls (reply envelope {code, description, object}) and the APK
 * download. Listens on 127.0.0.1. Seed data: backend.json (stubs/data); the ID-card checks use
 * IdVerifier. Start by itself: {@code main(port [apkFile])}.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8090;
    public static final String TOKEN_PATH = "/oauth2/access_token";
    public static final String APK_PATH = "/cpt/app/download/xiaobai.apk";
    private static final long SMS_LIFETIME_MS = 5 * 60 * 1000L;
    private static final Set<String> PUBLIC_PATHS =
            Set.of("/cpt/user/sendSmsCode", "/cpt/user/register", "/cpt/user/resetPassword");

    /** Lifetime of the tokens handed out, in seconds. */
    public volatile long tokenLifetimeSeconds = 7200;
    /** The next N token requests fail with 503 (service unavailable). */
    public volatile int tokenOutages = 0;
    /** The next N token requests get a gateway's HTML error page (502) instead of JSON. */
    public volatile int tokenErrorPages = 0;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path apkFile;
    private final JsonObject seed;
    private final IdVerifier verifier = new IdVerifier();
    private final Map<String, BiFunction<JsonObject, JsonObject, JsonObject>> routes = new HashMap<>();

    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // phone -> user
    private final Map<String, String> passwords = new HashMap<>();            // phone -> MD5 hex
    private final Map<String, Object[]> tokens = new HashMap<>();             // token -> {phone, expiry ms}
    private final Map<String, Object[]> smsCodes = new HashMap<>();           // phone/type -> {code, expiry ms}
    private final List<JsonObject> notices = new ArrayList<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> verifications = new ArrayList<>();      // accepted XT / YuYue requests
    private int tokensIssued;
    private int nextSalersId = 2001;
    private int nextOrderId = 10001;

    /** A failed call: its envelope code and description. */
    static class Failure extends RuntimeException {
        final String code;

        Failure(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    public BackendServer(int port, Path apkFile) throws IOException {
        this.apkFile = apkFile;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String phone = user.get("phone").getAsString();
            passwords.put(phone, md5(user.remove("password").getAsString()));
            users.put(phone, user);
        }
        for (JsonElement e : seed.getAsJsonArray("notices")) {
            notices.add(e.getAsJsonObject());
        }
        notices.sort(Comparator.comparingLong((JsonObject n) -> n.get("noticeId").getAsLong()).reversed());
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            orders.add(e.getAsJsonObject());
        }
        orders.sort(Comparator.comparing((JsonObject o) -> o.get("create_time").getAsString()).reversed());
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The SMS code last sent to this phone for this purpose (1 register, 2 reset), or null. */
    public synchronized String smsCode(String phone, int type) {
        Object[] sms = smsCodes.get(phone + "/" + type);
        return sms == null ? null : (String) sms[0];
    }

    public synchronized int tokensIssued() {
        return tokensIssued;
    }

    /** Every token handed out so far expires now. */
    public synchronized void expireTokens() {
        for (Object[] token : tokens.values()) {
            token[1] = 0L;
        }
    }

    /** The identity verifications accepted so far, oldest first: each request as sent. */
    public synchronized List<JsonObject> verifications() {
        return new ArrayList<>(verifications);
    }

    /** The order's current status code. */
    public synchronized String orderStatus(String orderId) {
        return order(orderId).get("order_status_code").getAsString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (APK_PATH.equals(path)) {
                apk(ex);
            } else if (TOKEN_PATH.equals(path) && tokenErrorPages > 0) {
                tokenErrorPages--;
                byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(502, page.length);
                ex.getResponseBody().write(page);
            } else if (TOKEN_PATH.equals(path)) {
                JsonObject reply = token(form(body));
                reply(ex, reply.has("access_token") ? 200 : reply.has("error") ? 400 : 503, reply);
            } else {
                reply(ex, 200, call(path, ex.getRequestURI().getRawQuery(), body));
            }
        } catch (Failure f) {
            reply(ex, "401".equals(f.code) ? 401 : "404".equals(f.code) ? 404 : 200, envelope(f.code, f.getMessage(), null));
        } catch (RuntimeException e) {
            reply(ex, 500, envelope("500", "服务器错误: " + e, null));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject token(Map<String, String> form) {
        JsonObject reply = new JsonObject();
        if (tokenOutages > 0) {
            tokenOutages--;
            return reply;
        }
        JsonObject client = seed.getAsJsonObject("client");
        String phone = form.getOrDefault("username", "");
        if (!"password".equals(form.get("grant_type"))) {
            return tokenError(reply, "unsupported_grant_type", "不支持的授权方式");
        } else if (!client.get("id").getAsString().equals(form.get("client_id"))
                || !md5(client.get("secret").getAsString()).equals(form.get("client_secret"))) {
            return tokenError(reply, "invalid_client", "客户端认证失败");
        } else if (!passwords.containsKey(phone) || !passwords.get(phone).equals(form.get("password"))) {
            return tokenError(reply, "invalid_grant", "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[] {phone, System.currentTimeMillis() + tokenLifetimeSeconds * 1000});
        tokensIssued++;
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", tokenLifetimeSeconds);
        return reply;
    }

    private static JsonObject tokenError(JsonObject reply, String error, String description) {
        reply.addProperty("error", error);
        reply.addProperty("error_description", description);
        return reply;
    }

    private synchronized JsonObject call(String path, String query, String body) {
        BiFunction<JsonObject, JsonObject, JsonObject> route = routes.get(path);
        if (route == null) {
            throw new Failure("404", "接口不存在: " + path);
        }
        JsonObject caller = null;
        if (!PUBLIC_PATHS.contains(path)) {
            Object[] token = tokens.get(form(query == null ? "" : query).get("access_token"));
            if (token == null || System.currentTimeMillis() >= (Long) token[1]) {
                throw new Failure("401", "令牌无效或已过期");
            }
            caller = users.get((String) token[0]);
        }
        JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        return route.apply(request, caller);
    }

    private void routes() {
        routes.put("/cpt/user/login", (req, caller) -> {
            JsonObject user = users.get(str(req, "phoneNum"));
            if (user == null || !passwords.get(str(req, "phoneNum")).equals(md5(str(req, "pwd")))) {
                throw new Failure("1001", "用户名或密码错误");
            }
            return ok("登录成功", user);
        });
        routes.put("/cpt/user/sendSmsCode", (req, caller) -> {
            String phone = str(req, "phoneNum");
            int type = req.has("type") ? req.get("type").getAsInt() : 0;
            if (!phone.matches("\\d{11}")) {
                throw new Failure("1001", "手机号码格式错误");
            } else if (type == 1 && users.containsKey(phone)) {
                throw new Failure("1001", "该手机号已注册");
            } else if (type == 2 && !users.containsKey(phone)) {
                throw new Failure("1001", "该手机号未注册");
            } else if (type != 1 && type != 2) {
                throw new Failure("1001", "验证码类型错误");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone + "/" + type, new Object[] {code, System.currentTimeMillis() + SMS_LIFETIME_MS});
            // No SMS is texted to a phone here: the code only goes to standard output, so a caller
            // takes it from this line or from smsCode.
            System.out.println("[backend] SMS to " + phone + " (type " + type + "): verification code " + code);
            return ok("验证码已发送", null);
        });
        routes.put("/cpt/user/register", (req, caller) -> {
            String phone = str(req, "phoneNum");
            if (users.containsKey(phone)) {
                throw new Failure("1001", "该手机号已注册");
            }
            useSmsCode(phone, 1, str(req, "verificationCode"));
            if (str(req, "userName").isEmpty() || str(req, "jobNum").isEmpty() || str(req, "pwd").isEmpty()) {
                throw new Failure("1001", "注册信息不完整");
            } else if (!str(req, "cityId").matches("\\d{6}")) {
                throw new Failure("1001", "地市编码错误");
            }
            JsonObject user = new JsonObject();
            user.addProperty("salersId", String.valueOf(nextSalersId++));
            user.addProperty("phone", phone);
            user.addProperty("userName", str(req, "userName"));
            user.addProperty("cityId", str(req, "cityId"));
            user.addProperty("jobNum", str(req, "jobNum"));
            user.addProperty("status", "1");
            user.addProperty("processStatus", "0");
            user.addProperty("superiorUserPhoneNum", "");
            user.addProperty("is_activation", "1");
            users.put(phone, user);
            passwords.put(phone, str(req, "pwd")); // sent encoded
            return ok("注册成功", null);
        });
        routes.put("/cpt/user/resetPassword", (req, caller) -> {
            String phone = str(req, "phoneNum");
            if (!users.containsKey(phone)) {
                throw new Failure("1001", "该手机号未注册");
            }
            useSmsCode(phone, 2, str(req, "code"));
            passwords.put(phone, md5(str(req, "pwd")));
            return ok("密码重置成功", null);
        });
        routes.put("/cpt/user/modifyPassword", (req, caller) -> {
            String phone = caller.get("phone").getAsString();
            if (!passwords.get(phone).equals(md5(str(req, "oldPwd")))) {
                throw new Failure("1001", "原密码错误");
            } else if (str(req, "pwd").isEmpty()) {
                throw new Failure("1001", "新密码不能为空");
            }
            passwords.put(phone, md5(str(req, "pwd")));
            return ok("密码修改成功", null);
        });
        routes.put("/cpt/user/modifyJobNum", (req, caller) -> {
            JsonObject user = null;
            for (JsonObject u : users.values()) {
                if (u.get("salersId").getAsString().equals(str(req, "salersId"))) {
                    user = u;
                }
            }
            if (user == null) {
                throw new Failure("1001", "用户不存在");
            } else if (str(req, "jobNum").isEmpty()) {
                throw new Failure("1001", "工号不能为空");
            }
            user.addProperty("jobNum", str(req, "jobNum"));
            return ok("工号修改成功", null);
        });
        routes.put("/cpt/user/addSalers", (req, caller) -> {
            user(str(req, "phoneNum")).addProperty("processStatus", "1");
            return ok("申请已提交，请等待审核", null);
        });
        routes.put("/cpt/user/confirmSuperior", (req, caller) -> {
            JsonObject user = user(str(req, "phoneNum"));
            String superior = str(req, "superiorUserPhoneNum");
            if (!users.containsKey(superior) || superior.equals(str(req, "phoneNum"))) {
                throw new Failure("1001", "上级手机号未注册");
            }
            user.addProperty("superiorUserPhoneNum", superior);
            user.addProperty("processStatus", "2");
            return ok("已提交上级审核", null);
        });
        routes.put("/cpt/goods/hotSale", (req, caller) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("hotSale")) {
                if ("1".equals(str(e.getAsJsonObject(), "isDisplay"))) {
                    list.add(e);
                }
            }
            return ok("查询成功", list);
        });
        routes.put("/cpt/home/getHomePagePermissions", (req, caller) -> {
            JsonArray list = seed.getAsJsonObject("permissions").getAsJsonArray(str(req, "phoneNum"));
            return ok("查询成功", list == null ? new JsonArray() : list);
        });
        routes.put("/cpt/home/getNotice", (req, caller) -> {
            String startId = str(req, "startId");
            int count = req.has("count") && req.get("count").getAsInt() > 0 ? req.get("count").getAsInt() : 20;
            List<JsonObject> after = new ArrayList<>();
            for (JsonObject n : notices) {
                if (startId.isEmpty() || "0".equals(startId) || n.get("noticeId").getAsLong() < Long.parseLong(startId)) {
                    after.add(n);
                }
            }
            JsonObject page = new JsonObject();
            page.add("list", gson.toJsonTree(after.subList(0, Math.min(count, after.size()))));
            page.addProperty("surplusCount", Math.max(0, after.size() - count));
            return ok("查询成功", page);
        });
        routes.put("/cpt/app/checkAppVersion", (req, caller) -> {
            JsonObject version = seed.getAsJsonObject("version");
            String current = str(req, "appVersion");
            if (!current.matches("\\d+(\\.\\d+)*")) {
                throw new Failure("1001", "版本号格式错误");
            }
            JsonObject check = new JsonObject();
            if (compareVersions(current, version.get("minimum").getAsString()) < 0) {
                check.addProperty("code", "2");
                check.addProperty("description", "当前版本已停用，请更新。" + version.get("description").getAsString());
            } else if (compareVersions(current, version.get("latest").getAsString()) < 0) {
                check.addProperty("code", "1");
                check.addProperty("description", version.get("description").getAsString());
            } else {
                check.addProperty("code", "0");
                check.addProperty("description", "已是最新版本");
            }
            return ok("查询成功", check);
        });
        routes.put("/cpt/order/getOrderList", (req, caller) -> {
            List<JsonObject> found = orders(req);
            int size = Math.max(1, intOf(str(req, "pagesize"), 20));
            int from = Math.max(0, intOf(str(req, "pageindex"), 1) - 1) * size;
            JsonObject page = new JsonObject();
            page.add("list", gson.toJsonTree(found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))));
            page.addProperty("totalCount", found.size());
            return ok("查询成功", page);
        });
        routes.put("/cpt/order/getOrderCount", (req, caller) -> ok("查询成功", gson.toJsonTree(orders(req).size())));
        routes.put("/cpt/order/refund", (req, caller) -> {
            JsonObject order = order(str(req, "orderid"));
            if (!order.get("cid").getAsString().equals(caller.get("phone").getAsString())) {
                throw new Failure("1001", "订单不存在");
            } else if (!"20102".equals(str(order, "order_status_code")) || "0".equals(str(order, "order_money"))) {
                throw new Failure("1001", "该订单不可退款");
            } else if (!str(order, "order_money").equals(str(req, "refundamount"))) {
                throw new Failure("1001", "退款金额与订单金额不符");
            }
            order.addProperty("order_status_code", "20103");
            return ok("申请已提交，款项会在2到3个工作日内退回原支付账户", null);
        });
        routes.put("/cpt/order/newXTVerifyIdentity", (req, caller) -> ok("核验成功", verify(req, str(req, "orderId"))));
        routes.put("/cpt/order/yuYueVerifyIdentity", (req, caller) -> {
            if (str(req, "iccid").isEmpty()) {
                throw new Failure("1001", "ICCID不能为空");
            }
            return ok("核验成功", verify(req, "YY" + nextOrderId++));
        });
        routes.put("/cpt/order/JLVerifyIdentityApp", (req, caller) ->
                ok("解析成功", verifier.decode(str(req, "shopType"), str(req, "resultContent"))));
    }

    private JsonObject verify(JsonObject req, String orderId) {
        JsonObject result = verifier.check(str(req, "name"), str(req, "identityId"), str(req, "validity_time"),
                str(req, "identityAddress"), str(req, "nfcSignature") + str(req, "uuid"), str(req, "originalBytesNotDecode"));
        result.addProperty("orderId", orderId);
        verifications.add(req);
        return result;
    }

    private void useSmsCode(String phone, int type, String code) {
        Object[] sms = smsCodes.get(phone + "/" + type);
        if (sms == null || !sms[0].equals(code) || System.currentTimeMillis() > (Long) sms[1]) {
            throw new Failure("1001", "验证码错误或已过期");
        }
        smsCodes.remove(phone + "/" + type);
    }

    private JsonObject user(String phone) {
        JsonObject user = users.get(phone);
        if (user == null) {
            throw new Failure("1001", "用户不存在");
        }
        return user;
    }

    private JsonObject order(String orderId) {
        for (JsonObject order : orders) {
            if (order.get("order_id").getAsString().equals(orderId)) {
                return order;
            }
        }
        throw new Failure("1001", "订单不存在");
    }

    /** The orders of req.cid matching its filters, newest first. */
    private List<JsonObject> orders(JsonObject req) {
        String phone = str(req, "phoneNum");
        String state = str(req, "orderState");
        String start = str(req, "starttime");
        String end = str(req, "endtime");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : orders) {
            String day = str(o, "create_time").substring(0, 10);
            if (str(o, "cid").equals(str(req, "cid"))
                    && (phone.isEmpty() || phone.equals(str(o, "mdn")) || phone.equals(str(o, "send_cusmobile")))
                    && (state.isEmpty() || state.equals(str(o, "order_status_code")))
                    && (start.isEmpty() || day.compareTo(start) >= 0)
                    && (end.isEmpty() || day.compareTo(end) <= 0)) {
                found.add(o);
            }
        }
        return found;
    }

    private void apk(HttpExchange ex) throws IOException {
        if (apkFile == null || !Files.isRegularFile(apkFile)) {
            throw new Failure("404", "安装包不存在");
        }
        byte[] bytes = Files.readAllBytes(apkFile);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject ok(String description, JsonElement object) {
        return envelope("200", description, object);
    }

    private static JsonObject envelope(String code, String description, JsonElement object) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("description", description);
        if (object != null) {
            envelope.add("object", object);
        }
        return envelope;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int intOf(String text, int fallback) {
        return text.matches("\\d+") ? Integer.parseInt(text) : fallback;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Password encoding the app uses: MD5, lower-case hex. */
    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the backend by itself: {@code BackendServer [port [apkFile]]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = new BackendServer(port, args.length > 1 ? Paths.get(args[1]) : null);
        server.start();
        System.out.println("[backend] listening on " + server.baseUrl() + " (APK: " + server.apkFile + ")");
    }
}
