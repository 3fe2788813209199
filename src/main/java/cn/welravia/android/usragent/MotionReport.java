/*
 * Tracks screen-on periods of use. start sends a report from the stored values, resets traffic
 * sampling, stores a new start time and registers one screen on/off receiver. On screen-off the
 * receiver stores the stop time and network type through UserAgentTracker, sends a report built
 * from the stored start, stop and network values, and flushes traffic; on screen-on it flushes
 * traffic again and opens a new period. stop ends the period the same way but sends nothing and
 * unregisters the receiver. The receiver and startTime are static, so every caller shares them,
 * and the traffic calls go through UsrActionAgent.mTrafficAmount, which start and screen-on create
 * when it is null.
 */
package cn.welravia.android.usragent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

//有效使用报表
final class MotionReport {

	/**
	 * Latest period start as produced by formatTime; start and each screen-on overwrite it.
	 */
	public static String startTime = null;
	/**
	 * Non-null only while registered, which keeps start from registering a second receiver and
	 * lets stop unregister once.
	 */
	private static BroadcastReceiver screenReceiver;

	static void start(Context context) {

		// The report goes out before a new start time is stored below, so it carries the start,
		// stop and network values stored by earlier periods.
		LogUtil.verbose("registerReceiver", "MotionReport start.");

		// 屏幕点亮，上报有效使用启动帧
		sendStartReport(context);
		// resetAndStart reaches the samplers through UsrActionAgent.mTrafficAmount, so the
		// instance must exist before that call.
		if (UsrActionAgent.mTrafficAmount == null) {
			UsrActionAgent.mTrafficAmount = new TrafficStatistics(context);
		}

		// 开始流量统计
		UsrActionAgent.mTrafficAmount.resetAndStart(context);

		startTime = formatTime(System.currentTimeMillis());
		UserAgentTracker.setMotionStarttime(context, startTime);

		// 注册屏幕开关监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		LogUtil.verbose("registerReceiver", "mScrnEventReceiver=" + screenReceiver);
		// A repeated start keeps the existing receiver, but the traffic reset and start time above
		// still happen.
		if (screenReceiver == null) {

			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					LogUtil.debug("MotionReport",
							"Motion receive Action = " + intent.getAction());
					// The stop time and network type are stored first because sendStartReport
					// reads them back from UserAgentTracker.
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						LogUtil.info("MotionReport", "ScreenEvent ACTION_SCREEN_OFF");

						UserAgentTracker.setMotionStoptime(context,
								formatTime(System.currentTimeMillis()));
						UserAgentTracker.setMotionNettype(context,
								networkType(context));
						sendStartReport(context);

						// Traffic is flushed as events and sampling restarts, so traffic while the
						// screen is off is flushed by the next screen-on.
						if (UsrActionAgent.mTrafficAmount != null) {
							UsrActionAgent.mTrafficAmount.saveTraffic(context);
							UsrActionAgent.mTrafficAmount.resetAndStart(context);
						}

					} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						LogUtil.info("MotionReport", "ScreenEvent ACTION_SCREEN_ON");

						// Flushes what was sampled while the screen was off before the new period
						// starts.
						if (UsrActionAgent.mTrafficAmount != null) {
							UsrActionAgent.mTrafficAmount.saveTraffic(context);
						}

						if (UsrActionAgent.mTrafficAmount == null) {
							UsrActionAgent.mTrafficAmount = new TrafficStatistics(
									context);
						}

						UsrActionAgent.mTrafficAmount.resetAndStart(context);

						// No report is sent here; this start time goes out with the next
						// screen-off.
						startTime = formatTime(System.currentTimeMillis());
						UserAgentTracker.setMotionStarttime(context, startTime);

					}

				}
			};

			LogUtil.verbose("registerReceiver", "registerReceiver:  context=" + context);
			context.registerReceiver(screenReceiver, filter);
		}

	}

	/**
	 * Like screen-off but without a report; the stored stop time and network type wait for the
	 * sendStartReport that start makes first.
	 */
	static void stop(Context context) {
		LogUtil.verbose("registerReceiver", "MotionReport stop    ");

		UserAgentTracker.setMotionStoptime(context,
				formatTime(System.currentTimeMillis()));
		UserAgentTracker.setMotionNettype(context, networkType(context));

		if (UsrActionAgent.mTrafficAmount != null) {
			UsrActionAgent.mTrafficAmount.saveTraffic(context);
		}

		if (screenReceiver != null) {
			LogUtil.verbose("registerReceiver", "unregisterReceiver:  context=" + context);
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		LogUtil.verbose("append3: MotionReport stop ok");
	}

	/**
	 * Zero is the only special case and yields "-"; other values are formatted in the default time
	 * zone.
	 */
	private static String formatTime(long date) {
		if (date == 0) {
			return "-";
		} else {
			SimpleDateFormat sFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			return sFormat.format(new Timestamp(date));
		}

	}

	/**
	 * Returns "2" for Wi-Fi, for no or unavailable network, for mobile that is not connected and
	 * for any other type; a connected mobile network gives "1" for EVDO 0/A, UMTS and HSDPA and
	 * "0" for every other subtype, so LTE falls to default and gives "0".
	 */
	private static String networkType(Context context) {
		String nettype = "2";
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& activeNetInfo.isConnected()) {
				nettype = "2";
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE
					&& activeNetInfo.isConnected()) {
				int subType = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getNetworkType();
				switch (subType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_GPRS:
					nettype = "0";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					nettype = "0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					nettype = "1";
					break;
				default:
					nettype = "0";
				}
			} else {
				nettype = "2";
			}
		} else {
			nettype = "2";
		}

		return nettype;
	}

	/**
	 * A missing project key or an empty start, stop or network value skips the send, and any
	 * exception is printed and swallowed, so callers never see a failure.
	 */
	private static void sendStartReport(Context context) {

		LogUtil.verbose("motionreport  sendreport!");
		try {
			String projectId = UserAgentTracker.getProjectKey(context);
			// The new instance is discarded; only the static getDeviceUuid result is used.
			new DeviceUuid(context);
			String deviceId = DeviceUuid.getDeviceUuid();

			String starttime = UserAgentTracker.getMotionStarttime(context);
			String stoptime = UserAgentTracker.getMotionStoptime(context);
			String nettype = UserAgentTracker.getMotionNettype(context);

			if (projectId == null || projectId.equals("")) {
				String msg = "发送启动报告失败! 请检查manifest文件的projectId配置!";
				Log.e("MotionReport", msg);
				LogUtil.error("MotionReport", msg);
				return;
			}

			if (starttime.equals("") || stoptime.equals("")
					|| nettype.equals("")) {
				LogUtil.warn("Motionreport sendReport NG");
				return;
			}

			JSONObject content = new JSONObject();
			content.put("projectid", projectId);
			content.put("termid", deviceId);
			content.put("starttime", starttime);
			content.put("stoptime", stoptime);
			content.put("nettype", nettype);

			ReportClient mClient = new ReportClient(context);
			LogUtil.debug("MotionReport", "MotionReport = " + content.toString());
			// The server reply arrives later through reportCallback; a false return is logged and
			// ends the send.
			if (!mClient.reportMotionPulse(content.toString(), reportCallback)) {
				LogUtil.error("MotionReport", "motionReport NG!");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Only logs the reply: replycode "00" counts as success, any other code as failure, and
	 * replies that do not parse or lack replycode are printed.
	 */
	private static ReportClient.ResultListener reportCallback = new ReportClient.ResultListener() {
		@Override
		public void excute(String result) {

			LogUtil.info("MotionReport", "result:" + result);
			if (result == null) {
				return;
			}

			try {
				JSONObject res = new JSONObject(result);
				String replycode = res.getString("replycode");
				if (replycode.equals("00")) {
					LogUtil.error("MotionReport",
							"send motion report : Communication.MSG_SUCC");
				} else {
					LogUtil.error("MotionReport",
							"send motion report : Communication.MSG_FAIL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
