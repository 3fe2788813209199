/*
 * Measures this app's mobile and Wi-Fi traffic and connection time from the per-UID TrafficStats
 * counters and turns them into traffic events. A start sample stores the current receive and
 * transmit counters and the time as a baseline; a stop sample adds the difference to the running
 * byte totals, adds the elapsed time when any bytes moved, and rebases to now. saveTraffic closes
 * the sample for the active network, reports the totals in kilobytes and seconds through
 * UsrActionAgent.reportTrafficEvent, and clears them. The totals are static, and resetAndStart
 * reaches the samplers through UsrActionAgent.mTrafficAmount, which must be set first.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import cn.welravia.android.usragent.http.LogUtil;

//流量统计

public final class TrafficStatistics {

	private Context context;
	/**
	 * UID whose counters TrafficStats reads.
	 */
	private int uid;
	/**
	 * Bytes accumulated since the last save or reset, indexed by TrafficIndex.
	 */
	private static long[] trafficBytes = new long[6];
	/**
	 * Counter baselines per TrafficIndex slot; 0 means no baseline, and resetAndStart does not
	 * clear them.
	 */
	private static long[] lastTrafficBytes = new long[6];
	/**
	 * Baseline time of the mobile sample; 0 means no sample has been opened.
	 */
	private static long mobileStartTime;
	/**
	 * Milliseconds of mobile time with traffic since the last save or reset.
	 */
	private static long mobileTotalTime;
	private static long wifiStartTime;
	private static long wifiTotalTime;
	private String tag = "Traffic";

	public TrafficStatistics(Context context) {
		this.context = context;
		this.uid = context.getApplicationInfo().uid;
	}

	// 内部方法
	static void resetAndStart(Context context) {

		// Totals are dropped without being reported, then a sample opens only for Wi-Fi or mobile;
		// with no or another active network none opens.
		mobileTotalTime = 0;
		wifiTotalTime = 0;
		for (int i = 0; i < trafficBytes.length; i++) {
			trafficBytes[i] = 0;
		}

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			UsrActionAgent.mTrafficAmount.startWifiSample();
		} else if (info != null
				&& info.getType() == ConnectivityManager.TYPE_MOBILE) {
			UsrActionAgent.mTrafficAmount.startMobileSample();
		}

	}

	// 内部方法
	final void saveTraffic(Context context) {

		// Only the sample of the network active now is closed; one opened on another type keeps
		// its baseline.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();

		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			UsrActionAgent.mTrafficAmount.stopWifiSample();
		} else if (info != null
				&& info.getType() == ConnectivityManager.TYPE_MOBILE) {
			UsrActionAgent.mTrafficAmount.stopMobileSample();
		}

		// Times become seconds and bytes kilobytes via divideRounded, e.g. 1,499 ms gives 1 s.
		long mobileTime = divideRounded(mobileTotalTime, 1000);
		long wifiTime = divideRounded(wifiTotalTime, 1000);
		long mobileUpload = divideRounded(
				trafficBytes[TrafficIndex.MOBILE_UPLOAD], 1024);
		long mobileDownload = divideRounded(
				trafficBytes[TrafficIndex.MOBILE_DOWNLOAD], 1024);
		long wifiUpload = divideRounded(trafficBytes[TrafficIndex.WIFI_UPLOAD],
				1024);
		long wifiDownload = divideRounded(
				trafficBytes[TrafficIndex.WIFI_DOWNLOAD], 1024);

		// A direction is reported only when time was counted and its byte total is positive, so
		// bytes with no counted time are dropped by the reset below.
		if (mobileTotalTime > 0) {

			if (trafficBytes[TrafficIndex.MOBILE_UPLOAD] > 0) {
				UsrActionAgent.reportTrafficEvent(context,
						TrafficIndex.MOBILE_UPLOAD, mobileTime, mobileUpload);
			}

			if (trafficBytes[TrafficIndex.MOBILE_DOWNLOAD] > 0) {
				UsrActionAgent.reportTrafficEvent(context,
						TrafficIndex.MOBILE_DOWNLOAD, mobileTime,
						mobileDownload);
			}

		}

		if (wifiTotalTime > 0) {
			if (trafficBytes[TrafficIndex.WIFI_UPLOAD] > 0) {
				UsrActionAgent.reportTrafficEvent(context,
						TrafficIndex.WIFI_UPLOAD, wifiTime, wifiUpload);
			}
			if (trafficBytes[TrafficIndex.WIFI_DOWNLOAD] > 0) {
				UsrActionAgent.reportTrafficEvent(context,
						TrafficIndex.WIFI_DOWNLOAD, wifiTime, wifiDownload);
			}
		}

		// Clears totals so the next save counts only new traffic; the stop sample has already
		// moved the baselines.
		mobileTotalTime = 0;
		wifiTotalTime = 0;
		for (int i = 0; i < trafficBytes.length; i++) {
			trafficBytes[i] = 0;
		}
	}

	/**
	 * 将切换到WIFI网络时的流量记录下来作为流量统计的初值(开始时流量)
	 */
	final void startWifiSample() {
		long Rbytes = TrafficStats.getUidRxBytes(uid);
		long Tbytes = TrafficStats.getUidTxBytes(uid);
		long currentTime = System.currentTimeMillis();

		// TrafficStats 不可用
		if (Rbytes < 0 || Tbytes < 0) {
			return;
		}

		// The baseline and time are overwritten, so traffic since an earlier open sample's
		// baseline is not counted.
		wifiStartTime = currentTime;
		lastTrafficBytes[TrafficIndex.WIFI_DOWNLOAD] = Rbytes;
		lastTrafficBytes[TrafficIndex.WIFI_UPLOAD] = Tbytes;

		ConnectionChangeReceiver.OLDCONNTYPE = ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 计算网络不存在或切换到其他网络时的流量，同时跟wifiStartTime一起计算出数据所占用的连接时间，
	 * 累加到总的流量里（结束时流量）
	 */
	final void stopWifiSample() {
		long Rbytes = TrafficStats.getUidRxBytes(uid);
		long Tbytes = TrafficStats.getUidTxBytes(uid);
		long currentTime = System.currentTimeMillis();

		// TrafficStats 不可用
		if (Rbytes < 0 || Tbytes < 0) {
			return;
		}

		boolean haveTraffic = false;
		String str = "this time：";

		// A zero baseline means no start sample succeeded, so the raw counter is not taken as
		// traffic; with baseline 10,000 and counter 15,000, 5,000 bytes are added.
		if (lastTrafficBytes[TrafficIndex.WIFI_DOWNLOAD] != 0) {
			long download = Rbytes
					- lastTrafficBytes[TrafficIndex.WIFI_DOWNLOAD];
			// A delta of zero or less adds nothing.
			if (download > 0) {
				haveTraffic = true;
				str += "WIFI_download traffic=" + download + "B; ";
				trafficBytes[TrafficIndex.WIFI_DOWNLOAD] += download;
			}
		}
		if (lastTrafficBytes[TrafficIndex.WIFI_UPLOAD] != 0) {
			long upload = Tbytes - lastTrafficBytes[TrafficIndex.WIFI_UPLOAD];
			if (upload > 0) {
				haveTraffic = true;
				str += "WIFI_upload traffic=" + upload + "B; ";
				trafficBytes[TrafficIndex.WIFI_UPLOAD] += upload;
			}
		}
		// Time counts only when bytes moved, so idle spans add no connection time; 4,000 ms since
		// the baseline adds 4,000 to wifiTotalTime.
		if (haveTraffic && wifiStartTime != 0) {
			long thisTime = currentTime - wifiStartTime;
			if (thisTime > 0) {
				wifiTotalTime += thisTime;
			}
			str += "during=" + (thisTime / 1000) + "s; ";
		}
		LogUtil.verbose(tag, str);

		// Rebasing to now lets repeated stops, such as those saveTraffic makes, count each byte
		// and millisecond once.
		wifiStartTime = currentTime;
		lastTrafficBytes[TrafficIndex.WIFI_DOWNLOAD] = Rbytes;
		lastTrafficBytes[TrafficIndex.WIFI_UPLOAD] = Tbytes;

		ConnectionChangeReceiver.OLDCONNTYPE = ConnectionChangeReceiver.DEFAULTTYPE;
	}

	/**
	 * 将切换到3G网络时的流量记录下来作为流量统计的初值（开始时流量）
	 */
	final void startMobileSample() {

		long Rbytes = TrafficStats.getUidRxBytes(uid);
		long Tbytes = TrafficStats.getUidTxBytes(uid);
		long currentTime = System.currentTimeMillis();

		// TrafficStats 不可用
		if (Rbytes < 0 || Tbytes < 0) {
			return;
		}

		// Received bytes are the MOBILE_DOWNLOAD baseline and transmitted bytes the MOBILE_UPLOAD
		// one.
		mobileStartTime = currentTime;
		lastTrafficBytes[TrafficIndex.MOBILE_DOWNLOAD] = Rbytes;
		lastTrafficBytes[TrafficIndex.MOBILE_UPLOAD] = Tbytes;

		ConnectionChangeReceiver.OLDCONNTYPE = ConnectivityManager.TYPE_MOBILE;
	}


	/**
	 * 计算网络不存在或切换到其他网络时的流量，同时跟mobileStartTime一起计算出数据所占用的连接时间，
	 * 累加到总的流量里（结束时流量）
	 */
	final void stopMobileSample() {

		long Rbytes = TrafficStats.getUidRxBytes(uid);
		long Tbytes = TrafficStats.getUidTxBytes(uid);
		long currentTime = System.currentTimeMillis();

		// TrafficStats 不可用
		if (Rbytes < 0 || Tbytes < 0) {
			return;
		}

		boolean haveTraffic = false;
		String str = "this time：";

		// Same accounting as stopWifiSample, applied to the mobile slots and mobileStartTime.
		if (lastTrafficBytes[TrafficIndex.MOBILE_DOWNLOAD] != 0) {
			long download = Rbytes
					- lastTrafficBytes[TrafficIndex.MOBILE_DOWNLOAD];
			if (download > 0) {
				haveTraffic = true;
				str += "3G_download traffic=" + download + "B; ";
				trafficBytes[TrafficIndex.MOBILE_DOWNLOAD] += download;
			}
		}
		if (lastTrafficBytes[TrafficIndex.MOBILE_UPLOAD] != 0) {
			long upload = Tbytes - lastTrafficBytes[TrafficIndex.MOBILE_UPLOAD];
			if (upload > 0) {
				haveTraffic = true;
				str += "3G_upload traffic=" + upload + "B; ";
				trafficBytes[TrafficIndex.MOBILE_UPLOAD] += upload;
			}
		}
		if (haveTraffic && mobileStartTime != 0) {
			long thisTime = currentTime - mobileStartTime;
			if (thisTime > 0) {
				mobileTotalTime += thisTime;
			}
			str += "during=" + (thisTime / 1000) + "s; ";
		}
		LogUtil.verbose(tag, str);

		mobileStartTime = currentTime;
		lastTrafficBytes[TrafficIndex.MOBILE_DOWNLOAD] = Rbytes;
		lastTrafficBytes[TrafficIndex.MOBILE_UPLOAD] = Tbytes;

		ConnectionChangeReceiver.OLDCONNTYPE = ConnectionChangeReceiver.DEFAULTTYPE;

	}

	/**
	 * Rounds half up and never returns 0: 1,536 / 1,024 is 1 remainder 512, which reaches 512 and
	 * gives 2; 100 / 1,024 is 0, raised to 1.
	 */
	private static long divideRounded(long dividend, long divisor) {
		long result = dividend / divisor;
		long remainder = dividend % divisor;
		if (remainder >= (divisor / 2)) {
			result++;
		}
		if (result == 0) {
			result = 1;
		}
		return result;
	}

}
