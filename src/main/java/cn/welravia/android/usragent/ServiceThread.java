/*
 * Runs one background task chosen by a type string: adding a usage or custom action item, saving
 * both agents' data to the database, uploading both agents' stored data, or sending the online
 * report. The item constructors fix the type, the string constructor takes any of the other types,
 * and unknown types are only logged.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import cn.welravia.android.usragent.db.ActionLog;
import cn.welravia.android.usragent.db.ActionRecord;
import cn.welravia.android.usragent.http.LogUtil;

final class ServiceThread implements Runnable {
	
	private final static Object lock = new Object();
	private final String TAG = "ServiceThread";
	private String type;
	private Context context;
	private ActionLog item;
	private ActionRecord customItem;
	
	public ServiceThread(Context context,String type) {
		this.context = context;
		this.type = type;
	}
	
	public ServiceThread(Context context,ActionLog item) {
		this.context = context;
		this.type = "TYPE_ADD_ITEM";
		this.item = item;
	}
	
	public ServiceThread(Context context,ActionRecord customItem) {
		this.context = context;
		this.type = "CUSTOMTYPE_ADD_ITEM";
		this.customItem = customItem;
	}
	
	@Override
	public void run() {	
		// While LogUtil.enabled is false nothing runs, including saves, uploads and reports.
		if (!LogUtil.enabled) return;
		LogUtil.info(TAG, "TYPE:" + type);
		if (type.equals("TYPE_ADD_ITEM")) {
			UsrActionAgent.addUsrActionItem(context, item);
		} else if(type.equals("CUSTOMTYPE_ADD_ITEM")){
			CustomActionAgent.addEvent(context, customItem);
		} else if (type.equals("TYPE_SAVE_DB")) {
			LogUtil.verbose("TYPE_SAVE_DB start");
			// Usage actions are saved before custom events.
			UsrActionAgent.saveToDb(context);
			CustomActionAgent.saveToDB(context);
			LogUtil.verbose("TYPE_SAVE_DB ok");
		} else if (type.equals("TYPE_UPLOAD_DATA")) {	
			UsrActionAgent.uploadStoredData(context);
			CustomActionAgent.uploadEvents(context);
		} else if (type.equals("TYPE_ONLINE_REPORT")) {
			OnlineReport mOnlineReport = new OnlineReport(context);
			mOnlineReport.sendReport();
		} else{
			LogUtil.error(TAG, "Undefined Type:" + type);
		}
		
	}
}
