package stubs.devices;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric shadow that lets SystemClock.sleep take real time (and move Robolectric's clock as
 * well): the reader SDKs poll their sockets with it, and a stand-in reader answers on its own
 * thread, as a device does.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interrupted, this returns early; Android's SystemClock.sleep still waits the full
            // time.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
