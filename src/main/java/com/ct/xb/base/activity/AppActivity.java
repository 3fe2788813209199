/*
 * The base for the app's screens, built on BaseActivity. The back key finishes the screen without
 * further checks, and no screen has a title bar. onDestroy removes the activity from ActivityStack
 * after BaseActivity's own teardown.
 */
package com.ct.xb.base.activity;

import android.view.KeyEvent;

import com.ct.xb.lib.activity.BaseActivity;
import com.ct.xiaobai.ActivityStack;

/**
 * The app's screens: BaseActivity's setup hook init(), findView, the progress dialog
 * (showProgress / dismissProgress) and toasts, with a plain back key and no title bar.
 */
public abstract class AppActivity extends BaseActivity {

    @Override
    public void handleBackKey(int keyCode, KeyEvent event) {
        finish();
    }

    /** A destroyed screen leaves ActivityStack, which holds no ended activity. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    /** A toast; may be called from any thread. */
    public void showMessage(String message) {
        showToast(message);
    }
}
