/*
 * Collects user-behaviour events as ActionLog records and reports them as JSON. A static
 * initializer runs the private constructor once, which starts a background HandlerThread and
 * creates the shared UserAgentTracker, so the static handler and settings exist before any public
 * method runs. Lifecycle calls (onAppStart, onResume, onPause, onAppEnd) move the started, paused
 * and ended flags, while event methods post ServiceThread work to the handler. Buffered items in
 * actionItems are flushed to ActionLogDatabase by saveToDb, and uploadStoredData turns stored rows
 * into a report through buildReportJson and uploadData, clearing the database only after a
 * successful send.
 */
package cn.welravia.android.usragent;

import android.app.TabActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.welravia.android.usragent.db.ActionDbHelper;
import cn.welravia.android.usragent.db.ActionLog;
import cn.welravia.android.usragent.db.ActionLogDatabase;
import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;
import cn.welravia.android.usragent.http.StringUtil;
import cn.welravia.android.usragent.location.AddressUpdater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户行为日志。此类提供收集和保存日志的接口
 */
public class UsrActionAgent {
	/** 后台线程句柄 **/
	private static Handler handler;
	/** 是否已经发送过启动事件**/
	private static boolean started;
	/** 是否已发送结束事件 **/
	private static boolean ended;

	/** 当前在内存中的行为项目。写入数据库之后会清空 **/
	private static List<ActionLog> actionItems = new ArrayList<ActionLog>();
	/** 会话与设置信息 **/
	private static UserAgentTracker settings;
	
	/**判断应用是否已暂停状态 */
	private static boolean paused = true;
	
	/**已发送字节数**/
	private static int sentBytes;
	
	/**流量统计**/
	public static TrafficStatistics mTrafficAmount;
	

	/**
	 * 应用程序启动后的第一个页面调用此方法<br>
	 * 生成AppStart日志项目
	 * @param context 第一个activity 的上下文
	 */
	public static void onAppStart(Context context) {
		//如果系统设置为不收集日志，则退出
		if(!LogUtil.actionSwitch){
			// Lifecycle methods return here when collection has been switched off through
			// setUsrAgentActionSwitch.
			return;
		}
		//避免重复请求OnAppStart
		if(started){
			// Once started is true it is never reset, so later calls, including the one onResume
			// makes, do nothing.
			return;
		}
		
		mTrafficAmount = new TrafficStatistics(context);
		
		ActionLog action = new ActionLog();
		//AppStart	应用启动事件
		action.setActionType(0);
		action.setAppVersion(context);
		// Posted rather than run, so the event is handled on the background looper in the order it
		// was queued.
		handler.post(new ServiceThread(context, action));

		// 检查上次的异常日志
		String[] exceptions = CrashLogAnalyzer.analyseException(context);
		LogUtil.verbose("UsrActionAgent", "lastExceptionMsg" +  exceptions);
		// Indexes 0 and 1 are read, so a non-null result must have at least two entries; index 1
		// becomes the first param, index 0 the second, then the shared extra error info.
		if (exceptions != null) {
			// 有异常信息，则生成错误上报
			ActionLog crashAction = new ActionLog();
			crashAction.setActionType(8);
			crashAction.setAppVersion(context);
			crashAction.addParam(exceptions[1]);
			crashAction.addParam(exceptions[0]);
			crashAction.addParam(LogUtil.errorExtraInfo);
			handler.post(new ServiceThread(context, crashAction));
		}
		// 保存当前时间
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		// Stores the start moment as month-day and time-with-milliseconds text, with no year.
		UserAgentTracker.setLastExpTime(context, formatter.format(new Date()));
		MotionReport.start(context.getApplicationContext());
		// Set last, so an exception in crash analysis or the motion start leaves started false and
		// the next onResume calls onAppStart again.
		started = true;
	}

