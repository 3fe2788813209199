/*
 * Hosts a WebView page and bridges it to native screens, image encoding and the capture SDK.
 * initPage binds the views, configures the WebView with the CtclientJS bridge, then loads the URL
 * or HTML given in the arguments. Page script calls the bridge to open
 * IdentityVerificationActivity or to start front, back or live capture, and results return to the
 * page through javascript: URLs calling uploadPic, uploadPic1, uploadPic2 or uploadPic3. The
 * orderId stored by a bridge call is later used as the key when signing the URLs built in
 * loadOrderConfirmUrl and loadUploadIdentityUrl.
 */
package com.ct.xb.webpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ct.xiaobai.R;
import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.common.tools.BitmapUtil;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.mode.FaceVerityModel;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.StringUtils;
import com.ct.xb.goods.xiaobai.activity.IdentityVerificationActivity;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.web.WebInterface;
import com.ct.xb.web.WebInterfaceCallback;
import com.ct.xb.widget.MyTitleBarView;
import com.ct.xb.widget.ProgressView;

import java.io.File;
import java.io.IOException;

public class WebViewFragment extends ViewDecorator implements com.gzt.faceid5sdk.a.a_2 {
    private MyTitleBarView titleBar;
    private WebView webView;
    private ProgressView progressView;
    /**
     * Filled only by toBlueToothPage2 from the first part of its split content.
     */
    private String iccid = "";
    private String orderId = "";
    /**
     * Records which card side the latest start*Capture call asked for; the three-argument callback
     * a reads it to pick uploadPic1 or uploadPic2. It starts at the same value startFrontCapture
     * sets.
     */
    private String side = "正面";
    private com.gzt.faceid5sdk.a_2 faceIdSdk;
    /**
     * Holds "0" after the byte callbacks and "1" after a non-"2000" error, and becomes the status
     * of the JSON result.
     */
    private String status = "";
    /**
     * Constructor context, used for the SDK calls and for toasts in uploadPicture; the other
     * methods take the Activity from webView.getContext() instead.
     */
    private Context context;

    public WebViewFragment(Context context) {
        this.context = context;
    }

    /**
     * The order matters: decorateView assigns webView and titleBar, which initWebView and
     * readArguments dereference, and readArguments starts loading only after the clients and
     * bridge are installed.
     */
    public void initPage(View contentView, Bundle args) {
        // 初始化页面
        decorateView(contentView);
        // 初始化webview
        initWebView();
        // 读取传递的参数
        readArguments(args);
    }

    /**
     * Missing keys keep their defaults, so a null Bundle loads the empty URL with type 0 and
     * leaves the title bar untouched.
     */
    private void readArguments(Bundle args) {
        String url = "";
        String title = "";
        String data = "";
        int type = 0;
        if (args != null) {
            if (args.containsKey("url")) {
                url = args.getString("url");
            }
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
            if (args.containsKey("data")) {
                data = args.getString("data");
            }
            if (args.containsKey("type")) {
                type = args.getInt("type");
            }

        }

        Logger.info("url  " + url);
        loadContent(url, data, type);
        // The argument title is set just after the asynchronous load starts, so the page title
        // from onReceivedTitle only fills the bar when no title was passed.
        if (!StringUtils.isEmpty(title)) {
            titleBar.setTvContentValue(title);
        }
    }

