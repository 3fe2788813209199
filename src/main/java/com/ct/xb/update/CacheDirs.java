/*
 * Picks the directory that update downloads are written to. It uses the app-specific cache on
 * external storage when the medium is mounted and write permission is granted, and otherwise the
 * internal cache directory. It returns null only when both are unavailable, after logging a
 * warning.
 */
package com.ct.xb.update;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class CacheDirs {

	public static File getCacheDir(Context context) {
		File appCacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasStoragePermission(context)) {
			appCacheDir = getExternalCacheDir(context);
		}
		if (appCacheDir == null) {
			appCacheDir = context.getCacheDir();
		}
		if (appCacheDir == null) {
			Log.w("升级", "Can't define system cache directory! The app should be re-installed.");
		}
		return appCacheDir;
	}

	private static File getExternalCacheDir(Context context) {
		// This builds the path <external storage>/Android/data/<package name>/cache.
		File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
		File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
		if (!appCacheDir.exists()) {
			if (!appCacheDir.mkdirs()) {
				Log.w("升级", "Unable to create external cache directory");
				// Returning null here makes getCacheDir fall back to the internal cache.
				return null;
			}
			try {
				// The .nomedia marker is only attempted when the directory is first created; if
				// creating it fails, the directory is still returned.
				new File(appCacheDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				Log.i("升级", "Can't create \".nomedia\" file in application external cache directory");
			}
		}
		return appCacheDir;
	}

	private static boolean hasStoragePermission(Context context) {
		// checkCallingOrSelfPermission also covers this process's own grant, so the check works
		// outside any IPC call.
		int permission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permission == PackageManager.PERMISSION_GRANTED;
	}
}
