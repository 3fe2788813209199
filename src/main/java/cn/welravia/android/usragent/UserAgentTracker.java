/*
 * Records activity visits for a session and turns them into compact page strings. It also offers
 * static helpers that read device, package and telephony details or persist settings in the
 * "USRAGENT" preferences file. onResume names the current activity and starts its timer, and a
 * matching onPause stores a record and restarts the timer. flushActivityPages encodes and clears
 * the records and restarts the session clock that isSessionTimeout checks. fetchLocationIfMissing
 * starts an AddressUpdater while any of country, province or city is still the "未知" placeholder.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.StringUtil;
import cn.welravia.android.usragent.location.AddressUpdater;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class UserAgentTracker {
	
	/**
	 * One visit: the activity's simple class name with its start and end times in milliseconds.
	 */
	final class ActivityRecord {
		public String activityName;
		public long startTime;
		public long endTime;
		
		public ActivityRecord() {
			activityName = "";
			startTime = System.currentTimeMillis();
			endTime = startTime;
		}
	}
	private long sessionStartTime;
	private String currentActivity;
	private long activityStartTime;
	/**
	 * Visits in the order onPause recorded them; emptied by flushActivityPages.
	 */
	private List<ActivityRecord> activityRecords;

	/**
	 * 读取SharedPreferences值
	 */
	private static String loadValue(Context context, String key, String defValue) {
		// Every stored value is a string, even flags such as IMSISwitch.
		SharedPreferences preferences = context.getSharedPreferences("USRAGENT", Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}

	/**
	 * 保存SharedPreferences值
	 */
	private static void saveValue(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences("USRAGENT", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}

	public UserAgentTracker() {
		sessionStartTime = System.currentTimeMillis();
		currentActivity = null;
		activityStartTime = 0;
		activityRecords = new ArrayList<ActivityRecord>();
	}

	/**
	 * 阻塞方法 ， 需在线程中执行
	 */
	public static JSONObject requestJson(String url) {
		// Blocks for up to 10 s to connect and 10 s per read, joins the body lines without
		// separators and parses them as one JSON object; any failure, including a non-JSON body,
		// returns null.
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpClientParams.setRedirecting(params, true);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity httpEntity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
			String line = reader.readLine();
			StringBuffer buffer = new StringBuffer();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			httpClient.getConnectionManager().shutdown();
			return new JSONObject(buffer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final void onResume(Context context) {
		// Uses the simple class name, so same-named activities in different packages are not told
		// apart.
		currentActivity = context.getClass().getSimpleName();
		activityStartTime = System.currentTimeMillis();
	}

	public final void onPause(Context context) {
		String onPauseActivityName = context.getClass().getSimpleName();
		// A pause from a different activity than the resumed one is logged and ignored, so no
		// record is stored.
		if (currentActivity != null && !currentActivity.equals(onPauseActivityName)) {
			LogUtil.w("ActivityHistory", "onResume:" + currentActivity + ", but onPause:" + onPauseActivityName);
			return;
		}
		if (currentActivity != null) {
			ActivityRecord activityinfo = new ActivityRecord();
			activityinfo.activityName = currentActivity;
			activityinfo.startTime = activityStartTime;
			activityinfo.endTime = System.currentTimeMillis();
			LogUtil.v("ActivityHistory", "ActivityInfo:  mActiviyName=" + currentActivity + ", mStartTime=" + activityStartTime
					+ ", mEndTime=" + activityinfo.endTime);

			activityRecords.add(activityinfo);
			// The name stays set and the timer restarts, so a further pause of the same activity
			// records the time since this one.
			currentActivity = onPauseActivityName;
			activityStartTime = System.currentTimeMillis();
		}
	}

	public static void setLastUpdateDate(Context context, String lastupdatedate) {
		saveValue(context, "LastUpdateDate", lastupdatedate);

	}

	public static String getLastUpdateDate(Context context) {
		return loadValue(context, "LastUpdateDate", "0");
	}

	public static String getImsi(Context context) {
		String imsi = "0";
		// Only a stored "false" turns IMSI reading off; the result is "0" when reading is off, the
		// IMSI is unavailable, or an error occurs.
		boolean imsiswitch = !loadValue(context, "IMSISwitch", "true").equals("false");
		if (imsiswitch) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = tm.getSubscriberId();
				if (imsi == null) {
					imsi = "0";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return imsi;
	}

	public static void setLastOnlineReportDate(Context context, String lastupdatedate) {
		saveValue(context, "LastOnlineReportDate", lastupdatedate);

	}

	public static String getLastOnlineReportDate(Context context) {
		return loadValue(context, "LastOnlineReportDate", "0");
	}

	final long getSessionStartTime() {
		return sessionStartTime;
	}

	public static String getCountry(Context context) {
		return loadValue(context, "country", "未知");
	}

	public static void setCountry(Context context, String value) {
		// Real values always overwrite; the placeholder is written only while the stored value is
		// still the placeholder, so it never replaces a known place.
		if (!value.equals("未知") || getCountry(context).equals("未知")) {
			saveValue(context, "country", value);
		}
	}

	final Vector<String> flushActivityPages() {
		if (activityRecords == null || activityRecords.size() == 0) {
			return null;
		}

		Vector<String> ret = new Vector<String>();
		String lastActivityName = "";
		long lastActivityEndTime = 0;
		int stayTime, intervalTime;
		StringBuffer activityPage = new StringBuffer();
		// Each page reads "name,stay,interval,name,stay,..." in seconds, and the same name twice
		// in a row closes the page and starts a new one. Example: A from 0 to 2500 ms and B
		// starting at 4000 ms give stay ceil(2.5) = 3 and interval (4000-2500)/1000 = 1, so the
		// page begins "A,3,1,B".
		for (ActivityRecord activityinfo : activityRecords) {
			if (lastActivityEndTime != 0) {
				if (lastActivityName.equals(activityinfo.activityName)) {
					if (activityPage.length() > 0) {
						LogUtil.v("ActivityHistory", "activityPage：" + activityPage);
						ret.add(trimPageText(activityPage.toString(), 3900));
						activityPage.delete(0, activityPage.length());
					}
				} else {
					activityPage.append(",");
					// Negative gaps from overlapping records are clamped to 0.
					intervalTime = (int) (activityinfo.startTime - lastActivityEndTime) / 1000;
					if (intervalTime <= 0)
						intervalTime = 0;
					activityPage.append(intervalTime);
					activityPage.append(",");
				}
			}
			lastActivityEndTime = activityinfo.endTime;
			lastActivityName = activityinfo.activityName;

			activityPage.append(activityinfo.activityName);
			activityPage.append(",");
			// Stays round up to whole seconds, with a minimum of 1.
			stayTime = (int) Math.ceil((activityinfo.endTime - activityinfo.startTime) / 1000.0);
			if (stayTime <= 0)
				stayTime = 1;
			activityPage.append(stayTime);
		}
		// The last page is always added, so a non-empty record list yields at least one string.
		ret.add(trimPageText(activityPage.toString(), 3900));
		LogUtil.w("ActivityHistory", "activityPage：" + activityPage);
		// Both clocks restart, so the next session and the still-open activity are timed from the
		// flush.
		sessionStartTime = System.currentTimeMillis();
		activityStartTime = System.currentTimeMillis();
		activityRecords.clear();
		return ret;
	}

	public static String getProvince(Context context) {
		return loadValue(context, "province", "未知");
	}

	public static String getTelephonyDeviceId(Context context) {
		String devid = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			devid = tm.getDeviceId();
			if (devid == null) {
				devid = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devid;
	}

	public static void setProvince(Context context, String value) {
		if (!value.equals("未知") || getProvince(context).equals("未知")) {
			saveValue(context, "province", value);
		}
	}

	public static String getCity(Context context) {
		return loadValue(context, "city", "未知");
	}

	public static void setCity(Context context, String value) {
		if (!value.equals("未知") || getCity(context).equals("未知")) {
			saveValue(context, "city", value);
		}
	}

	public static String getRegion(Context context) {
		return loadValue(context, "region", "未知");
	}

	public static void setRegion(Context context, String value) {
		if (!value.equals("未知") || getRegion(context).equals("未知")) {
			saveValue(context, "region", value);
		}
	}

	public static String getOperatorType(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			if (imsi != null) {
				// These IMSI prefixes map to operator codes 1 to 3; anything else, including no
				// IMSI or an error, gives "4".
				if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
					return "2";
				} else if (imsi.startsWith("46001")) {
					return "1";
				} else if (imsi.startsWith("46003")) {
					return "3";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "4";
	}

	public static void setImsiSwitch(Context context, Boolean imsiswitch) {
		saveValue(context, "IMSISwitch", imsiswitch.toString());
	}

	public static String getLastExpTime(Context context) {
		// The default sorts before any real logcat time, so with nothing stored every crash line
		// counts as new.
		return loadValue(context, "LastExpTime", "00-00 00:00:00.000");
	}

	public static void setLastExpTime(Context context, String value) {
		saveValue(context, "LastExpTime", value);
	}

	private static String trimPageText(String pageString, int maxlen) {
		if (pageString.length() <= 3900) {
			return pageString;
		}
		String shortpage = pageString.substring(0, 3900);

		String subi;
		int[] suboffset = new int[3];
		String subpageString;
		// Drops the last, possibly partial, field of the 3900-character prefix.
		subpageString = shortpage.substring(0, shortpage.lastIndexOf(","));
		String[] subpages = new String[] { "", "", "" };
		String[] subis = new String[] { "", "", "" };
		int errorIndex = 0;
		// Walks back over up to three fields, keeping the text before each in subpages; the field
		// that does not parse as a number is an activity name and sets errorIndex.
		for (int i = 0; i < 3; i++) {
			suboffset[i] = subpageString.lastIndexOf(",");
			if (suboffset[i] == -1) {
				break;
			}
			subi = subpageString.substring(suboffset[i] + 1);
			subis[i] = subi;
			subpageString = subpageString.substring(0, suboffset[i]);
			subpages[i] = subpageString;
			try {
				int timei = Integer.parseInt(subi);
			} catch (Exception e) {
				errorIndex = i;
			}
		}
		StringBuffer subshort = new StringBuffer();
		// Choosing subpages[(errorIndex + 1) % 3] makes the result end on a complete "name,stay"
		// pair: if the last field is a name, it and the interval before it are dropped; if it is a
		// stay, its whole pair and the interval before it go; if it is an interval, only that
		// goes.
		subshort.append(subpages[(errorIndex + 1) % 3]);
		LogUtil.i(subshort.toString());
		return subshort.toString();
	}

	public static String getAppName(Context context) {
		String appName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			appName = packageManager.getApplicationLabel(applicationInfo).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return appName;
	}

	public static String getScreenLandscape(Context context) {
		return loadValue(context, "ScreenLandscape", "0");
	}

	public static void setScreenLandscape(Context context, String value) {
		saveValue(context, "ScreenLandscape", value);
	}

	/**
	 * Falls back to "1.0" only when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		String version = "1.0";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getScreenPortrait(Context context) {
		return loadValue(context, "ScreenPortrait", "0");
	}

	public static void setScreenPortrait(Context context, String value) {
		saveValue(context, "ScreenPortrait", value);
	}

	final boolean isSessionTimeout() {
		// A session counts as timed out 30 seconds after it started or was last flushed.
		return System.currentTimeMillis() - sessionStartTime > 30000L;
	}

	public static String getMotionStarttime(Context context) {
		return loadValue(context, "MotionStarttime", "");
	}

	public static void setMotionStarttime(Context context, String value) {
		saveValue(context, "MotionStarttime", value);
	}

	public static String getMotionStoptime(Context context) {
		return loadValue(context, "MotionStoptime", "");
	}

	public static void setMotionStoptime(Context context, String value) {
		saveValue(context, "MotionStoptime", value);
	}

	public static String getMotionNettype(Context context) {
		return loadValue(context, "MotionNettype", "");
	}

	public static void setMotionNettype(Context context, String value) {
		saveValue(context, "MotionNettype", value);
	}

	/**
	 * 判断是否有SD卡插入
	 * 
	 * @return boolean
	 */
	public static boolean isSdCardMounted() {
		boolean flag = false;
		String mount = Environment.MEDIA_MOUNTED;
		String sdStatus = Environment.getExternalStorageState();
		if (mount.equals(sdStatus)) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 当地理位置信息缺失时，通过该方法再次尝试收集地理位置信息
	 */
	public static void fetchLocationIfMissing(Context context) {
		boolean valid = true;
		if (getCountry(context).equals("未知") || getProvince(context).equals("未知") || getCity(context).equals("未知")) {
			valid = false;
		}
		if (!valid) {
			AddressUpdater updater = new AddressUpdater(context, null);
			updater.locate();
		}
	}

	/**
	 * 获取项目的Key(AppKey)
	 */
	public static String getProjectKey(Context context) {
		String project_id = "";
		try {
			// A missing APP_KEY entry becomes the text "null" through String.valueOf; a missing
			// meta-data bundle throws and leaves "".
			project_id = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("APP_KEY"));
			LogUtil.v("getProjectKey = " + project_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return project_id;
	}

	/**
	 * 获取渠道号(APP_CHANNEL_ID)
	 */
	public static String getChannelId(Context context) {
		String channelid = "";
		try {
			channelid = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.get("APP_CHANNEL_ID"));
			LogUtil.v("channelid = " + channelid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return channelid;
	}

	public static String getChannelNum(Context context) {
		// Returns the cached value unless StringUtil.isEmpty holds for it; otherwise
		// UsrActionTool.getMyChannelId is asked, and its answer is saved for later calls.
		String mchannel = loadValue(context, "ChannelNum", null);
		if (!StringUtil.isEmpty(mchannel)) {
			LogUtil.v("channel = " + mchannel);
			return mchannel;
		}
		mchannel = UsrActionTool.getMyChannelId(context);
		LogUtil.v("channel = " + mchannel);
		saveValue(context, "ChannelNum", mchannel);
		return mchannel;
	}

}
