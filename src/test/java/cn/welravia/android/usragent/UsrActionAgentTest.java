/*
 * Exercises the UsrActionAgent SDK from outside, through its static calls, the app's
 * AnalyticsTracker and the SDK's helper classes. A CollectorServer records what reaches it and
 * answers from a Properties object that the tests can change mid-test. Each test starts a freshly
 * seeded server and resets the SDK statics. SignedIn.await waits for asynchronous results, and
 * drain runs what was posted to the SDK's named HandlerThreads. Recorded events are JSON objects
 * with a type string and a params array of value entries, which the helpers pull out.
 */
package cn.welravia.android.usragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import cn.welravia.android.usragent.db.ActionLogDatabase;
import cn.welravia.android.usragent.db.CustomerActionDb;
import com.ct.xiaobai.AnalyticsTracker;
import com.ct.xiaobai.SignedIn;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.collector.CollectorServer;
import stubs.devices.UidTrafficCounters;

/** What the analytics SDK records and sends, through its public calls, against the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsrActionAgentTest {

    private Application app;
    private Properties data;
    private CollectorServer server;
    /**
     * Callbacks may append from SDK threads while the test thread reads, hence the synchronized
     * list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Kept so a test can change the server's answers while it runs, as the refusal test does
        // with projects.
        data = CollectorServer.seed();
        server = new CollectorServer(data);
        server.start();
        // Robolectric keeps the SDK's statics between tests: start each test as a new process.
        SignedIn.newAnalyticsSession();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appStartReportsOnlineWithLocationAndSessionIsUploaded() {
        // onResume alone makes the SDK send an online pulse carrying project id, channel and
        // country, province and city fields.
        UsrActionAgent.onResume(app);
        SignedIn.await(() -> server.onlinePulses.size() == 1);
        JsonObject online = server.onlinePulses.get(0);
        assertEquals("xiaobai", online.get("projectid").getAsString());
        assertEquals("default", online.get("channel").getAsString());
        assertEquals("中国 广东 广州", online.get("country").getAsString() + " "
                + online.get("province").getAsString() + " " + online.get("city").getAsString());

        // Turning the screen off makes the SDK send a motion pulse, which the server keeps on its
        // own list.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SignedIn.await(() -> server.motionPulses.size() == 1);

        UsrActionAgent.onPause(app);
        UsrActionAgent.onAppEnd(app);
        UsrActionAgent.onUploadData(app);
        // The upload is posted to the UsrActionAgent thread, so that thread is drained before
        // events are read.
        drain("UsrActionAgent");
        List<String> types = types();
        // containsAll ignores order and extra types, and the list printed on failure shows what
        // did arrive.
        assertTrue(types.toString(), types.containsAll(List.of("0", "2", "1", "9")));
        JsonObject orientation = event("9");
        // one resume in portrait: landscape 0, portrait 1
        assertEquals("0", param(orientation, 0));
        assertEquals("1", param(orientation, 1));
    }

    @Test
    @Config(shadows = UidTrafficCounters.class)
    public void wifiTrafficIsReportedInKilobytes() throws Exception {
        // type, seconds, kilobytes: Wi-Fi upload (4) and download (5)
        assertEquals(List.of("4 1 50", "5 1 300"), wifiTraffic(false));
    }

    @Test
    @Config(shadows = UidTrafficCounters.class)
    public void wifiTrafficIsKeptWhenTheDeviceSwitchesToMobileData() throws Exception {
        assertEquals(List.of("4 1 50", "5 1 300"), wifiTraffic(true));
    }

    /** 0.6 s on Wi-Fi moving 300 KB down and 50 KB up, then (or after a switch to mobile data) the screen goes off. */
    private List<String> wifiTraffic(boolean thenMobile) throws Exception {
        int uid = app.getApplicationInfo().uid;
        // Baseline counters for this app's uid, set before launch and before Wi-Fi connects.
        UidTrafficCounters.set(uid, 500_000, 80_000);
        AnalyticsTracker.trackLaunch(app);
        connect(ConnectivityManager.TYPE_WIFI);
        // Adds 300 × 1024 bytes received and 50 × 1024 sent, reported as 300 and 50 KB.
        UidTrafficCounters.set(uid, 500_000 + 300 * 1024, 80_000 + 50 * 1024);
        // the SDK times the connection by the wall clock: 0.6 s on Wi-Fi is reported as 1 s
        Thread.sleep(600);
        // A switch to mobile data ends the Wi-Fi interval early. The type-10 list must still be
        // exactly the two Wi-Fi lines.
        if (thenMobile) {
            connect(ConnectivityManager.TYPE_MOBILE);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the screen-off and connectivity receivers on the main looper before the upload is
        // requested.
        shadowOf(Looper.getMainLooper()).idle();
        UsrActionAgent.onUploadData(app);
        drain("UsrActionAgent");
        // Turns each type-10 event into "type seconds kilobytes" from its first three params.
        return events("10").stream()
                .map(e -> param(e, 0) + " " + param(e, 1) + " " + param(e, 2)).collect(Collectors.toList());
    }

    private void connect(int type) {
        // The active network is set before the broadcast, so a receiver that queries
        // ConnectivityManager sees the new type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCrashLoggedSinceTheLastStartIsReportedAtTheNextStart() throws Exception {
        // LOGCAT_BUFFER names the file the SDK reads as the device log. If it is unset, Paths.get
        // gets null and the test fails with a NullPointerException.
        Path buffer = Paths.get(System.getenv("LOGCAT_BUFFER"));
        // The first crash is logged an hour before this mark and must be skipped. The second is
        // half an hour after it and must be reported.
        UserAgentTracker.setLastExpTime(app, "06-15 12:00:00.000");
        List<String> log = crash("06-15 11:00:00.000", "stale order cache");
        log.addAll(crash("06-15 12:30:00.000", "no SIM in slot"));
        Files.write(buffer, log);
        try {
            AnalyticsTracker.trackLaunch(app);
            SignedIn.await(() -> types().contains("8"));
        } finally {
            // Deleted in finally so the log lines cannot reach later tests.
            Files.delete(buffer);
        }
        // Exactly one type-8 event: the older crash is filtered out rather than merged into the
        // report.
        assertEquals(1, events("8").size());
        JsonObject report = event("8");
        assertTrue(param(report, 0).contains("no SIM in slot"));
        assertFalse(param(report, 0).contains("stale order cache"));
        assertEquals("Caused by: java.lang.IllegalStateException: no SIM in slot", param(report, 1).trim());
    }

    @Test
    public void eventsAreStoredAndUploadedAndKeptWhileTheCollectorRefuses() {
        // An empty project list makes the collector refuse uploads.
        data.setProperty("projects", "");
        UsrActionAgent.onEvent(app, "query", "orders");
        UsrActionAgent.onClick(app, "submit", 2);
        UsrActionAgent.onInput(app, "phone", "138");
        UsrActionAgent.onCfgChg(app, "city", "A", "B");
        UsrActionAgent.onError(app, "boom");
        CustomActionAgent.sendCustomReport(app, "buy", Collections.singletonMap("goods", "card"));
        // sendCustomReport works on its own thread, drained so its row is stored before the upload
        // runs.
        drain("CustomActionAgent");
        UsrActionAgent.onUploadData(app);
        drain("UsrActionAgent");
        // Nothing was accepted, yet every action is still stored: at least five action rows (the
        // SDK may add its own) and the one custom report.
        assertTrue(server.events.isEmpty());
        // loadAll reads every stored row
        assertTrue(new ActionLogDatabase(app).loadAll().size() >= 5);
        assertEquals(1, new CustomerActionDb(app).loadAll().size());

        data.setProperty("projects", "xiaobai");
        // With the project known, the same stored rows are sent, and both tables end up empty.
        UsrActionAgent.onUploadData(app);
        drain("UsrActionAgent");
        assertTrue(types().containsAll(List.of("3", "4", "5", "6", "7", "9", "buy")));
        JsonObject click = event("4");
        // Params 1 and 2 are the name and count given to onClick; param 0 is not checked.
        assertEquals("submit", param(click, 1));
        assertEquals("2", param(click, 2));
        // A custom report is sent with its name as the type and the map's value as its first
        // param.
        assertEquals("card", param(event("buy"), 0));
        assertEquals(0, new ActionLogDatabase(app).loadAll().size());
        assertEquals(0, new CustomerActionDb(app).loadAll().size());
    }

    @Test
    public void bindPhoneNumber() {
        // Success reports the SDK's "SUCC" string, and the collector files the number under this
        // device's UUID.
        UsrActionAgent.onBindPhonenum(app, "13800138000", callback());
        SignedIn.await(() -> results.size() == 1);
        assertEquals("succ SUCC", results.get(0));
        assertEquals("13800138000", server.phoneBindings.get(DeviceUuid.getDeviceUuid()));
    }

    @Test
    public void bindPhoneNumberFailures() {
        UsrActionAgent.onBindPhonenum(app, "", callback());
        UsrActionAgent.onBindPhonenum(app, "12345", callback());
        SignedIn.await(() -> results.size() == 2);
        // without the manifest's meta-data (APP_KEY) nothing is sent, and the caller is told so
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        UsrActionAgent.onBindPhonenum(app, "13800138000", callback());
        // Checked with no wait, so the third Fail must have arrived before onBindPhonenum
        // returned.
        assertEquals(List.of("fail 号码为空", "fail 手机号码格式错误", "fail 其他错误"), results);
        assertTrue(server.phoneBindings.isEmpty());
    }

    @Test
    public void onlineParamsAreFetchedAndStored() {
        OnlineParamsUpdateConfiguration config = new OnlineParamsUpdateConfiguration(app);
        config.setOnlineConfigureListener((status, message, params) -> results.add(status));
        config.updateOnlineConfig();
        SignedIn.await(() -> results.size() == 1);
        // Status 00 means parameters came back; they are stored and then read by key.
        assertEquals("00", results.get(0));
        assertEquals("10000", config.getConfigParams("service_phone"));
        // asked again from the stored update time: nothing newer
        config.updateOnlineConfig();
        SignedIn.await(() -> results.size() == 2);
        assertEquals("01", results.get(1));
    }

    @Test
    public void updateCheckFindsNewerVersionAndDownloadsTheApk() throws Exception {
        Path apk = Files.createTempFile("release", ".apk");
        apk.toFile().deleteOnExit();
        Files.write(apk, new byte[4096]);
        server.setApk(apk);
        // The download is only attempted with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With BY_ITSELF the SDK shows its own dialog, whose positive button the test clicks to
        // start the download.
        new AppUpdateHelper(activity).checkReleaseVer(AppUpdateHelper.DOWNLOAD_METHOD.BY_ITSELF);
        SignedIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("发现新版本 1.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server logs each requested path, so this shows the advertised version's file was
        // fetched.
        assertEquals(List.of("/tss/download/xiaobai-1.1.apk"), server.downloads);
        // the bytes are no APK signed like this app: the SDK's own check refuses to install them
        assertEquals("程序下载出错,更新中止...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckAnsweredWithNoJsonTellsTheCaller() throws Exception {
        // Stopped first so its report port is free for the HTML server.
        server.stop();
        // e.g. a Wi-Fi login page answering in the collector's place
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", CollectorServer.REPORT_PORT), 0);
        portal.createContext("/", ex -> {
            byte[] page = "<html>login</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        try {
            new AppUpdateHelper(app).checkReleaseVer((ok, update, appver, publog, apppath, force) -> results.add("done " + ok));
            SignedIn.await(() -> results.size() == 1);
        } finally {
            portal.stop(0);
        }
        // Exactly one callback, with ok false.
        assertEquals(List.of("done false"), results);
    }

    private TaskCallBack callback() {
        return new TaskCallBack() {
            // Succ and Fail are recorded as prefixed strings, so order and text are asserted
            // together.
            public void Succ(Object ret) { results.add("succ " + ret); }
            public void Fail(String message) { results.add("fail " + message); }
        };
    }

    /** The lines a crash of the app's worker thread leaves in the device's log, as logcat -v time prints them. */
    private static List<String> crash(String time, String cause) {
        // Each line gets the logcat time prefix and the AndroidRuntime error tag, forming one
        // fatal-exception block that ends with its Caused by line.
        return Stream.of("FATAL EXCEPTION: Thread-5", "Process: com.ct.xiaobai, PID: 910",
                "java.lang.RuntimeException: " + cause, "\tat com.ct.xiaobai.MainActivity$2.run(MainActivity.java:80)",
                "Caused by: java.lang.IllegalStateException: " + cause)
                .map(line -> time + " E/AndroidRuntime( 910): " + line).collect(Collectors.toList());
    }

    private List<String> types() {
        return server.events.stream().map(e -> e.get("type").getAsString()).collect(Collectors.toList());
    }

    private List<JsonObject> events(String type) {
        return server.events.stream().filter(e -> e.get("type").getAsString().equals(type)).collect(Collectors.toList());
    }

    private JsonObject event(String type) {
        return events(type).get(0);
    }

    private static String param(JsonObject event, int index) {
        // A missing index throws and fails the calling test.
        return event.getAsJsonArray("params").get(index).getAsJsonObject().get("value").getAsString();
    }

    /** Waits until the SDK's background thread of that name has run everything posted to it. */
    private static void drain(String threadName) {
        // getAllStackTraces lists the live threads. A match is cast to HandlerThread, and idle
        // runs only what is queued at that moment; with no such thread nothing happens.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName) && t.isAlive()) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
    }
}
