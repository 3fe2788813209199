/*
 * Stand-in for the servers of the analytics SDK (cn.welravia.android.usragent):
 * - the collector of http/ReportClient: www.report-server.example:9010 (online, motion and
 *   behaviour pulses, phone binding, update check, the APK download) and
 *   config.report-server.example:10000 (online parameters). Every request is a POST of one form
 *   field holding JSON; every reply is JSON with replycode "00" on success.
 * - the IP-location server of location/IpLocationTask: www.iplocation-server.example:9010.
 * stubs/hosts maps those names to 127.0.0.1. Data: stubs/data/collector.properties.
 * Start by itself: main(), see README.
 */
package stubs.collector;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public final class CollectorServer {

    public static final int REPORT_PORT = 9010;
    public static final int CONFIG_PORT = 10000;
    static final String DOWNLOAD_URL = "http://www.report-server.example:9010/tss/download/";

    /** What the collector has taken: the request JSON of each pulse, each behaviour event. */
    public final List<JsonObject> onlinePulses = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> motionPulses = Collections.synchronizedList(new ArrayList<>());
    /** Each event as sent, with the sender's "termid" added. */
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    /** termid -> bound phone number. */
    public final Map<String, String> phoneBindings = new ConcurrentHashMap<>();
    /** Paths of the APK downloads served. */
    public final List<String> downloads = Collections.synchronizedList(new ArrayList<>());

    private final Properties data;
    private volatile Path apk;
    private HttpServer report;
    private HttpServer config;

    public CollectorServer(Properties data) {
        this.data = data;
    }

    /** The data file stubs/data/collector.properties, from the class path. */
    public static Properties seed() {
        Properties p = new Properties();
        try (InputStream in = CollectorServer.class.getResourceAsStream("/collector.properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** The bytes file served as the newest release's APK. */
    public void setApk(Path apk) {
        this.apk = apk;
    }

    public void start() throws IOException {
        report = HttpServer.create(new InetSocketAddress("127.0.0.1", REPORT_PORT), 0);
        config = HttpServer.create(new InetSocketAddress("127.0.0.1", CONFIG_PORT), 0);
        post(report, "/tss/api/terminfo/onlinepulse.do", "onlinePulseRequest", this::onlinePulse);
        post(report, "/tss/api/terminfo/motionpulse.do", "motionPulseRequest", this::motionPulse);
        post(report, "/tss/api/terminfo/behaviorpulse.do", "behaviorPulseRequest", this::behaviorPulse);
        post(report, "/tss/api/terminfo/phonebind.do", "bindRequest", this::bindPhone);
        post(report, "/tss/api/termupdate/chkupdate4android.do", "checkUpdate2Request", this::checkUpdate);
        post(config, "/component/api/component/onlineparam/getonlineparam.do", "onlineParamRequest",
                this::onlineParams);
        report.createContext("/tss/download/", this::download);
        report.createContext("/iplocation/locate.do", this::locate);
        report.start();
        config.start();
    }

    public void stop() {
        report.stop(0);
        config.stop(0);
    }

    // ---- collector endpoints: request JSON (project already checked) -> reply JSON ----

    private JsonObject onlinePulse(String project, JsonObject req) {
        onlinePulses.add(req);
        return reply("00", "上报成功");
    }

    private JsonObject motionPulse(String project, JsonObject req) {
        motionPulses.add(req);
        return reply("00", "上报成功");
    }

    private JsonObject behaviorPulse(String project, JsonObject req) {
        if (!req.has("events") || !req.get("events").isJsonArray()) {
            return reply("02", "请求格式错误");
        }
        for (JsonElement e : req.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            event.addProperty("termid", text(req, "termid"));
            events.add(event);
        }
        return reply("00", "上报成功");
    }

    private JsonObject bindPhone(String project, JsonObject req) {
        String phone = text(req, "phoneNo");
        if (!phone.matches("1\\d{10}")) {
            return reply("04", "手机号码格式错误");
        }
        phoneBindings.put(text(req, "termid"), phone);
        return reply("00", "绑定成功");
    }

    private JsonObject checkUpdate(String project, JsonObject req) {
        String newest = data.getProperty("release." + project + ".appver");
        if (newest == null) {
            return reply("05", "没有发布版本");
        }
        JsonObject r = reply("00", "成功");
        if (compareVersions(newest, text(req, "appver")) > 0) {
            r.addProperty("isupdate", "0");
            r.addProperty("appver", newest);
            r.addProperty("publog", data.getProperty("release." + project + ".publog", ""));
            r.addProperty("apppath", DOWNLOAD_URL + project + "-" + newest + ".apk");
            r.addProperty("forceupdate", data.getProperty("release." + project + ".forceupdate", "1"));
        } else {
            r.addProperty("isupdate", "1");
        }
        return r;
    }

    private JsonObject onlineParams(String project, JsonObject req) {
        String changed = data.getProperty("params." + project + ".updateTime", "");
        String since = text(req, "updateTime");
        JsonArray params = new JsonArray();
        boolean newer = "all".equals(since) || changed.compareTo(since) > 0;
        if (newer) {
            String prefix = "param." + project + ".";
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    JsonObject p = new JsonObject();
                    p.addProperty("paramName", key.substring(prefix.length()));
                    p.addProperty("paramValue", data.getProperty(key));
                    params.add(p);
                }
            }
        }
        JsonObject r = newer ? reply("00", "有参数更新") : reply("03", "无参数更新");
        r.addProperty("updateTime", changed);
        r.add("onlineParams", params);
        return r;
    }

    // ---- plain GET endpoints ----

    private void download(HttpExchange ex) throws IOException {
        Path file = apk;
        String path = ex.getRequestURI().getPath();
        downloads.add(path);
        if (file == null || !Files.isRegularFile(file) || !path.endsWith(".apk")) {
            send(ex, 404, "application/octet-stream", new byte[0]);
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    /** IP location: ?ip=address, or the caller's own address when none is given. */
    private void locate(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String ip = formField(query == null ? "" : query, "ip");
        if (ip == null || ip.isEmpty()) {
            ip = ex.getRemoteAddress().getAddress().getHostAddress();
        }
        JsonObject r = new JsonObject();
        r.addProperty("ip", ip);
        String place = data.getProperty("ip." + ip);
        if (place != null) {
            String[] parts = place.split(",", -1);
            r.addProperty("country", parts[0]);
            r.addProperty("province", parts.length > 1 ? parts[1] : "");
            r.addProperty("city", parts.length > 2 ? parts[2] : "");
        }
        sendJson(ex, r);
    }

    // ---- plumbing ----

    private void post(HttpServer server, String path, String field,
                      BiFunction<String, JsonObject, JsonObject> endpoint) {
        server.createContext(path, ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String json = formField(body, field);
            JsonObject req;
            try {
                req = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException e) {
                req = null;
            }
            JsonObject r;
            if (req == null) {
                r = reply("02", "请求格式错误");
            } else if (!projects().contains(text(req, "projectid"))) {
                r = reply("01", "未登记的项目");
            } else {
                r = endpoint.apply(text(req, "projectid"), req);
            }
            sendJson(ex, r);
        });
    }

    private List<String> projects() {
        return Arrays.asList(data.getProperty("projects", "").split("\\s*,\\s*"));
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject reply(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("replycode", code);
        r.addProperty("replymsg", msg);
        return r;
    }

    /** Dotted numeric versions: "1.10" > "1.9"; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** JSON with every non-ASCII character escaped, so any client charset reads it right. */
    private static void sendJson(HttpExchange ex, JsonObject r) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : r.toString().toCharArray()) {
            sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    /** Runs the stand-in until the process is stopped. Argument: the APK file to serve (optional). */
    public static void main(String[] args) throws IOException {
        CollectorServer server = new CollectorServer(seed());
        if (args.length > 0) {
            server.setApk(Paths.get(args[0]));
        }
        server.start();
        System.out.println("collector stand-in on 127.0.0.1:" + REPORT_PORT + " and 127.0.0.1:" + CONFIG_PORT);
    }
}
