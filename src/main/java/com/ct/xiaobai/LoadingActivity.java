/*
 * Splash screen. On init it shows its layout, starts the NBSAppAgent with location service
 * enabled, and two seconds later opens LoginActivity and finishes itself. Pressing back before
 * then sets a flag that stops that launch, and onDestroy drops any pending callback.
 */
package com.ct.xiaobai;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.personalcenter.LoginActivity;
import com.networkbench.agent.impl.NBSAppAgent;

public class LoadingActivity extends AppActivity {

    /**
     * Written by the back key and read by the delayed runnable, both on the thread that owns
     * handler.
     */
    private boolean exitPressed;
    private final Handler handler = new Handler();

    @Override
    public void init() {
        setContentView(R.layout.activity_loading);
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(getApplicationContext());
        goToLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackActivityStart("LoadingActivity");
    }

    private void goToLogin() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!exitPressed) {
                    Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending message and runnable, so the login launch cannot fire
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            exitPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
