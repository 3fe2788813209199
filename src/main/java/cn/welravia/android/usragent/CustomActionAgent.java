/*
 * Collects custom events, caches them in memory, saves them to a database and uploads them as one
 * JSON batch. sendCustomReport builds an ActionRecord and posts it to a background HandlerThread.
 * addEvent queues records and flushes them to the database once the list grows past 500.
 * uploadEvents first flushes the list, then sends every stored record and clears the database only
 * after a successful report.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.welravia.android.usragent.db.ActionDbHelper;
import cn.welravia.android.usragent.db.ActionRecord;
import cn.welravia.android.usragent.db.CustomerActionDb;
import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomActionAgent {

	/**
	 * Shared in-memory queue; saveToDB empties it after every write.
	 */
	private static List<ActionRecord> s_eventList;
	private static Handler handler;

	static {
		// Creating one instance when the class loads sets up the static list and handler; each
		// later construction replaces both and starts another thread.
		new CustomActionAgent();
	}

	public CustomActionAgent() {
		
		s_eventList = new ArrayList<ActionRecord>();
		
		HandlerThread handlerThread = new HandlerThread("CustomActionAgent");
		handlerThread.start();
		
		//初始化一个异步线程
		handler = new Handler(handlerThread.getLooper()); 

	}

	/**
	 * attributes must be non-null, with String keys and non-null values, because each key is cast
	 * and each value has toString() called on it.
	 */
	public static void sendCustomReport(Context context, String eventId, Map attributes) {
		
        // 开关关闭时不记录事件
		if (!LogUtil.enabled) return;
		
		//FOR DEBUG START 
        String debugStr ="sendCustomReport,eventid=" + eventId;
        //FOR DEBUG END 
        
		ActionRecord record = new ActionRecord();
		record.setActionType(eventId);
		record.loadAppVersion(context);

        // 最多记录 15 个参数
        int maxsize = 15;
        // At most 15 attributes are kept; which ones depends on the map's iteration order.
        int i = 0;
		for (Object key : attributes.keySet()) {
			String keyStr = (String) key;
            record.putParam(keyStr, attributes.get(keyStr).toString());
        	
			//FOR DEBUG START
            debugStr+=" :: "+keyStr+"="+attributes.get(keyStr).toString()+"; ";
            //FOR DEBUG END
            
            if(++i>=maxsize) break;
		}
      
		//FOR DEBUG START 
        LogUtil.trace(debugStr);
        //FOR DEBUG END 
        
		handler.post(new ServiceThread(context,record));
	}

	/**
	 * 事件记录到队列中
	 */
	static void addEvent(Context context, ActionRecord record) {

		// The list is flushed when it reaches 501 records, so at most 500 wait in memory.
		CustomActionAgent.s_eventList.add(record);
		if (CustomActionAgent.s_eventList.size() > 500L) {
			LogUtil
					.info("CustomActionAgent", "项目数量超过预设,写入数据库");
			saveToDB(context);
		}
	}

	/**
	 * 事件记录到数据库
	 */
	static void saveToDB(Context context) {
		
		LogUtil.info("CustomActionAgent", "Custom saveToDB:");
		CustomerActionDb eventDb = new CustomerActionDb(context);
		eventDb.saveAll(CustomActionAgent.s_eventList);
		// Cleared only after saveAll returns, so the records are in the database before they leave
		// memory.
		CustomActionAgent.s_eventList.clear();
	}
	
	/**
	 * 从数据库读取事件并上传到服务器
	 * @return 无需发送或发送成功时为 true
	 */
	static boolean uploadEvents(Context context) {
		// Flushing first means events still in memory are part of this upload.
		saveToDB(context);
		CustomerActionDb eventDb = new CustomerActionDb(context);
		List<ActionRecord> records = eventDb.loadAll();
		String postData = buildEventsJson(context,records);
		// A null also comes back when building the JSON fails; that case is reported as an empty
		// database and returns true, and the stored rows stay for the next upload.
		if(postData == null) {
			LogUtil.info("CustomActionAgent", "数据库为空,无需发送");
			return true;
		}
        
		UserAgentTracker.fetchLocationIfMissing(context);
		
		ReportClient iReportClient = new ReportClient(context);
		
        boolean result = iReportClient.reportBehaviorPulse(postData);
        
		//FOR DEBUG START
        LogUtil.trace("CustomActionAgent", "自定义事件，postdata:" + postData);
        LogUtil.trace("CustomActionAgent", "自定义事件，result:" + result);
        //FOR DEBUG END	
		
		if(result) {
			LogUtil.trace("CustomActionAgent", "clearDB");
			// Rows are deleted only after a successful report; on failure they stay and are sent
			// again next time.
			eventDb.clearAll();
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * {"projectid":"","termid":"","events":[{"type":"","time":"","appver":"","params":[{"id":"","value":""}]}]}
	 * @return 无记录或出错时为 null
	 */
	private static String buildEventsJson(Context context, List<ActionRecord> records) {

		// An empty list gives null, so no empty batch is ever sent.
		if(records.size()==0) return null;
		
		ActionDbHelper.SystemInfo sysInfo = ActionDbHelper.getSystemInfo(context);
		JSONObject jsonobj = new JSONObject();
		
		JSONArray jsonArray = new JSONArray();
		try {

			jsonobj.put("projectid", UserAgentTracker.getProjectKey(context));
			jsonobj.put("termid", sysInfo.deviceId);

			for (ActionRecord record : records) {
				JSONObject recordJson = new JSONObject();
				recordJson.put("type", "" + record.getActionType());
				// Each record's time is formatted through ActionDbHelper.formatTime.
				recordJson.put("time", ActionDbHelper.formatTime(record.getTime()));
				recordJson.put("appver", record.getAppVersion());
				JSONArray jsonParamsArray = new JSONArray();
				Map<String, String> params = record.getParams();
				for ( String key : params.keySet()) {
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("id", key);
					// Each parameter becomes an {"id","value"} pair in the record's params array.
					jsonParam.put("value",params.get(key).toString());
					jsonParamsArray.put(jsonParam);
				}
				//完成 params 数组
				recordJson.put("params", jsonParamsArray);
				jsonArray.put(recordJson);
			}
			
			jsonobj.put("events", jsonArray);
			return jsonobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
