package stubs.devices;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Robolectric shadow: the device's per-app byte counters (TrafficStats.getUidRxBytes /
 * getUidTxBytes), which the analytics SDK's traffic statistics read. A test sets them as the
 * device's counters would read (bytes received and sent by the app since boot); an app the device
 * has counted nothing for reads 0.
 */
@Implements(TrafficStats.class)
public class UidTrafficCounters extends ShadowTrafficStats {
    private static final Map<Integer, long[]> counters = new HashMap<>();

    public static synchronized void set(int uid, long receivedBytes, long sentBytes) {
        counters.put(uid, new long[] {receivedBytes, sentBytes});
    }

    @Implementation
    protected static synchronized long getUidRxBytes(int uid) {
        return counters.getOrDefault(uid, new long[2])[0];
    }

    @Implementation
    protected static synchronized long getUidTxBytes(int uid) {
        return counters.getOrDefault(uid, new long[2])[1];
    }

    @Resetter
    public static synchronized void reset() {
        counters.clear();
    }
}
