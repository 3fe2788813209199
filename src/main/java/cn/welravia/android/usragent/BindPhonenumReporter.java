/*
 * Sends a phone-number binding report built from the app key, the device UUID and the phone
 * number, and reports the outcome through a TaskCallBack. sendReport stores the callback in a
 * static field that resultListener reads when the client answers, so only the most recent caller's
 * callback is notified.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.util.Log;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;
import cn.welravia.android.usragent.http.StringUtil;

import org.json.JSONObject;

/**
 * 绑定手机号总控
 */
public final class BindPhonenumReporter {
	private static TaskCallBack callback;

	/*
	 * 发送绑定手机号报告
	 */
	static void sendReport(Context context, String phoneNum, TaskCallBack c) {

		LogUtil.v("BindPhonenumTaskReport  sendreport!");

		callback = c;
		try {
			String appKey = UserAgentTracker.getProjectKey(context);

			// The constructor fills the static UUID that getDeviceUuid reads; calling the getter
			// first would fail.
			new DeviceUuid(context);
			String deviceId = DeviceUuid.getDeviceUuid();
			// Without an app key nothing is sent and the callback gets Fail.
			if (appKey == null || appKey.equals("")) {
				Log.e("BindPhonenumTask", "发送启动报告失败! 请检查manifest文件的projectId配置!");
				LogUtil.e("BindPhonenumTask", "发送启动报告失败! 请检查manifest文件的projectId配置!");
				if (callback != null) {
					callback.Fail("其他错误");
				}
				return;
			}

			JSONObject jsonobj = new JSONObject();
			jsonobj.put("projectid", appKey);
			jsonobj.put("termid", deviceId); // termid是串
			jsonobj.put("phoneNo", phoneNum); // phoneNo是串
			ReportClient client = new ReportClient(context);
			LogUtil.d("BindPhonenumTask", "BindPhonenumTaskReport = " + jsonobj.toString());
			// A false return means nothing was sent: the callback gets Fail.
			boolean flag = client.bindPhone(jsonobj.toString(), resultListener);
			if (!flag) {

				LogUtil.e("BindPhonenumTask", "BindPhonenumTaskReport NG!");
				if (callback != null) {
					callback.Fail("网络异常");
				}
				return;
			}
		} catch (Exception ex) {
			// Other exceptions are only printed and leave the callback uncalled.
			ex.printStackTrace();
		}
	}

	private static ReportClient.ResultListener resultListener = new ReportClient.ResultListener() {

		@Override
		public final void excute(String result) {
			String returncode = "";
			String returnmsg = "";
			LogUtil.i("BindPhonenumTask", "result:" + result);
			if (result != null) {
				try {
					JSONObject jobj = new JSONObject(result);
					// A missing replycode or replymsg throws and ends in the parse-error failure
					// below.
					returncode = jobj.getString("replycode");
					returnmsg = jobj.getString("replymsg");
					// Only replycode "00" means success; any other code fails with the server's
					// message, or with the generic text when that message is empty.
					if (returncode.equals("00")) {
						LogUtil.e("BindPhonenumTask", "send BindPhonenumTaskReport : Communication.MSG_SUCC");
						if (callback != null) {
							callback.Succ("SUCC");
						}
					} else {
						LogUtil.e("BindPhonenumTask", "send BindPhonenumTaskReport : Communication.MSG_FAIL");
						if (callback != null) {
							if(!StringUtil.isEmpty(returnmsg)){
								callback.Fail(returnmsg);							
							}
							else{
								callback.Fail("其他错误");
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					if (callback != null) {
						callback.Fail("解析出错");
					}
				}
			} else {
				// A null result is reported as a network failure.
				if (callback != null) {
					callback.Fail("网络异常");
				}
			}

		}
	};

}
