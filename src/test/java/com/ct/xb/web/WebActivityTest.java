/*
 * Drives WebActivity under Robolectric through its intent extras, its WebChromeClient, its
 * title-bar back button and the CtclientJS bridge object. The tests then check the title bar, the
 * progress bar, what the WebView was told to load and which activity starts next. Each test opens
 * a fresh activity with open(), so no page state carries over between tests. The WebViewFragment
 * tests build their own fragment over the activity's content view and call its loaders directly.
 * Answers the app pushes back run as javascript: URLs posted to the main looper, so those tests
 * idle the looper before reading the last loaded URL.
 */
package com.ct.xb.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ct.xb.goods.xiaobai.activity.IdentityVerificationActivity;
import com.ct.xb.webpage.WebViewFragment;
import com.ct.xb.widget.MyTitleBarView;
import com.ct.xiaobai.R;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app web page. Robolectric's WebView runs no JavaScript and fetches nothing: the tests check
 * what the WebView was asked to load and call the CtclientJS object as a page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The tests only compare this with what the WebView was told to load, and extend it with
     * &step=2 to make a second history entry.
     */
    private static final String URL = "http://127.0.0.1:8090/cpt/web/numberCard?clientType=2&sign=0f";

    /**
     * setup() takes the activity through create, start, resume and visible, so views, clients and
     * the JS interface exist before a test touches them; the extras are copied onto an explicit
     * intent for WebActivity.
     */
    private static WebActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtras(extras);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView webView(WebActivity page) {
        return page.findViewById(R.id.web_webview);
    }

    private static String title(WebActivity page) {
        return ((MyTitleBarView) page.findViewById(R.id.web_title)).getTvContentValue();
    }

    private static WebInterface bridge(WebActivity page) {
        // Returns the object the activity registered under the name CtclientJS; the cast fails the
        // test if an object of another type was registered.
        return (WebInterface) shadowOf(webView(page)).getJavascriptInterface("CtclientJS");
    }

    @Test
    public void urlPageShowsItsTitleAndProgressAndBackGoesBackThenCloses() {
        WebActivity page = open(new Intent().putExtra("url", URL));
        WebView web = webView(page);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // A url page starts with an empty title until the page reports one.
        assertEquals("", title(page));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = page.findViewById(R.id.web_webview_pr);
        // Progress 0 shows the bar, 60 is copied into it as its value, and 100 hides it with GONE.
        chrome.onProgressChanged(web, 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(web, 60);
        assertEquals(60, progress.getProgress());
        chrome.onReceivedTitle(web, "号卡办理");
        assertEquals("号卡办理", title(page));
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // With two history entries canGoBack is true, so the title-bar back calls goBack once and
        // the activity stays open; after that step the hardware BACK finishes it.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory(URL + "&step=2");
        page.findViewById(R.id.titlebar_back_tv).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void dataPageShowsTheNoticeUnderItsOwnTitle() {
        WebActivity page = open(new Intent().putExtra("data", "<p>第22号公告内容。</p>")
                .putExtra("title", "公告22：营业通知").putExtra("type", 2));
        WebView web = webView(page);
        // The data extra goes through loadDataWithBaseURL as text/html instead of loadUrl.
        assertEquals("<p>第22号公告内容。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
        // With type 2 the title comes from the extras, and the title the page reports is not
        // shown.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "about:blank");
        assertEquals("公告22：营业通知", title(page));
    }

    @Test
    public void pageScriptSetsTheTitleOpensIdentityVerificationAndCloses() {
        WebActivity page = open(new Intent().putExtra("url", URL));
        WebInterface js = bridge(page);
        // The page script can overwrite the title bar through the bridge, as the chrome client
        // does.
        js.onTitleReceived("订单确认");
        assertEquals("订单确认", title(page));
        // Without the separator string the argument can't be split, so the only result is a toast
        // quoting the argument, and the page stays open.
        js.toBlueToothPage("XB20240001");
        assertEquals("参数不正确XB20240001", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // With the separator, the text before it becomes orderId and the text after it becomes
        // urldata for IdentityVerificationActivity, and the web page finishes.
        js.toBlueToothPage("XB20240001天翼小白分割order/confirm?");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(IdentityVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("XB20240001", next.getStringExtra("orderId"));
        assertEquals("order/confirm?", next.getStringExtra("urldata"));
        assertTrue(page.isFinishing());

        page = open(new Intent().putExtra("url", URL));
        // toBlueToothPage2 splits the argument the same way but passes the first part as iccid.
        bridge(page).toBlueToothPage2("89860312345678901234天翼小白分割order/confirm?");
        next = shadowOf(page).getNextStartedActivity();
        assertEquals("89860312345678901234", next.getStringExtra("iccid"));
        assertEquals("order/confirm?", next.getStringExtra("urldata"));

        page = open(new Intent().putExtra("url", URL));
        bridge(page).closePage();
        assertTrue(page.isFinishing());
    }

    /** A WebViewFragment on the page's views, as WebActivity makes one. */
    private static WebViewFragment fragment(WebActivity page) {
        // Binding to the activity's content view makes the fragment's loads land on the same
        // WebView that webView() finds.
        WebViewFragment fragment = new WebViewFragment(page);
        fragment.initPage(page.findViewById(android.R.id.content), null);
        return fragment;
    }

    @Test
    public void theOrderConfirmationPageIsLoadedSignedWithTheCardsAddress() {
        WebActivity page = open(new Intent().putExtra("url", URL));
        Bundle card = new Bundle();
        card.putString("name", "张三");
        card.putString("address", "北京市东城区");
        card.putString("idno", "110101199001011234");
        card.putString("urldata", "cpt/web/orderConfirm?");
        // The bundle's name, ID number and address become query parameters appended to BASE_URL
        // plus urldata, followed by key and sign.
        fragment(page).loadOrderConfirmUrl(card);
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        String query = "userName=张三&IDNumber=110101199001011234&IDAddress=北京市东城区&key=&sign=";
        assertTrue(url, url.startsWith(AppConfig.WebUrls.BASE_URL + "cpt/web/orderConfirm?" + query));
        // Only the form of the sign is checked: the 6 skips the text "&sign=", and the rest must
        // be exactly 32 lowercase hex digits.
        assertTrue(url, url.substring(url.indexOf("&sign=") + 6).matches("[0-9a-f]{32}"));
    }

    @Test
    public void anUndecodableCameraPictureShowsItsToast() throws Exception {
        WebActivity page = open(new Intent().putExtra("url", URL));
        // As on a device, a file without image data decodes to no Bitmap; the camera left it empty.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // loadCameraPicture reads pickImg.jpg from TEMP_IMAGE_DIR; creating it empty makes the
        // file exist while holding nothing to decode.
        File dir = new File(AppConfig.TEMP_IMAGE_DIR);
        dir.mkdirs();
        new File(dir, "pickImg.jpg").createNewFile();
        fragment(page).loadCameraPicture();
        // The result is posted to the main looper, so the looper is idled before the WebView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // An undecodable picture still calls the page's uploadPic, with an empty argument, and a
        // toast is shown as well.
        assertEquals("javascript:uploadPic ('')", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
    }

    /** The face-ID SDK's answer pushed into the page: javascript:fn('{"status":"0","data":"<JPEG base64>"}'). */
    private static void assertPushed(WebActivity page, String function) {
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        // For uploadPic1 the prefix is 11 + 10 + 3 = 24 characters; cutting those and the trailing
        // two characters "')" leaves only the JSON text.
        String prefix = "javascript:" + function + " ('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        JsonObject result = JsonParser.parseString(url.substring(prefix.length(), url.length() - 2)).getAsJsonObject();
        assertEquals("0", result.get("status").getAsString());
        // The script literal's \n would reach the page's JSON as a raw line break, which no JSON string
        // may hold: the Base64 text must have none.
        byte[] jpeg = Base64.getDecoder().decode(result.get("data").getAsString());
        // JPEG data always begins with the bytes FF D8, so this proves the text decodes to a JPEG
        // and not merely to valid Base64.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void idCaptureAndLivenessResultsArePushedIntoThePage() {
        WebActivity page = open(new Intent().putExtra("url", URL));
        WebInterface js = bridge(page);
        // getPic1, getPic2 and startLiveness answer through uploadPic1, uploadPic2 and uploadPic3;
        // each answer is checked before the next call, because only the last loaded URL is kept.
        js.getPic1("zh");
        assertPushed(page, "uploadPic1");
        js.getPic2("zh");
        assertPushed(page, "uploadPic2");
        js.startLiveness("");
        assertPushed(page, "uploadPic3");
    }
}
