/*
 * Reads the project key and channel ID from UserAgentTracker, with a process-wide override for the
 * channel.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import cn.welravia.android.usragent.http.StringUtil;

public class UsrActionTool {
	
	private static String dynamicChannelId = "";
	
	/**
	 * 获取当前接入应用的appKey
	 * @param context
	 * @return appKey
	 * **/
	public static String get189AppKey(Context context){
		return UserAgentTracker.getProjectKey(context);
	}
	
	
	/**
	 * 获取当前应用的渠道ID.
	 * 如果已动态设置渠道号，则返回设置的值，否则返回保存的渠道ID
	 * 
	 * @param context
	 * @return channelId
	 * **/
	public static String getMyChannelId(Context context){
		// While StringUtil.isEmpty accepts the override, including its initial empty value, the
		// stored channel ID is returned instead.
		if(!StringUtil.isEmpty(dynamicChannelId)){
			return dynamicChannelId;
		}
		return UserAgentTracker.getChannelId(context);
	}

	
	/**
	 * 动态设置渠道号
	 * 调用此方法后，getMyChannelId()都是返回设置的值
	 * */
	public static void setDynamicChannelId(String channelId){
		dynamicChannelId = channelId;
	}
}
