/*
 * Checks that the Application's start installs CrashHandler as the default uncaught-exception
 * handler. It also checks that, when a worker thread dies, the handler shows its toast and passes
 * the throwable on to the handler that was default before it. The test puts in a recording handler
 * and reruns onCreate so the app's handler chains over it. The finally block puts the original
 * back, so later tests keep the app's handler.
 */
package com.ct.xiaobai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The crash handler the Application installs. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aWorkerThreadsCrashShowsTheToastAndReachesTheDefaultHandler() throws Exception {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), installed);
        AtomicReference<Throwable> reached = new AtomicReference<>();
        // The platform's default handler, then the Application's start installing the app's over it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reached.set(e));
        try {
            RuntimeEnvironment.getApplication().onCreate();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            worker.start();
            // The uncaught handler runs on the dying thread before it terminates, and join()
            // returns only after termination, so both results are in place.
            worker.join();
            assertEquals("boom", reached.get().getMessage());
            assertEquals("拦截了bug", ShadowToast.getTextOfLatestToast());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
