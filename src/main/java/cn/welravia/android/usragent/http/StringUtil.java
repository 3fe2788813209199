/*
 * Static string helpers; the private constructor keeps the class from being instantiated.
 */
package cn.welravia.android.usragent.http;

import android.content.Context;

/**
 * 字符串工具
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * A string of only spaces is not empty here.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 推送设备令牌。本SDK不接入推送服务，没有令牌时返回 null（上线上报中不带 devicetoken 字段）
	 */
	public static String getDeviceToken(Context context) {
		return null;
	}
}