	/**
	 * 应用程序结束前(即kill进程前)必须调用此方法.<br>
	 * 生成AppEnd日志项目，把内存中的日志保存到数据库
	 * @param context
	 */
	public static void onAppEnd(Context context) {
		//如果系统设置为不收集日志，则退出
		if(!LogUtil.actionSwitch){
			return;
		}
		// ended makes onAppEnd run at most once and also makes every later onPause return at once.
		if(ended){
			return;
		}
		//避免结束时候重复调用了onPause
		if(!paused){
			// If the last page was never paused, settings.onPause runs first so the tracker sees
			// that pause before the page history is flushed.
			onPause(context);
		}
		
		LogUtil.info("UsrActionAgent", "onAppEnd " + context.getClass().getSimpleName());
		// Page views are buffered before the AppEnd item, so they precede it in the saved order.
		saveActivityHistory(context);

		ActionLog action = new ActionLog();
		//AppEnd	应用结束事件
		action.setActionType(1);
		action.setAppVersion(context);
		// Added directly on the calling thread instead of posted, so it is in memory before
		// saveToDb below writes the buffer.
		addUsrActionItem(context, action);
		MotionReport.stop(context.getApplicationContext());
		// 写入到数据库
		saveToDb(context);
		CustomActionAgent.saveToDB(context);
		// Set only after both saves, so an exception above leaves a later onAppEnd able to run
		// again.
		ended = true;
		LogUtil.info("UsrActionAgent", "onAppEnd over. ");
	}

	/**
	 * 收集页面浏览事件，每个子页面调用一次
	 * @param context
	 */
	public static void onResume(Context context) {
		//如果系统设置为不收集日志，则退出
		if(!LogUtil.actionSwitch){
			return;
		}
		//防止正常退出onPause两次
		paused = false;
		LogUtil.info("UsrActionAgent", "onResume " + context.getClass().getSimpleName());
		// paused was already cleared above, so a TabActivity still counts as resumed for onAppEnd
		// even though nothing else is recorded for it.
		if (context instanceof TabActivity) {
			LogUtil.warn("UsrActionAgent", "onPause/onResume should not used in tabactivity!!!");
			return;
		}

		// The first resumed page starts the app session if onAppStart was never called.
		if (!started){
			onAppStart(context);
		}

		settings.onResume(context);
		
		//保存屏幕方向
		onOrientationChange(context);
		
		//上线上报
		sendOnLineReport(context);
	}
	
	/**
	 * 判断上线上报与否，以及发送
	 * @param context
	 */
	public static void sendOnLineReport(Context context){
		// Also reached from onResume, but public, so it repeats the switch check.
		if(!LogUtil.actionSwitch){
			return;
		}
		LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here");
		//今日未上报过，则重新上报
		if (!OnlineReport.hasReportedToday(context)) {
			//获取地址信息
			LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here-> updateAddressInfo");
			// Created on the caller's thread, so this Handler binds to that thread's Looper and
			// the report later runs there, not on the agent's background handler.
			Handler onlineReportHandler = new OnlineReportHandler(context);
			LogUtil.debug("Setting", "UpdateAddressInfo");
			AddressUpdater updater = new AddressUpdater(context,onlineReportHandler);
			// The report itself is sent from onlineReportHandler.handleMessage, so it depends on
			// the updater delivering a message to that handler.
			updater.locate();
		} else {
			LogUtil.verbose("UsrActionAgent", "usragent toSendOnLineReport start here -> sndReportTodayYet");
		}
	}


