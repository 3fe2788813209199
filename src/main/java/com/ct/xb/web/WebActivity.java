/*
 * Hosts the page through a WebViewFragment built directly rather than through a fragment manager,
 * and hands it the activity's root content view and all intent extras. The back key is passed
 * straight to the fragment's goBack, which decides what happens next.
 */
package com.ct.xb.web;

import android.view.KeyEvent;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.webpage.WebViewFragment;
import com.ct.xiaobai.R;

/**
 * The in-app browser: WebViewFragment shows the page given by the extras url / data / title /
 * type; the back key goes back in the page history, then closes.
 */
public class WebActivity extends AppActivity {
    private WebViewFragment webViewFragment;

    @Override
    public void init() {
        setContentView(R.layout.activity_web);
        webViewFragment = new WebViewFragment(this);
        webViewFragment.initPage(findViewById(android.R.id.content), getIntent().getExtras());
    }

    @Override
    public void handleBackKey(int keyCode, KeyEvent event) {
        webViewFragment.goBack();
    }
}
