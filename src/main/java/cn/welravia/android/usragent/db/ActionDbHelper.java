/*
 * Creates and versions the SQLite database that stores action logs. It holds two tables:
 * UsrActionLogs with five fixed text params, and CustomerActionLogs with fifteen PID/PVAL column
 * pairs named by the arrays below. Subclasses such as CustomerActionDb inherit this open helper
 * and the column arrays, and they do the reads and writes. It also offers a time formatter and a
 * builder for device info.
 */
package cn.welravia.android.usragent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import cn.welravia.android.usragent.DeviceUuid;
import cn.welravia.android.usragent.UserAgentTracker;
import cn.welravia.android.usragent.http.LogUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ActionDbHelper extends SQLiteOpenHelper {
	/**
	 * PID参数字段
	 */
	protected final static String[] pidColumns = { "PID0", "PID1", "PID2",
			"PID3", "PID4", "PID5", "PID6", "PID7", "PID8", "PID9", "PID10",
			"PID11", "PID12", "PID13", "PID14", };

	/**
	 * PID参数值字段
	 */
	protected final static String[] pvalColumns = { "PVAL0", "PVAL1", "PVAL2",
			"PVAL3", "PVAL4", "PVAL5", "PVAL6", "PVAL7", "PVAL8", "PVAL9",
			"PVAL10", "PVAL11", "PVAL12", "PVAL13", "PVAL14", };

	public ActionDbHelper(Context context) {
		// This is version 3. When an installed database has another version, onUpgrade runs and
		// every stored row is dropped.
		super(context, "UsrAction.db", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.trace("UsrActionDB onCreate");
		String sql = "CREATE TABLE IF NOT EXISTS UsrActionLogs "
				+ "( ITEM_ID INTEGER primary key autoincrement,"
				+ "TIME INTEGER, APP_VER TEXT, ACT_TYP TEXT, "
				+ "PARAMS1 TEXT, PARAMS2 TEXT, "
				+ "PARAMS3 TEXT, PARAMS4 TEXT, PARAMS5 TEXT)";
		db.execSQL(sql);

		LogUtil.trace("CustumerActionDB onCreate");
		sql = "CREATE TABLE IF NOT EXISTS CustomerActionLogs "
				+ "( ITEM_ID INTEGER primary key autoincrement,"
				+ "TIME INTEGER, APP_VER TEXT, ACT_TYP TEXT, ";
		int i;
		// The loop writes the first 14 pairs, each ending in a comma. The pair at the final index
		// is added after the loop with the closing parenthesis, so the column list has no trailing
		// comma.
		for (i = 0; i < (pidColumns.length - 1 ); i++) {
			sql = sql + pidColumns[i] + " TEXT, " + pvalColumns[i] + " TEXT, ";
		}
		sql = sql + pidColumns[i] + " TEXT, " + pvalColumns[i] + " TEXT) ";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS UsrActionLogs";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS CustomerActionLogs";
		db.execSQL(sql);
		// Recreating both tables after the drops means an upgrade keeps the schema but loses every
		// logged row.
		this.onCreate(db);
	}

	/**
	 * 格式化日期显示，时间为0时返回"-"
	 * 
	 * @param time
	 */
	public static String formatTime(long time) {
		String timeStr = "-";
		// Zero means unset and is shown as "-". Any other value is read as epoch milliseconds and
		// formatted in the default time zone.
		if (time != 0) {
			Timestamp ts = new Timestamp(time);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeStr = sdf.format(ts);
		}
		return timeStr;
	}

	public static final class SystemInfo {
		public String deviceId = "";
		public String model = "";
	}
	
	public static SystemInfo getSystemInfo(Context context) {
		SystemInfo info = new SystemInfo();
		// 设备ID
		new DeviceUuid(context);
		info.deviceId = DeviceUuid.getDeviceUuid();

		UserAgentTracker.getAppVersion(context);
		// 机型
		info.model = Build.MANUFACTURER + " " + Build.MODEL;
		// Every "&" in the manufacturer and model text becomes "_", so "A&B X1" turns into "A_B
		// X1".
		info.model = info.model.replace("&", "_");

		// 省份
		UserAgentTracker.getProvince(context);
		// 地市
		UserAgentTracker.getCity(context);
		// 区县
		UserAgentTracker.getRegion(context);

		return info;
	}
}
