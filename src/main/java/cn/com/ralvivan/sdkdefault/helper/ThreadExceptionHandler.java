/*
 * Logs the name and stack trace of a thread that dies from an uncaught exception; the thread still
 * ends and nothing is rethrown.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.util.Log;

/**
 * Set on the SDK's socket threads: an exception that ends one of them is logged, not thrown on.
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ThreadExceptionHandler", "thread " + thread.getName() + " ended", ex);
	}
}