	/**
	 * Any message, whatever its what value, triggers one online report.
	 */
	static final class OnlineReportHandler extends Handler{
		private Context context;
		public OnlineReportHandler(Context context){
			this.context = context;
		}
		@Override
		public final void handleMessage(Message msg){
			super.handleMessage(msg);
			LogUtil.verbose("UsrActionAgent", "toSenOnlineHandler  handleMessage:: "+msg.what);
			LogUtil.verbose("UsrActionAgent", "usragent SendOnLineReport!"); //上线上报
			ServiceThread handlerThread = new ServiceThread(context, "TYPE_ONLINE_REPORT");
			// run() is called directly, so the report executes synchronously on this handler's
			// thread rather than being queued behind other ServiceThread work.
			handlerThread.run();
		}
	}
	
	
	/**
	 * 监测应用关闭或者进入后台
	 * @param context
	 */
	public static void onPause(Context context) {
		//如果系统设置为不收集日志，则退出
		if(!LogUtil.actionSwitch){
			return;
		}
		//避免结束时候重复调用了onPause
		if(ended){
			// Once onAppEnd has finished, any further pause is ignored.
			return;
		}
		
		boolean isWifi = false; 
		
		// Set before the TabActivity check, so a paused TabActivity also stops onAppEnd from
		// calling onPause again.
		paused = true;
		LogUtil.info("UsrActionAgent", "onPause " + context.getClass().getSimpleName());
		//如果是TabActivity 则不处理
		if (context instanceof TabActivity) {
			LogUtil.warn("UsrActionAgent", "onPause/onResume should not used in tabactivity!!!");
			return;
		}

		settings.onPause(context);

		// Only a timed-out session flushes memory to the database here; otherwise items stay
		// buffered.
		if (settings.isSessionTimeout()) {
			LogUtil.info("UsrActionAgent","监测Session超时,所有内存数据写入数据库");
			ServiceThread handlerThread = new ServiceThread(context, "TYPE_SAVE_DB");
			// The save and the optional upload go to the same single-thread looper, so the save
			// always runs before the upload.
			handler.post(handlerThread);
			
			//开始上传数据的请求
			
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		    // A null result, as well as any state other than CONNECTED, is treated as no Wi-Fi.
		    NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
		    //判断wifi是否已连接
		    if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {  
		    	isWifi = true;
		    }
	                  
	        // Without connected Wi-Fi nothing is uploaded here; stored rows wait for a later
	        // upload request.
	        if(isWifi){  
	        	//直接上传数据  
	        	ServiceThread uploadHandlerThread = new ServiceThread(context, "TYPE_UPLOAD_DATA");
	    		handler.post(uploadHandlerThread);
	        }
		}
	}

	/**
	 * Turns each page name from the tracker's flushed list into a PageView (type 2) item stamped
	 * with the session start time, not the visit time; a null list adds nothing.
	 */
	private static void saveActivityHistory(Context context) {
		// 记录页面访问日志
		Vector<String> activityList = settings.flushActivityPages();
		if (activityList != null) {

			for (String s : activityList) {
				ActionLog action = new ActionLog();
				//PageView		页面浏览
				action.setActionType(2);
				action.setAppVersion(context);
				action.time = settings.getSessionStartTime(); // 时间以会话开始为准
				action.addParam(s);
				addUsrActionItem(context, action);
			}
		}
		LogUtil.verbose(" saveActivityHistory ok");
	}


	/**
	 * 收集自定义事件
	 */
	public static void onEvent(Context context, String eventName) {
		// 调用重载函数记录
		onEvent(context, eventName, "");

	}

	/**
	 * 添加带有附加信息数据的统计功能
	 * @param context 程序环境
	 * @param eventName 事件名称
	 * @param label 事件标识
	 */
	public static void onEvent(Context context, String eventName, String label) {
		// Unlike the lifecycle methods, the event methods do not check actionSwitch. Params are
		// the activity's simple class name, the event name and the label, which is empty for the
		// two-argument overload.
		ActionLog action = new ActionLog();
		action.setActionType(3);
		action.setAppVersion(context);
		action.addParam(context.getClass().getSimpleName());
		action.addParam(eventName);
		action.addParam(label);

		handler.post(new ServiceThread(context, action));
	}

	/**
	 * 收集按钮点击事件
	 *
	 * @param context
	 * @param button
	 */
	public static void onClick(Context context, String button) {
		// A single click is recorded with count 1.
		onClick(context, button, 1);
	}

