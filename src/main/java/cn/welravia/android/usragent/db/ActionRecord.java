/*
 * Holds one user action in memory: its creation time, action type, app version and a map of extra
 * string params. CustomerActionDb writes these params to the PID/PVAL columns and reads them back.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;

import cn.welravia.android.usragent.UserAgentTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * time starts as the construction moment in epoch milliseconds, and actionType starts as the
 * string "-1". appVersion stays null until loadAppVersion or setAppVersion is called.
 */
public final class ActionRecord {
	/**
	 * 用户操作数据产生的时间
	 */
	private long time = System.currentTimeMillis();

	/**
	 * 用户操作类型
	 */
	private String actionType = String.valueOf(-1);

	/**
	 * 应用版本号
	 */
	private String appVersion;

	/**
	 * 扩展参数
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	public final String getActionType() {
		return actionType;
	}

	public final void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public final String getAppVersion() {
		return appVersion;
	}

	public final void loadAppVersion(Context mContext) {
		appVersion = UserAgentTracker.getAppVersion(mContext);
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public final void putParam(String k, String v) {
		// A null key or value is dropped silently, so a stored value is never null. A key of 50 or
		// more characters keeps its first 48, so 60 characters become 48. A value of 3900 or more
		// keeps its first 3899 plus a marker line. A repeated key replaces the earlier value.
		if (k == null || v == null) {
			return;
		}
		if(k!= null && k.length() >=50){
			k = k.substring(0,48);
		}
		if(v!= null && v.length() >=3900){
			v = v.substring(0, 3899) + "\n ......more...... \n";
		}
		params.put(k, v);
	}
	public final Map<String, String> getParams() {
		// Returns the live map, not a copy, so changes made through it show in the record.
		return params;
	}
}
