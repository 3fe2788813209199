/*
 * Exposes seven methods to page script. Each one captures its argument in a final parameter and
 * posts the matching callback call to the activity's UI thread, then returns to the script at once
 * with no result. The activity and callback are fixed at construction and shared by every call.
 */
package com.ct.xb.web;

import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

/**
 * The JS bridge: each method the page calls is handed to the callback on the UI thread (the page
 * calls in on a WebView thread).
 */
public class WebInterface {
    /**
     * Used only to reach runOnUiThread.
     */
    private final FragmentActivity activity;
    private final WebInterfaceCallback callback;

    public WebInterface(FragmentActivity activity, WebInterfaceCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * On API 17 and above, page script can see only methods that carry this annotation.
     */
    @JavascriptInterface
    public void onTitleReceived(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTitleReceived(title);
            }
        });
    }

    @JavascriptInterface
    public void closePage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.closePage();
            }
        });
    }

    /**
     * toBlueToothPage and toBlueToothPage2 carry the same string through unchanged; which one the
     * page calls decides which callback runs.
     */
    @JavascriptInterface
    public void toBlueToothPage(final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.toBlueToothPage(content);
            }
        });
    }

    @JavascriptInterface
    public void toBlueToothPage2(final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.toBlueToothPage2(content);
            }
        });
    }

    @JavascriptInterface
    public void startLiveness(final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.startLiveness(content);
            }
        });
    }

    /**
     * getPic1 and getPic2 pass their argument on as language; the bridge never looks at it.
     */
    @JavascriptInterface
    public void getPic1(final String language) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.getPic1(language);
            }
        });
    }

    @JavascriptInterface
    public void getPic2(final String language) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.getPic2(language);
            }
        });
    }
}