	/**
	 * 收集按钮点击事件
	 *
	 * @param context
	 * @param button
	 * @param count
	 *            连续点击次数
	 */
	public static void onClick(Context context, String button, int count) {
		ActionLog action = new ActionLog();
		//Click	按钮或者其他可以点击事件被点击  	1. 页面名称 2.	按钮名称 3.	连续点击次数
		action.setActionType(4);
		action.setAppVersion(context);
		action.addParam(context.getClass().getSimpleName());
		action.addParam(button);
		// count is the third param, e.g. onClick(ctx, "ok", 3) gives params page name, ok, 3.
		action.addParam(count);// 连点次数
		handler.post(new ServiceThread(context, action));

	}

	/**
	 * 输入事件.<br>
	 * 在输入框中的内容有编辑或者失去焦点之后，调用此方法记录数据
	 *
	 * @param context  应用程序上下文
	 * @param field 输入内容的key，用来区分文本框
	 * @param input 输入内容的value
	 */
	public static void onInput(Context context, String field, String input) {
		ActionLog action = new ActionLog();
		//Input	输入事件
		//1. 页面名称 2. 文本输入框标记 3. 输入内容
		action.setActionType(5);
		action.setAppVersion(context);
		action.addParam(context.getClass().getSimpleName());
		action.addParam(field);
		action.addParam(input);

		handler.post(new ServiceThread(context, action));
	}

	/**
	 * 自定义配置改变事件
	 *
	 * @param key
	 *            key
	 * @param oldValue
	 *            原值
	 * @param newValue
	 *            新值
	 */
	public static void onCfgChg(Context context, String key, String oldValue,
			String newValue) {
		ActionLog action = new ActionLog();
		//CfgChg	自定义配置改变事件
		//1. Key 2. 原来的值 3. 改变之后的值
		action.setActionType(6);
		action.setAppVersion(context);
		action.addParam(key);
		action.addParam(oldValue);
		action.addParam(newValue);

		handler.post(new ServiceThread(context, action));
	}

	/**
	 * 收集系统自动检测到的异常事件
	 *
	 * @param context 程序环境参数
	 * @param ex      异常
	 */
	public static void onError(Context context, String ex) {
		LogUtil.debug("onError = " + ex);
		ActionLog action = new ActionLog();
		//Error	系统错误事件
		//1. 页面名称 2. 异常内容 3. 附加信息
		action.setActionType(7);
		action.setAppVersion(context);
		action.addParam(context.getClass().getSimpleName());
		action.addParam(ex);
		action.addParam(LogUtil.errorExtraInfo);

		handler.post(new ServiceThread(context, action));
	}

	/**
	 * 采集手机号的接口
	 * @param context
	 * @param phonenum
	 * @param taskCallBack 上传结果回调，用户可以在taskcallback中显示成功或者失败的操作.
	 */
	public static void onBindPhonenum(Context context, String phonenum,
			TaskCallBack taskCallBack) {
		// Only a non-empty number is sent; otherwise the callback, when given, receives Fail with
		// a message that the number is empty.
		if (!StringUtil.isEmpty(phonenum)) {
			BindPhonenumReporter.sendReport(context, phonenum, taskCallBack);
		} else {
			if (taskCallBack != null) {
				taskCallBack.Fail("号码为空");
			}
		}
	}

