/*
 * Routes the SDK's log calls to android.util.Log and holds the SDK's public on/off flags. Verbose
 * and debug output is written only while debugMode is true; info, warning and error output is
 * always written. The many overloads are aliases. Each one-argument form uses the default tag, and
 * each named form (verbose, trace, note, debug, log, info, warn, error) forwards to the one-letter
 * method of the same level.
 */
package cn.welravia.android.usragent.http;

import android.util.Log;

/**
 * 日志工具及采集开关
 */
public final class LogUtil {

	private static final String TAG = "UsrAgent";

	/** 是否收集用户行为日志 **/
	public static boolean actionSwitch = true;
	/** 是否记录、保存和上传事件 **/
	public static boolean enabled = true;
	/** 调试模式下输出调试级日志 **/
	public static boolean debugMode = false;
	/** 错误事件的附加信息 **/
	public static String errorExtraInfo = "";

	private LogUtil() {
	}

	public static void v(String msg) { v(TAG, msg); }
	/**
	 * String.valueOf turns a null message into the text "null".
	 */
	public static void v(String tag, String msg) { if (debugMode) Log.v(tag, String.valueOf(msg)); }
	public static void verbose(String msg) { v(TAG, msg); }
	public static void verbose(String tag, String msg) { v(tag, msg); }
	public static void trace(String msg) { v(TAG, msg); }
	public static void trace(String tag, String msg) { v(tag, msg); }
	public static void note(String msg) { v(TAG, msg); }

	public static void d(String msg) { d(TAG, msg); }
	public static void d(String tag, String msg) { if (debugMode) Log.d(tag, String.valueOf(msg)); }
	public static void debug(String msg) { d(TAG, msg); }
	public static void debug(String tag, String msg) { d(tag, msg); }
	public static void log(String msg) { d(TAG, msg); }
	public static void log(String tag, String msg) { d(tag, msg); }

	public static void i(String msg) { i(TAG, msg); }
	public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
	public static void info(String msg) { i(TAG, msg); }
	public static void info(String tag, String msg) { i(tag, msg); }

	/**
	 * There is no one-argument w; warn(msg) supplies the default tag instead.
	 */
	public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
	public static void warn(String msg) { w(TAG, msg); }
	public static void warn(String tag, String msg) { w(tag, msg); }

	public static void e(String msg) { e(TAG, msg); }
	public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
	public static void error(String msg) { e(TAG, msg); }
	public static void error(String tag, String msg) { e(tag, msg); }
}
