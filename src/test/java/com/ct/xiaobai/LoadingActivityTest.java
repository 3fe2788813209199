/*
 * Checks the splash's hand-over on the main looper's clock: nothing starts 1999 ms after creation,
 * while at 2000 ms LoginActivity starts and the splash finishes. A BACK press before the hand-over
 * finishes the splash, and the delayed start never happens.
 */
package com.ct.xiaobai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ct.xb.personalcenter.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash: the login screen follows after 2 s, unless BACK closed the app first. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void loginFollowsAfterTwoSeconds() {
        long created = SystemClock.uptimeMillis();
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // setup() draws a frame, which moves the clock on: count from the creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backBeforeTheHandOverClosesWithoutLogin() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());

        // Two full seconds is past the hand-over time, so a start that was still pending would
        // show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
