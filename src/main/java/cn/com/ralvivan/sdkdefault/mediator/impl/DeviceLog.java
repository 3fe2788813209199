/*
 * Passes the tag and the message straight to Log.d; nothing here turns the output off.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.util.Log;

/**
 * The SDK's debug log: one line to the Android log under the given tag.
 */
public class DeviceLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
