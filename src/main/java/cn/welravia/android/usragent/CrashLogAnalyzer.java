/*
 * Extracts the newest crash trace from the device's AndroidRuntime error log and classifies it.
 * runLogcat dumps the log once and keeps it only if it mentions an exception. analyseException
 * keeps lines newer than the stored last exception time and strips their time and tag prefix. It
 * returns {summary, trace}: the summary is "usragent" when the trace names this library's package,
 * or a pickSummary line when it names only the host app. It returns null when nothing qualifies.
 */
package cn.welravia.android.usragent;

import android.content.Context;

import cn.welravia.android.usragent.http.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析最后的异常日志
 */
public final class CrashLogAnalyzer {

	private static String ownPackageName = "cn.welravia.android.usragent";
	private static String packageName;
	private static String logcatCommand = "logcat -d -v time -s AndroidRuntime:e ";
	private static String logTag = "LastException";

	/**
	 * 提取最近的异常。 关键字：packagename, usragent（usragent包异常时使用）
	 * 
	 * @param context
	 * @return {summary, exception}
	 */
	static String[] analyseException(Context context) {
		packageName = context.getPackageName();
		String logcatResult = runLogcat(logcatCommand);
		String[] result = null;
		if (logcatResult == null) {
			return result;
		}

		// 07-03 12:14:26.220: E/AndroidRuntime(910): FATAL EXCEPTION:***
		Pattern r = Pattern.compile("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.\\d\\d\\d[:]* [A-Za-z]/[A-Za-z0-9\\.]+\\([ ]*\\d*\\):");
		if (logcatResult.contains(packageName) || logcatResult.contains(ownPackageName)) {
			LogUtil.d(logTag, "have mypkg exception log");
			String exceptionString = "";
			String appExceptionTime = UserAgentTracker.getLastExpTime(context);
			String[] lines = logcatResult.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String time = lines[i].substring(0, appExceptionTime.length());
				// Timestamps are fixed-width "MM-dd HH:mm:ss.SSS", so string comparison orders
				// them: "07-03 12:14:26.220" beats the default "00-00 00:00:00.000". A January
				// line after a stored December time is also kept, to cover the change of year.
				if (time.compareTo(appExceptionTime) > 0 || time.substring(0, 2).equals("01") && appExceptionTime.substring(0, 2).equals("12")) {
					Matcher m = r.matcher(lines[i]);
					// The pattern removes the leading time, level/tag and process id, leaving only
					// the message text.
					String filteredLine = m.replaceAll("") + "\n";
					exceptionString += filteredLine;
				}
			}
			if (!exceptionString.equals("")) {
				if (exceptionString.contains(ownPackageName)) {
					// 自身包异常
					LogUtil.d(logTag, "after filter:" + exceptionString);
					result = new String[2];
					result[0] = "usragent";
					result[1] = exceptionString;
				} else if (exceptionString.contains(packageName)) {
					// mybe my pages exception
					LogUtil.d(logTag, "after filter:" + exceptionString);
					result = new String[2];
					result[0] = pickSummary(exceptionString);
					result[1] = exceptionString;
				}
			} else {
				LogUtil.d(logTag, "after filter:null");
			}
		} else {
			LogUtil.d(logTag, "NO contains packageName");
		}

		if (result != null) {
			LogUtil.d(logTag, "analyseException result=<" + result[0] + ">," + result[1]);
		}
		return result;
	}

	private static String pickSummary(String exceptionString) {
		if (exceptionString == null) {
			return "";
		}
		String[] lines = exceptionString.split("\n");

		String result = lines[0];
		Boolean notFound = true;
		for (int i = 0; i < lines.length; i++) {
			// A "Caused by: " line names the root cause, so it wins; without one, the line just
			// before the first stack frame is used, falling back to the first line.
			if (lines[i].trim().startsWith("Caused by: ")) {
				result = lines[i];
				notFound = false;
				break;
			}
		}

		if (notFound) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].trim().startsWith("at ")) {
					int j = i - 1;
					if (j >= 0) {
						result = lines[j];
						break;
					}
				}
			}
		}

		LogUtil.d(result);

		// Longer summaries are cut to their first 499 characters.
		if (result.length() > 500) {
			result = result.substring(0, 499);
		}

		return result;
	}

	/**
	 * 执行logcat命令，输出中不含exception或执行出错时返回null
	 * 
	 * @param cmd
	 * @return output
	 */
	private static String runLogcat(String cmd) {
		try {
			String output = "";
			Process p = Runtime.getRuntime().exec(cmd);
			InputStreamReader reader = new InputStreamReader(p.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(reader, 1024);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				output += line + "\n";
			}
			p.destroy();
			// The check ignores case; output without the word is discarded and null is returned.
			if (output.toLowerCase().contains("exception")) {
				return output;
			}
		} catch (Exception localException) {
			LogUtil.e(logTag, "onError Exception");
		}
		return null;
	}
}
