/*
 * Counts reports in flight under the class lock, so starts and ends from different threads do not
 * lose updates.
 */
package cn.welravia.android.usragent.pulse;

/**
 * 上报请求的进行状态：已发出、尚未结束的上线上报数。
 * 结束可能先于开始记到（请求在 execute 返回前已完成），一增一减后仍回到 0。
 */
public final class PulseState {

	private static int pending;

	private PulseState() {
	}

	public static synchronized void onReportStart() {
		pending++;
	}

	public static synchronized void onReportEnd() {
		pending--;
	}
}
