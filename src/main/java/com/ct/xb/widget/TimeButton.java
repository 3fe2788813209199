/*
 * Disables itself and counts down in whole seconds. It reposts one Runnable on the view's handler
 * so that each tick lands on the next second boundary of the monotonic elapsed-realtime clock.
 * saveState writes the milliseconds left and a wall-clock stamp to SharedPreferences under a key
 * built from the view id. The next instance with that id subtracts the time that passed and
 * resumes. The keys are removed as soon as they are read, so a saved countdown resumes only once.
 */
package com.ct.xb.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.ct.xiaobai.R;

/**
 * 验证码倒计时按钮: startCountdown() disables the button for 60 s and shows the seconds left.
 * saveState() keeps the time left, so the same button on a new screen resumes the countdown (less
 * the time spent in between).
 */
public class TimeButton extends Button {
    private static final long COUNTDOWN_MILLIS = 60 * 1000L;
    private static final String PREFS_NAME = "TimeButton";

    /**
     * The layout's text, restored whenever the countdown reaches zero.
     */
    private final CharSequence idleText;
    // SystemClock.elapsedRealtime() at which the running countdown ends; 0 when idle.
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleText = getText();
        SharedPreferences prefs = prefs();
        // With nothing saved both reads give 0, so left is minus the current epoch time and no
        // countdown starts. The max stops a clock set backwards from adding time. Example: 42,000
        // ms saved and read 10,000 ms later leaves 32,000 ms.
        long left = prefs.getLong(key() + "_left", 0)
                - Math.max(0, System.currentTimeMillis() - prefs.getLong(key() + "_savedAt", 0));
        prefs.edit().remove(key() + "_left").remove(key() + "_savedAt").apply();
        if (left > 0) {
            endTime = SystemClock.elapsedRealtime() + left;
            update();
        }
    }

    public void startCountdown() {
        endTime = SystemClock.elapsedRealtime() + COUNTDOWN_MILLIS;
        update();
    }

    public void saveState() {
        // Stops the ticks on this instance. The text and enabled state stay frozen as they are, so
        // this call suits a button that is leaving the screen.
        removeCallbacks(tick);
        long left = endTime - SystemClock.elapsedRealtime();
        if (left > 0) {
            prefs().edit().putLong(key() + "_left", left).putLong(key() + "_savedAt", System.currentTimeMillis())
                    .apply();
        }
    }

    private void update() {
        // Clearing first keeps at most one pending tick. startCountdown during a running countdown
        // restarts it at 60 instead of starting a second chain.
        removeCallbacks(tick);
        long left = endTime - SystemClock.elapsedRealtime();
        if (left <= 0) {
            endTime = 0;
            setEnabled(true);
            setText(idleText);
            return;
        }
        setEnabled(false);
        // (left + 999) / 1000 rounds up: 60,000 or 59,400 ms shows 60, 59,000 shows 59, and 1 ms
        // shows 1.
        setText(getContext().getString(R.string.timebutton_countdown, (left + 999) / 1000));
        // Waits exactly to the next whole second. With 59,400 ms left, (59,399 % 1000) + 1 = 400
        // ms, after which 59,000 ms remain. From then on the delay is 1,000 ms, and it is never 0.
        postDelayed(tick, (left - 1) % 1000 + 1);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String key() {
        // Buttons with no id all get the same key, and a button with the same id on another screen
        // picks up this countdown.
        return "end_" + getId();
    }
}
