/*
 * Sends an online report describing the device, location, channel, app version and screen, only
 * when the stored last report date differs from today. sendReport also skips while a send is in
 * progress, then posts the fields, and the callback stores today's date when replycode is "00".
 * The static sending flag is shared by all instances and is cleared on every failure path and at
 * the end of the callback.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.util.Log;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;
import cn.welravia.android.usragent.http.StringUtil;

import java.util.Calendar;

import org.json.JSONObject;

//在线报表
final class OnlineReport {

	private Context context;
	/**
	 * True from the start of a send until its callback or a failure path finishes, which blocks
	 * overlapping sends.
	 */
	public static boolean sending = false;

	public OnlineReport(Context context) {
		this.context = context;

	}

	/**
	 * Builds an eight-digit year, month, day string in the default time zone and compares it with
	 * the stored date, which only a "00" reply writes.
	 */
	static boolean hasReportedToday(Context context) {
		// 是否已经发送当天报表
		boolean ret = false;

		String lastDate = UserAgentTracker.getLastOnlineReportDate(context);
		Calendar cal = Calendar.getInstance();
		String nowDate = String.format("%1$tY%1$tm%1$td", cal);
		if (nowDate.equals(lastDate)) {
			ret = true;
			LogUtil.warn("###We have send OnlineReport yet today!    mStartReport="
					+ sending);
		} else {
			ret = false;
		}

		return ret;
	}

	void sendReport() {

		if (hasReportedToday(context) || sending) {
			LogUtil.debug("OnlineReport", "Needn't send online report!");
			return;
		}
		LogUtil.debug("OnlineReport", "Start send online report!");
		// Set before the request is built so a second call returns early; each failure below
		// resets it.
		sending = true;

		try {
			String projectId = UserAgentTracker.getProjectKey(context);
			new DeviceUuid(context);
			String deviceId = DeviceUuid.getDeviceUuid();
			String imsi = UserAgentTracker.getImsi(context);
			String country = UserAgentTracker.getCountry(context);
			String province = UserAgentTracker.getProvince(context);
			String city = UserAgentTracker.getCity(context);
			String district = UserAgentTracker.getRegion(context);
			String channelId = UserAgentTracker.getChannelNum(context);
			String appVersion = UserAgentTracker.getAppVersion(context);
			String phoneModel = (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
					.replace("&", "_");
			String merchantType = UserAgentTracker.getOperatorType(context);

			String screenX = Integer.toString(context
					.getResources().getDisplayMetrics().widthPixels);
			String screenY = Integer.toString(context
					.getResources().getDisplayMetrics().heightPixels);

			String devicetoken = StringUtil.getDeviceToken(context);

			// Project key and channel are required; the flag is cleared so a later call can retry.
			if (projectId == null || projectId.equals("") || channelId == null
					|| channelId.equals("")) {
				sending = false;
				String msg = "发送在线报告失败! 请检查manifest文件的projectId和channelId配置!";
				Log.e("OnlineReport", msg);
				LogUtil.error("OnlineReport", msg);
				return;
			}

			JSONObject content = new JSONObject();
			content.put("projectid", projectId);
			content.put("termid", deviceId);
			content.put("imsi", imsi);
			content.put("country", country);
			content.put("province", province);
			content.put("city", city);
			content.put("district", district);
			content.put("channel", channelId);
			content.put("ostype", "0");
			content.put("osinfo", String.valueOf(android.os.Build.VERSION.SDK_INT));
			content.put("appver", appVersion);
			content.put("phonemodel", phoneModel);
			content.put("merchant", merchantType);
			content.put("screenx", screenX);
			content.put("screeny", screenY);
			
			// The token is optional and left out when null.
			if (null != devicetoken) {
				content.put("devicetoken", devicetoken);
			}

			ReportClient mClient = new ReportClient(context);

			// On a true return the flag stays set until the callback runs.
			if (!mClient.reportOnlinePulse(content.toString(), callback)) {
				sending = false;
				LogUtil.error("OnlineReport", "send onLineReport NG!");
				return;
			}
		} catch (Exception e) {
			sending = false;
			e.printStackTrace();
		}

	}

	/**
	 * Only replycode "00" records today's date, so any other reply lets a later call send again
	 * today; the flag is cleared whatever the outcome.
	 */
	private ReportClient.ResultListener callback = new ReportClient.ResultListener() {
		@Override
		public void excute(String result) {

			LogUtil.info("OnlineReport", "result:" + result);
			if (result == null) {
				sending = false;
				return;
			}

			try {
				JSONObject res = new JSONObject(result);
				String replycode = res.getString("replycode");
				if (replycode.equals("00")) {
					LogUtil.error("OnlineReport",
							"send online report return code : Communication.MSG_SUCC");

					String sendDate = String.format("%1$tY%1$tm%1$td",
							Calendar.getInstance());
					UserAgentTracker.setLastOnlineReportDate(context, sendDate);
				} else {
					LogUtil.error("OnlineReport",
							"send online report return code : Communication.MSG_FAIL");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			sending = false;
		}
	};

}
