/*
 * Fetches online parameters from the report server and caches them in the "online_params.xml"
 * preferences. requestUpdate checks connectivity, then sends the project key with the stored
 * updateTime. The callback stores each returned paramName and paramValue pair, advances updateTime
 * and passes a status, message and optional array to the static listener in
 * OnlineParamsUpdateConfiguration.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnlineParamsUpdater {

	private Context context;
	/**
	 * Sent as updateTime while no update time has been stored.
	 */
	private String lastUpdateTime="all";
	SharedPreferences prefs;

	public OnlineParamsUpdater(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("online_params.xml",
				Context.MODE_PRIVATE);
	}

	public void requestUpdate() {

		ReportClient mClient = new ReportClient(context);

		JSONObject content = new JSONObject();
		
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		
		boolean hasnet=false;
		
		// A connected network is required; otherwise the listener gets NO_NETWORK and nothing is
		// sent.
		if (cm == null || info == null || !info.isConnected()) {
			hasnet=false;
		} else {
			hasnet=true;
		}
		
		
	
		if(hasnet){
			try {
				String projectId = UserAgentTracker.getProjectKey(context);
				content.put("projectid", projectId);
				
				lastUpdateTime = prefs.getString("updateTime", "all");
				
				content.put("updateTime", lastUpdateTime);

				// A false return only logs an error; the listener is not notified on this path.
				if (!mClient.fetchOnlineParam(content.toString(), callback)) {
					LogUtil.error("send OnlineParamsUpdate NG!");
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				notifyDataReceived(OnlineParamsUpdateConfiguration.FAIL_ACCESS, OnlineParamsUpdateConfiguration.FAIL_ACCESS_MSG, null);
			}
		}else{
			notifyDataReceived(OnlineParamsUpdateConfiguration.NO_NETWORK, OnlineParamsUpdateConfiguration.NO_NETWORK_MSG, null);
		}

		

	}

	/**
	 * A null reply, a reply that does not parse, a missing key or any other code gives
	 * FAIL_PARAMS; "00" with parameters gives SUCCESS_PARAMS_YES; "00" with an empty array, or
	 * "03", gives SUCCESS_PARAMS_NO.
	 */
	private ReportClient.ResultListener callback = new ReportClient.ResultListener() {
		@Override
		public void excute(String result) {

			LogUtil.info("result:" + result);
			if (result == null) {
				notifyDataReceived(OnlineParamsUpdateConfiguration.FAIL_PARAMS, OnlineParamsUpdateConfiguration.FAIL_PARAMS_MSG, null);
				return;
			}

			try {
				JSONObject res = new JSONObject(result);
				String updateTime = (String) res.get("updateTime");
				String replycode = (String) res.get("replycode");
				// The value is discarded, but a reply without replymsg throws here and ends as
				// FAIL_PARAMS.
				res.get("replymsg");

				if ("00".equals(replycode)) {
					JSONArray jsArray = (JSONArray) res.get("onlineParams");
					
					if (jsArray.length() > 0) {

						for (int i = 0; i < jsArray.length(); i++) {
							JSONObject js=(JSONObject) jsArray.get(i);
							String paramname=js.getString("paramName");
							String paramvalue=js.getString("paramValue");
							// Each pair is committed on its own and updateTime only after the
							// loop, so a bad element mid-array keeps the earlier pairs but leaves
							// the old updateTime for the next request.
							prefs.edit().putString(paramname, paramvalue).commit();
						}

						prefs.edit().putString("updateTime", updateTime).commit();
						
						notifyDataReceived(OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_YES, OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_YES_MSG, jsArray);
					} else {
						notifyDataReceived(OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_NO, OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_NO_MSG, null);
					}

				} else if ("03".equals(replycode)) {
					notifyDataReceived(OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_NO, OnlineParamsUpdateConfiguration.SUCCESS_PARAMS_NO_MSG, null);
				} else {
					notifyDataReceived(OnlineParamsUpdateConfiguration.FAIL_PARAMS, OnlineParamsUpdateConfiguration.FAIL_PARAMS_MSG, null);
				}

			} catch (Exception e) {
				e.printStackTrace();
				notifyDataReceived(OnlineParamsUpdateConfiguration.FAIL_PARAMS, OnlineParamsUpdateConfiguration.FAIL_PARAMS_MSG, null);
			}

		}
	};

	/**
	 * Synchronized on this updater; when the static listener is null the result is dropped.
	 */
	protected synchronized void notifyDataReceived(String status,String message,JSONArray jsonArray){
        if (OnlineParamsUpdateConfiguration.configureListener != null) {
            OnlineParamsUpdateConfiguration.configureListener.onDataReceived(status,message,jsonArray);
        }
    };

}