    /**
     * Type 2 renders data as HTML with a null base URL and ignores url; every other type loads
     * url.
     */
    private void loadContent(String url, String data, int type) {
        if (type == 2) {
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected View decorateView(View view) {
        Context context = view.getContext();
        titleBar = (MyTitleBarView) view.findViewById(R.id.web_title);
        webView = (WebView) view.findViewById(R.id.web_webview);
        titleBar.setListener(createTitleBarListener());// 设置标题栏监听
        progressView = (ProgressView) view.findViewById(R.id.web_webview_pr);
        progressView.setProgressDrawable(context.getResources().getDrawable(R.drawable.webview_progressbar));
        return view;
    }

    /**
     * 初始化设置webview
     */
    private void initWebView() {
        // Assumes the WebView was inflated with a FragmentActivity context; otherwise this cast
        // throws.
        final FragmentActivity activity = (FragmentActivity) webView.getContext();
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network and the HTTP cache is never used.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollbarFadingEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebChromeHandler());
        webView.addJavascriptInterface(new WebInterface(activity, new WebInterfaceCallback() { // activity是拿到webview的activity，不同的回调方法对应不同的处理流程
            @Override
            public void onTitleReceived(String title) {
                Logger.info("title", title);
                titleBar.setTvContentValue(title);
            }

            @Override
            public void closePage() {
                activity.finish();
            }

            @Override
            public void toBlueToothPage(String content) {
                Logger.info("toBlueToothPage" + "  orderid" + content);
                // Content must hold exactly one separator with text on both sides: "A<sep>B" gives
                // orderId "A" and url "B", while "A<sep>" yields one element because split drops
                // the trailing empty string, so the toast shows instead.
                String[] strings = content.split("天翼小白分割");
                if (strings != null && strings.length == 2) {
                    // Stored in the field, not just the Intent, because the signing methods later
                    // read orderId as their key.
                    orderId = strings[0];
                    String url = strings[1];
                    Intent intent = new Intent(activity, IdentityVerificationActivity.class);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("urldata", url);
                    // The hosting activity is finished right after launching, so the verification
                    // screen replaces this page.
                    ActivityLauncher.startActivityForResult(activity, intent, 11000);
                    activity.finish();
                } else {
                    ToastUtil.showToast(activity, "参数不正确" + content);
                }
            }

            @Override
            public void toBlueToothPage2(String content) {
                Logger.info("toBlueToothPage2" + "  iccid" + content);
                String[] strings = content.split("天翼小白分割");
                if (strings != null && strings.length == 2) {
                    // Same split rule as toBlueToothPage, but the first part goes into iccid and
                    // the Intent carries "iccid" instead of "orderId".
                    iccid = strings[0];
                    String url = strings[1];
                    Intent intent = new Intent(activity, IdentityVerificationActivity.class);
                    intent.putExtra("iccid", iccid);
                    intent.putExtra("urldata", url);
                    ActivityLauncher.startActivityForResult(activity, intent, 11000);
                    activity.finish();
                } else {
                    ToastUtil.showToast(activity, "参数不正确" + content);
                }
            }

            @Override
            public void startLiveness(String content) {
                startDetection();
            }

            @JavascriptInterface
            @Override
            public void getPic1(String language) {
                Logger.debug("getpic1", ":" + language);
                // getPic1 and getPic2 ignore their argument except for logging; they only choose
                // which side is captured.
                startFrontCapture();
            }

            @JavascriptInterface
            @Override
            public void getPic2(String language) {
                Logger.debug("getpic2", ":" + language);
                startBackCapture();
            }
        }), "CtclientJS"); // 前端调这个曝露的这个js
    }

    private MyTitleBarView.TitleBarListener createTitleBarListener() {
        return new MyTitleBarView.TitleBarListener() {
            @Override
            public void onLeftClick() {
                goBack();
            }

            @Override
            public void onRightClick() {

            }
        };
    }

    /**
     * Reads name, address, idno and urldata from the result Bundle; any exception is printed and
     * nothing is loaded.
     */
    public void loadOrderConfirmUrl(Bundle data) {
        try {
            String userName = data.getString("name");
            String address = data.getString("address");
            String IDNumber = data.getString("idno");
            String urldata = data.getString("urldata");
            // The signed string keeps this fixed field order with orderId as key; if no bridge
            // call has set orderId it ends with an empty "key=".
            String origin = "userName=" + userName + "&IDNumber=" + IDNumber + "&IDAddress=" + address + "&key=" + orderId;
            String sign = SignUtils.sign(origin, "YOUR_SIGN_KEY");
            // The signature is appended directly after urldata, so urldata has to end where the
            // signature text should begin.
            String loadUrl = AppConfig.WebUrls.BASE_URL + urldata + sign;
            Logger.debug("loadOrderComfirmUrl:" + loadUrl);
            webView.loadUrl(loadUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadUploadIdentityUrl() {
        try {
            // Only the orderId is signed here; the result is appended to UPLOAD_PIC_URL.
            String origin = "key=" + orderId;
            String sign = SignUtils.sign(origin, "YOUR_SIGN_KEY");
            String loadUrl = AppConfig.WebUrls.UPLOAD_PIC_URL + sign;
            Logger.info("loadUploadIdentityUrl:" + loadUrl);
            webView.loadUrl(loadUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadPicture(final String imgpath) {
        final String pic = encodeImageToBase64(context, imgpath);
        // The encoded image goes into a single-quoted JavaScript string; when encoding fails it is
        // the empty string, so the page still gets a call.
        webView.loadUrl("javascript:uploadPic " + "('" + pic + "')");
    }

    /**
     * 视同浏览器退出功能，由第一个页面负责导航退出
     * 
     * @return true 上一个页面 false 退出当前页面
     */
    public boolean goBack() {
        final FragmentActivity activity = (FragmentActivity) webView.getContext();
        // Walks the WebView history first and only closes the activity when no earlier page
        // exists, so the title-bar back button behaves like a browser.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            activity.finish();
            return false;
        }
    }

    /**
     * 上传相机图片到webview
     */
    public void uploadCameraPicture(Uri imageUri) {
        // 压缩图片转成字符串
        final String pic = encodeImageToBase64(webView.getContext(), null);
        // Encoding is given a null path, so it reads the temporary pickImg.jpg file, the same file
        // loadCameraPicture builds its Uri from.
        Logger.info("pic:" + pic);
        // 上传图片
        webView.loadUrl("javascript:uploadPic " + "('" + pic + "')");

    }

    /**
     * 图片转BASE64
     */
    private String encodeImageToBase64(Context context, String imgPath) {
        // A null path falls back to pickImg.jpg in the temporary image directory, creating that
        // directory if needed.
        if (imgPath == null) {
            try {
                File tempDir = new File(AppConfig.TEMP_IMAGE_DIR);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File file = new File(tempDir, "pickImg.jpg");
                imgPath = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty path shows the not-supported toast and returns "".
        if (!TextUtils.isEmpty(imgPath)) {
            // BitmapUtil decodes with 800 by 800 as its size arguments; a null result means the
            // file is missing or unreadable.
            final Bitmap b = BitmapUtil.decodeSampledBitmap(imgPath, 800, 800);
            Bitmap newBitmap = null;
            // 读取图片方向
            final int rotation = readExifRotation(imgPath);
            // 旋转
            if (b == null) {
                // 图片不存在或无法解码: newBitmap stays null, so the not-exist toast shows
            } else if (rotation != 0) {
                // Rotating by the EXIF angle makes the pixels upright; with 90 or 270 the sides
                // swap, so a 600x800 bitmap becomes 800x600.
                final Matrix m = new Matrix();
                m.postRotate(rotation);
                newBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            } else {
                newBitmap = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
            }
            // Only the decoded source is recycled after encoding; the encoded string is what is
            // returned.
            if (newBitmap != null) {
                final String encode = BitmapUtil.encodeBitmap(newBitmap);
                if (!b.isRecycled()) {
                    b.recycle();
                }
                return encode;
            } else {
                ToastUtil.showToast(context, R.string.web_photo_notexist);
            }
        } else {
            ToastUtil.showToast(context, R.string.web_photo_notsupport);
        }
        return "";

    }

    /**
     * 获取图片旋转方向
     */
    public static int readExifRotation(String imagePath) {
        // Defaults to 0, so a missing tag, a flip or transpose value, or an unreadable file all
        // mean no rotation.
        int rotation = 0;
        try {
            final ExifInterface exifInterface = new ExifInterface(imagePath);
            final int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // For example ORIENTATION_ROTATE_270 maps to 270 degrees, which encodeImageToBase64
            // applies with postRotate.
            switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            default:
                break;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * 读取相机拍摄的临时图片并上传到webview
     */
    public void loadCameraPicture() {
        final FragmentActivity activity = (FragmentActivity) webView.getContext();
        // Must match the fallback path in encodeImageToBase64, since that method reads this file
        // on its own.
        String path = AppConfig.TEMP_IMAGE_DIR + File.separator + "pickImg.jpg";
        File file = new File(path);
        try {
            Uri uri = Uri.fromFile(file);
            Logger.info("POP_ADD_PICTURE_FROM_CAMERA:" + uri);
            if (uri != null) {
                uploadCameraPicture(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the title bar and progress bar in step with the page.
     */
    private class WebChromeHandler extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Only fills an empty title bar, so a title from the arguments or from onTitleReceived
            // is not overwritten.
            if (TextUtils.isEmpty(titleBar.getTvContentValue())) {
                titleBar.setTvContentValue(title);
            }
            Logger.info(title + "----pagefinish");

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * 加载进度 改变时回调
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            updateProgress(newProgress);
        }

        /**
         * 加载进度条
         */
        private void updateProgress(int percent) {
            progressView.setProgress(percent);
            // 100 hides the bar and 0 shows it again; values in between change only the progress
            // and leave visibility as it is.
            if (percent == 100) {
                progressView.setVisibility(View.GONE);
            } else if (percent == 0) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

    }

    private class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.info(view.getTitle() + "----pagefinish");

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 拦截系统级的Intent,以微信、支付宝客户端跳转
            Uri uri = Uri.parse(url);
            // These two schemes are handed to the system as ACTION_VIEW intents; true is returned
            // even when no app can take the intent and startActivity throws, so the WebView never
            // tries to load them itself.
            if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    Activity activity = (Activity) view.getContext();
                    activity.startActivity(intent);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Any other URL falls back to the default handling, so the WebView loads it.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any certificate error cancels the load; there is no fallback to proceed.
            handler.cancel();
        }

    }

    /**
     * Encodes with NO_WRAP so the Base64 has no line breaks inside the single-quoted JavaScript
     * string, then routes by side; a side other than the two markers pushes nothing.
     */
    @Override
    public void a(final byte[] bytes, final com.oliveapp.libimagecapture.a.a_2 callback) {
        this.status = "0";
        String pic = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String result = buildResultJson(this.status, pic);
        if ("反面".equals(side)) {
            uploadBackCard(result);
        } else if ("正面".equals(side)) {
            uploadFrontCard(result);
        }
    }

    @Override
    public void a(final byte[] bytes) {
        // Builds the result with DEFAULT encoding, which can add line breaks, and only logs it
        // through buildResultJson without passing it to the page.
        this.status = "0";
        String pic = Base64.encodeToString(bytes, Base64.DEFAULT);
        buildResultJson(this.status, pic);
    }

    @Override
    public void b(final byte[] bytes) {
        this.status = "0";
        String pic = Base64.encodeToString(bytes, Base64.NO_WRAP);
        // Pushes the result to uploadPic3, the same function the error path uses.
        uploadFaceResult(buildResultJson(this.status, pic));
    }

    @Override
    public void a(final String errorMessage, final String errorCode) {
        // Error code "2000" is only logged; every other code sends status "1" with empty data to
        // uploadPic3.
        if ("2000".equals(errorCode)) {
            Logger.debug("errorMessage", ":" + errorMessage);
        } else {
            this.status = "1";
            uploadFaceResult(buildResultJson(this.status, ""));
            Logger.debug("errorMessage", ":" + errorMessage);
        }
    }

    /**
     * The returned text is whatever FaceVerityModel.toString produces for the status and data; it
     * is logged before being returned.
     */
    public String buildResultJson(String code, String data) {
        FaceVerityModel model = new FaceVerityModel();
        model.setStatus(code);
        model.setData(data);
        String json = model.toString();
        Logger.debug("4:" + json);
        return json;
    }

    public void uploadFrontCard(String json) {
        Log.i("upLoadCardByte1", ":" + json);
        // The JSON goes inside single quotes, so it must hold no single quote or line break or the
        // script will not parse; the same holds for uploadBackCard and uploadFaceResult.
        webView.loadUrl("javascript:uploadPic1 " + "('" + json + "')");
    }

    public void uploadBackCard(String json) {
        Log.i("upLoadCardByte2", ":" + json);
        webView.loadUrl("javascript:uploadPic2 " + "('" + json + "')");
    }

    public void uploadFaceResult(String json) {
        webView.loadUrl("javascript:uploadPic3 " + "('" + json + "')");
    }

    public void startFrontCapture() {
        // Each capture start replaces faceIdSdk with what a_2.a returns for the stored context and
        // this object.
        this.faceIdSdk = com.gzt.faceid5sdk.a_2.a(context, this);
        faceIdSdk.a(context, 0); // 0是正面，1是反面
        // Side is assigned after the SDK call, so the callback reads the side of the most recent
        // start whenever it runs after this statement.
        this.side = "正面";
    }

    public void startBackCapture() {
        this.faceIdSdk = com.gzt.faceid5sdk.a_2.a(context, this);
        faceIdSdk.a(context, 1);
        this.side = "反面";
    }

    public void startDetection() {
        this.faceIdSdk = com.gzt.faceid5sdk.a_2.a(context, this);
        // Liveness uses the single-argument call and leaves side unchanged; its results reach the
        // page through b or the error callback.
        faceIdSdk.a(context);
    }
}
