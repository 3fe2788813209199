/*
 * Reads and writes app data in a SharedPreferences file named after the package with a "_Data"
 * suffix. The file is opened once and cached in a static field. Every write uses commit, which
 * saves synchronously and blocks the calling thread until it finishes.
 */
package com.ct.xb.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	public static SharedPreferences prefs;


	public  static SharedPreferences getPrefs(Context context){
		// Only the first call's context opens the file. Later calls return the cached instance and
		// use their context for nothing.
		if(prefs == null)
			prefs = context.getSharedPreferences(context.getPackageName()+"_Data",
					Context.MODE_MULTI_PROCESS);
		return prefs;
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String getString(Context context, String key) {
		// Returns "" when the key is missing.
		return getPrefs(context).getString(key, "");
	}
	
	public static String getString(Context context, String key, String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString(key, value);
		editor.commit();
	}
}