    /**
     * 保存屏幕方向
     * @param context
     */
    public static void onOrientationChange(Context context){
        Configuration conf = context.getResources().getConfiguration();
    	int ori = conf.orientation;
    	// parseInt throws NumberFormatException if the stored value is not a decimal integer.
    	if (ori == Configuration.ORIENTATION_LANDSCAPE) {
    		// Each call adds one to a stored decimal counter, e.g. a stored 3 becomes 4 while in
    		// landscape; buildReportJson resets both counters to 0, and other orientation values
    		// change neither.
    		UserAgentTracker.setScreenLandscape(context, Integer.toString(Integer.parseInt(UserAgentTracker.getScreenLandscape(context)) + 1));
    	} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
    		UserAgentTracker.setScreenPortrait(context, Integer.toString(Integer.parseInt(UserAgentTracker.getScreenPortrait(context)) + 1));
    	}
    }
    
	/**	上传流量数据使用情况
	 * @param context 上下文环境参数
	 * @param trafficType 流量数据类型
	 * @param mobile 移动网络流量
	 * @param wifi wifi流量
	 */
	static void reportTrafficEvent(Context context, int trafficType, long mobile, long wifi) {
		// Type 10 params are, in order, the traffic type, the mobile amount and the Wi-Fi amount.
		ActionLog action = new ActionLog();
		//Traffic	流量使用情况
		action.setActionType(10);
		action.setAppVersion(context);
		action.addParam(trafficType);
		action.addParam(mobile);
		action.addParam(wifi);

		handler.post(new ServiceThread(context, action));
	}

	/**
	 * 请求上传已保存的数据
	 * @param context
	 */
	public static void onUploadData(Context context) {
		// Not gated by actionSwitch; the upload runs later on the background handler.
		ServiceThread handlerThread = new ServiceThread(context, "TYPE_UPLOAD_DATA");
		handler.post(handlerThread);
	}
	
	/**添加一条动作记录
	 * @param context
	 * @param action
	 */
	static void addUsrActionItem(Context context, ActionLog action) {
		// actionType is held as text, so crash items (type 8) match "8". They skip the buffer:
		// memory is flushed to the database, then the item alone is uploaded, and only on failure
		// does it fall through and get buffered like any other item.
		if(action.actionType.equals(String.valueOf(8))){
			saveToDb(context);
			List<ActionLog> items = new ArrayList<ActionLog>();
			items.add(action);
			String data = buildReportJson(context, items);
			boolean result = uploadData(context, data);
			if(result){
				LogUtil.info("UsrActionAgent", "addUsrActionItem发送成功!");
				return;
			} else {
				LogUtil.error("UsrActionAgent", "addUsrActionItem发送失败!");
			}
		}
		LogUtil.verbose("addUsrActionItem  usrAction=" + action.toString());
		actionItems.add(action);
		// The threshold is strict: sizes 1 to 50 stay in memory and the 51st item triggers the
		// write.
		if (actionItems.size() > 50) {
			LogUtil.info("UsrActionAgent","项目数量超过预设,写入数据库");
			saveToDb(context);
		}
	}

	public static void setDebugMode(boolean debug) {
		LogUtil.debugMode = debug;
	}

	/**
	 * 开启或关闭收集日志功能
	 *
	 * @param active true或false
	 */
	public static void setUsrAgentActionSwitch(boolean active){
		LogUtil.actionSwitch = active;
	}

	/**
	 * 设置是否开启采集imsi功能
	 * @param active true或false
	 */
	public static void setIMSISwitch(Context context, Boolean active){
		UserAgentTracker.setImsiSwitch(context, active);
	}

	private UsrActionAgent(){
		// One background thread serves all posted work, so ServiceThread tasks run one at a time
		// in post order.
		HandlerThread handlerThread = new HandlerThread("UsrActionAgent");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		settings = new UserAgentTracker();
	}
	
	static {
		// The instance is built only for the constructor's effect on the static fields and is then
		// discarded.
		new UsrActionAgent();
	}	
	  
	/**
	 * save the items in memory to database
	 *
	 * @param context
	 */
	static void saveToDb(Context context) {
		LogUtil.verbose("UsrActionAgent","saveToDB:-- ");
		ActionLogDatabase db = new ActionLogDatabase(context);
		db.insertAll(actionItems);
		// Cleared only after insertAll returns, so an exception during the insert leaves the items
		// buffered.
		actionItems.clear();
	}
	

	static boolean uploadStoredData(Context context){
		// Flushing first makes the upload include items still held in memory.
		saveToDb(context);
		
		ActionLogDatabase db = new ActionLogDatabase(context);
		List<ActionLog> items = db.loadAll();
		String data = buildReportJson(context, items);
		// null means there were no rows or JSON building failed; both return true and nothing is
		// cleared.
		if(data == null) {
			LogUtil.info("UsrActionAgent", "数据库为空,无需发送");
			return true;
		}
		boolean result = uploadData(context, data);
		
		if(result){
			LogUtil.info("UsrActionAgent", "clearDB");
			// Rows are removed only after a successful report; on failure they stay for the next
			// attempt.
			db.clearAll();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 上传数据
	 */
	private static boolean uploadData(Context context, String data){
		UserAgentTracker.fetchLocationIfMissing(context);
		ReportClient rc = new ReportClient(context);
		boolean ret = rc.reportBehaviorPulse(data);
		LogUtil.info("UsrActionAgent", "系统事件，uploaddata:" + data);
		LogUtil.info("UsrActionAgent", "系统事件，result:" + ret);
		// Counts the payload length plus 30 on every call whatever the result, e.g. a
		// 100-character payload adds 130.
		sentBytes +=data.length() + 30;
		return ret;
	}

	private static String buildReportJson(Context context, List<ActionLog> items) {
		// With an empty list the orientation event below is not added and the counters are not
		// reset.
		if(items.size() == 0){
			return null;
		}
		
		ActionDbHelper.SystemInfo systemInfo = ActionDbHelper.getSystemInfo(context);

		JSONObject root = new JSONObject();
		try{
			root.put("projectid",UserAgentTracker.getProjectKey(context));
			root.put("termid", systemInfo.deviceId);
			JSONArray jArrEvent = new JSONArray();
			root.put("events", jArrEvent);
			for (ActionLog usrAction : items) {
				JSONObject jObjEvent = new JSONObject();
				jObjEvent.put("type", "" + usrAction.actionType);
				jObjEvent.put("time", ActionDbHelper.formatTime(usrAction.time));
				jObjEvent.put("appver", usrAction.appVersion);
				// Params become objects with positional string ids, e.g. params Main, ok, 3 give
				// id "0" with Main, id "1" with ok and id "2" with 3.
				int index = 0;
				JSONArray jArrParams = new JSONArray();
				for(String key : usrAction.params){
					JSONObject jObjParam = new JSONObject();
					jObjParam.put("id", ""+index);
					jObjParam.put("value", key);
					jArrParams.put(jObjParam);
					index ++;
				}
				jObjEvent.put("params", jArrParams);
				jArrEvent.put(jObjEvent);
			}
			
			//添加用户手机屏幕方向
			JSONObject jObjEvent9= new JSONObject();
			// Each non-empty report ends with one extra type 9 event stamped with the current
			// time, carrying the landscape count as id 0 and the portrait count as id 1.
			jObjEvent9.put("type", "9");
			jObjEvent9.put("time", ActionDbHelper.formatTime(System.currentTimeMillis()));
			jObjEvent9.put("appver", UserAgentTracker.getAppVersion(context));
			JSONArray jArrParams9 = new JSONArray();
			//添加横屏数据
			JSONObject jObjParam = new JSONObject();
			jObjParam.put("id", "0");
			jObjParam.put("value", UserAgentTracker.getScreenLandscape(context));
			jArrParams9.put(jObjParam);
			//添加竖屏数据
			jObjParam = new JSONObject();
			jObjParam.put("id", "1");
			jObjParam.put("value", UserAgentTracker.getScreenPortrait(context));
			jArrParams9.put(jObjParam);
			
			jObjEvent9.put("params", jArrParams9);
			jArrEvent.put(jObjEvent9);

			//生成数据之后重置为0
			UserAgentTracker.setScreenLandscape(context, "0");
			UserAgentTracker.setScreenPortrait(context, "0");
			return root.toString();
		} catch (JSONException e) {
			// A JSON error falls through to return null, which callers treat as nothing to send.
			e.printStackTrace();
		}

		return null;
	}
}
