/*
 * Runs the home screen against a local BackendServer, logged in through SignedIn. It checks the
 * user's data, each entry point, logging out, and the update flow through RiskDialog and
 * DownloadService. setUp starts the server with RELEASE_APK as its update file and gives the
 * installed package the release certificate, so a downloaded file can match the app's package and
 * signature. Each test picks its case through versionCode, the file served or the download URL.
 * Server answers and the download arrive on other threads, so steps poll with await, and tearDown
 * stops whichever server is current.
 */
package com.ct.xiaobai;

import static com.ct.xiaobai.SignedIn.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ct.xb.common.util.UserSession;
import com.ct.xb.goods.xiaobai.activity.XiaoBaiActivity;
import com.ct.xb.personalcenter.LoginActivity;
import com.ct.xb.personalcenter.UserInfoActivity;
import com.ct.xb.update.DownloadService;
import com.ct.xb.web.WebActivity;
import com.ct.xb.widget.RiskDialog;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.devices.ShadowApkSignatures;

/** The home screen after logging in, and the app update it offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkSignatures.class)
public class MainActivityTest {
    /** The build's package of com.ct.xiaobai signed with the build's stand-in release key. */
    private static final Path RELEASE_APK = Paths.get("target/xiaobai-release.apk");
    /**
     * Replaced by the unsigned-package test; tearDown stops whichever instance is held at that
     * point.
     */
    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.backend(RELEASE_APK);
        // The server's root URL, on which the home screen's banner, grid and update links are
        // built.
        base = server.baseUrl();
        // As on a device, the installed app carries its release signature.
        try (InputStream cert = Files.newInputStream(Paths.get("target/standin-release.cer"))) {
            // The certificate's encoded bytes become the only signature the package manager
            // reports for this app, and the update tests check downloaded files against it.
            Signature release = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(cert).getEncoded());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                    .signatures = new Signature[] {release};
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the home screen and waits for the banner, the notices and the grid from the server. */
    private static MainActivity home(Intent intent) {
        // setup() only sends the requests; the grid, notices and banner fill in when the server
        // answers, so await polls until all three have content.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView grid = home.findViewById(R.id.gridview);
        ListView notices = home.findViewById(R.id.lvNotice);
        android.view.ViewGroup banner = home.findViewById(R.id.lunbo);
        await(() -> grid.getCount() > 0 && notices.getCount() > 0 && banner.getChildCount() > 0);
        return home;
    }

    private static String text(Object view) {
        // Trimmed, so whitespace around a view's text doesn't affect the comparisons.
        return ((TextView) view).getText().toString().trim();
    }

    private static Bundle next(MainActivity home, Class<?> screen) {
        // Takes the next started intent off the queue, so repeated calls check activities in start
        // order; if nothing started, the null intent fails the test here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    @Test
    public void homeShowsTheUsersDataOpensEachPartAndLogsOut() {
        // SignedIn.login returns the intent the login screen started, which must lead to
        // MainActivity.
        Intent intent = SignedIn.login();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity home = home(intent);
        assertEquals("张晓白", text(home.findViewById(R.id.tvUserName)));
        assertEquals("13800138000", text(home.findViewById(R.id.tvUserPhone)));

        // A banner tap opens WebActivity with the item's link, its title and type 1.
        home.findViewById(R.id.lunbo).performClick();
        Bundle web = next(home, WebActivity.class);
        assertEquals(base + "/cpt/web/goods?id=1", web.getString("url"));
        assertEquals("畅享套餐 39元", web.getString("title"));
        assertEquals(1, web.getInt("type"));

        ListView notices = home.findViewById(R.id.lvNotice);
        assertEquals(2, notices.getCount());
        // Position 1 is the second notice; its title and content show in a dialog, not in a new
        // screen.
        shadowOf(notices).performItemClick(1);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("公告21：营业通知", text(notice.findViewById(R.id.notice_title_tv)));
        assertEquals("第21号公告内容。", text(notice.findViewById(R.id.notice_content_tv)));

        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(3, grid.getCount());
        // The first grid item opens XiaoBaiActivity with a gotourl; the second opens WebActivity
        // with a numberCard URL built from the user's province, city, shop and manager codes and
        // versionNb, then signed.
        shadowOf(grid).performItemClick(0);
        assertEquals(base + "/cpt/web/blankCard?", next(home, XiaoBaiActivity.class).getString("gotourl"));
        shadowOf(grid).performItemClick(1);
        String query = "clientType=2&provinceCode=110000&privincename=北京市&citycode=110100&cityname=北京市"
                + "&shopid=189.BAI.13800138000&manaId=BJ0001&versionNb=1.0&sign=";
        String url = next(home, WebActivity.class).getString("url");
        assertTrue(url, url.startsWith(base + "/cpt/web/numberCard?" + query));
        // The 6 skips "&sign="; the rest must be exactly 32 lowercase hex digits.
        assertTrue(url, url.substring(url.indexOf("&sign=") + 6).matches("[0-9a-f]{32}"));

        home.findViewById(R.id.main_identitycard_verify_btn).performClick();
        PopupWindow readers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(readers.isShowing());
        assertEquals(7, ((ListView) readers.getContentView().findViewById(R.id.deviceselect_list)).getCount());
        // Dismissed so the popup stays out of the steps that follow.
        readers.dismiss();

        home.findViewById(R.id.ivUserIcon).performClick();
        next(home, UserInfoActivity.class);

        // Logging out opens LoginActivity, finishes home, and clears the session's logged-in flag
        // and its token.
        home.findViewById(R.id.tvOut).performClick();
        next(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        assertNull(UserSession.getToken());
    }

    @Test
    public void aCityTheListLacksShowsItsToastInsteadOfAPage() {
        Intent intent = SignedIn.login();
        // The stored user info swaps city code 110100 for 999999 before home() opens the screen,
        // so grid item 1 finds no city and shows its toast instead of starting a page.
        UserSession.setUserInfo(new Gson().toJson(UserSession.getUserInfo()).replace("110100", "999999"));
        MainActivity home = home(intent);
        shadowOf((GridView) home.findViewById(R.id.gridview)).performItemClick(1);
        assertEquals("未找到您所在城市的信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        MainActivity home = home(SignedIn.login());
        // The update check answers on its own schedule; once the server reports a newer version,
        // the latest dialog is a RiskDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof RiskDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本 1.1：修复已知问题", text(dialog.findViewById(R.id.risk_content_tv)));
        assertEquals("取消", text(dialog.findViewById(R.id.risk_left_btn)));
        Intent download = tapUpdate(dialog);
        // After 更新 has started the download, 取消 still only closes the dialog.
        button(dialog, "取消").performClick();
        assertFalse(dialog.isShowing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The service as the system runs it: onHandleIntent on the IntentService's own thread. The file
        // has the installed app's package and signature, so it goes to the installer; the progress
        // notification is then taken away.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The installer intent is started from the service's worker thread, so await polls for it.
        await(() -> app.peekNextStartedActivity() != null);
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer holds exactly the bytes the server served.
        assertArrayEquals(Files.readAllBytes(RELEASE_APK), Files.readAllBytes(Paths.get(install.getData().getPath())));
        await(() -> notifications(home).getActiveNotifications().length == 0);
    }

    @Test
    public void aForcedUpdatesButtonDownloadsAndBackClosesTheApp() {
        // With versionCode 0 the dialog takes its forced form: after 更新, BACK on the dialog
        // finishes the home screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        MainActivity home = home(SignedIn.login());
        await(() -> ShadowDialog.getLatestDialog() instanceof RiskDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapUpdate(dialog);
        dialog.onBackPressed();
        // The finish comes through the dialog's BACK handling, not at once, so it is awaited.
        await(home::isFinishing);
    }

    /** Taps the dialog's button labelled 更新: the download service starts with the update's URL. */
    private static Intent tapUpdate(Dialog dialog) {
        // Tapping 更新 shows the download toast and starts DownloadService with AppConfig.updateUrl;
        // the intent is returned so a test can run the service itself.
        button(dialog, "更新").performClick();
        assertEquals("正在下载最新版本安装包，详情查看通知栏", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(AppConfig.updateUrl, download.getStringExtra("url"));
        return download;
    }

    private static android.view.View button(Dialog dialog, String label) {
        // Searches only the dialog's two buttons by their text, so a label is found on either
        // side; no match throws AssertionError.
        for (int id : new int[] {R.id.risk_left_btn, R.id.risk_right_btn}) {
            if (label.equals(text(dialog.findViewById(id)))) {
                return dialog.findViewById(id);
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void aPackageWithoutTheAppsSignatureIsNotInstalled() throws Exception {
        // The first server is stopped before a new one serves the unsigned package, so the update
        // URL now yields a file with no matching signature.
        server.stop();
        server = SignedIn.backend(Paths.get("target/resources.ap_")); // the same package, unsigned
        MainActivity home = home(SignedIn.login());
        Robolectric.buildService(DownloadService.class, new Intent(home, DownloadService.class)
                .putExtra("url", AppConfig.updateUrl)).create().startCommand(0, 1);
        // The whole file is fetched with its progress notification, then the code's own failure
        // message shows and the progress notification is taken away.
        await(() -> "下载功能损坏,请您到应用市场进行升级!".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no notification is left, and nothing was sent to the installer.
        assertEquals(0, notifications(home).getActiveNotifications().length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDownloadTheNetworkFailsEndsOfflineMode() {
        MainActivity home = home(SignedIn.login());
        // Nothing is expected to listen on local port 1, so the download fails at the connection.
        Robolectric.buildService(DownloadService.class, new Intent(home, DownloadService.class)
                .putExtra("url", "http://127.0.0.1:1/xiaobai.apk")).create().startCommand(0, 1);
        await(() -> "下载功能损坏,请您到应用市场进行升级!".equals(ShadowToast.getTextOfLatestToast()));
        // A network failure ends with offlineMode false, the same toast as a bad package.
        assertFalse(AppConfig.offlineMode);
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void noNewerVersionShowsNothing() {
        // With versionCode 2 the server's version is not newer, so no RiskDialog should appear.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        home(SignedIn.login());
        // The log line under the tag xiaobai marks that the check has finished, so the dialog scan
        // after it can't run too early.
        await(() -> ShadowLog.getLogsForTag("xiaobai").stream().anyMatch(log -> "无新版本".equals(log.msg)));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof RiskDialog);
        }
    }
}
