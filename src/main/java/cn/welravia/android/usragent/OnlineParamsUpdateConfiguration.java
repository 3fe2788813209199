/*
 * Lets the app start an online-parameter update and read the stored values back.
 * updateOnlineConfig and getConfigParams both create a new OnlineParamsUpdater for this context.
 * The status constants pair each code with its message, and the listener is held statically, so it
 * is shared by all instances.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import org.json.JSONArray;

/**
 * @description 在线参数配置管理类
 */
public class OnlineParamsUpdateConfiguration {

	private Context context;
	
	public static final String SUCCESS_PARAMS_YES = "00";
	public static final String SUCCESS_PARAMS_YES_MSG = "获取数据成功，有参数更新";
	public static final String SUCCESS_PARAMS_NO = "01";
	public static final String SUCCESS_PARAMS_NO_MSG = "获取数据成功，无参数更新";
	public static final String FAIL_PARAMS = "02";
	public static final String FAIL_PARAMS_MSG = "获取数据失败";
	public static final String NO_NETWORK = "03";
	public static final String NO_NETWORK_MSG = "无网络信息";
	public static final String FAIL_ACCESS = "04";
	public static final String FAIL_ACCESS_MSG = "访问服务器失败";
	public static final String UPDATETIME = "updateTime";
	/**
	 * Static, so setting it in any instance replaces it for all of them.
	 */
	static OnlineConfigureListener configureListener;
	
	public interface OnlineConfigureListener{
		
		public void onDataReceived(String status, String message, JSONArray params) ;
	}
	

	
	public OnlineParamsUpdateConfiguration(Context context){
		this.context = context;
	}

	/**
	 * 开始在线参数获取
	 */
	public void updateOnlineConfig(){
		OnlineParamsUpdater updater =new OnlineParamsUpdater(context);
		updater.requestUpdate();	
	}
	
	/**
	 * 根据key获取相应的参数
	 * @param key 参数名
	 * @return 参数值，不存在时为空字符串
	 */
	public String getConfigParams(String key) {
		OnlineParamsUpdater updater = new OnlineParamsUpdater(context);
		// Values come from the updater's prefs, and missing keys give an empty string.
		return updater.prefs.getString(key, "");
	}
	
	/**
	 * 设置监听器
	 */
	public void setOnlineConfigureListener(OnlineConfigureListener listener){
		OnlineParamsUpdateConfiguration.configureListener = listener;		
	}
	
	/**
	 * 移除监听器
	 */
	public void removeOnlineConfigureListener(OnlineConfigureListener listener){
		// Clears whichever listener is set, whatever argument is passed.
		OnlineParamsUpdateConfiguration.configureListener = null;
	}

}
