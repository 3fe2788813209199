/*
 * Downloads an APK named by the "url" intent extra on the IntentService worker thread, writes it
 * into the directory from CacheDirs, and shows percentage progress in an ongoing notification with
 * id 0. After the stream ends, the file is kept only if its package name and signatures match the
 * installed app. In that case an install intent is started and the notification is removed. Any
 * exception, including a signature mismatch, cancels the notification, resets
 * AppConfig.offlineMode and shows a message through MainActivity.instance. Streams that are still
 * open are closed in finally.
 */
package com.ct.xb.update;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ct.xiaobai.MainActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 下载服务
 * 
 */
public class DownloadService extends IntentService {

	/**
	 * Both fields are reassigned at the start of each onHandleIntent call, and showProgress
	 * depends on that having happened first.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;


	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 定义系统缺省的通知
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		// This flag is cleared after the whole stream has been read, or when the download fails.
		AppConfig.offlineMode = true;
		String appName = getString(getApplicationInfo().labelRes);
		int icon = getApplicationInfo().icon;
		notificationBuilder.setContentTitle(appName).setSmallIcon(icon);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		notificationBuilder.setTicker("掌上助手正在下载中..");

		String url = intent.getStringExtra("url");
		FileOutputStream output = null;
		InputStream input = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 使用 GET 方法
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			// 建立连接, 同时是获得响应头的 IO 操作
			connection.connect();
			// 响应头部获取文件大小
			long fileLength = connection.getContentLength();
			long downloadedSize = 0;
			input = connection.getInputStream();
			File cacheDir = CacheDirs.getCacheDir(this);
			// For a url ending in "/files/app.apk" the name is "app.apk"; a url with no "/" gives
			// lastIndexOf -1, so the whole url becomes the name.
			String apkName = url.substring(url.lastIndexOf("/") + 1, url.length());
			// 实例化输出流
			File apkFile = new File(cacheDir, apkName);
			output = new FileOutputStream(apkFile);
			// This 10 KB buffer bounds each read, so progress is recomputed at least once per 10
			// KB written.
			byte data[] = new byte[1024 * 10];
			int count;
			int lastRate = 0;
			while ((count = input.read(data)) != -1) {
				// 进度计算
				downloadedSize += count;
				output.write(data, 0, count);
				// 计算出百分比, 千万记得要转成 long(否则直接 int 计算后精度被截断变成了0)
				int rate = fileLength > 0 ? (int) (100 * downloadedSize / fileLength) : 0;
				// 更新通知栏进度
				if (rate != lastRate) {
					showProgress(rate);
				}
				lastRate = rate;
			}
			AppConfig.offlineMode = false;
			// The stream is closed before the signature check so the archive on disk is complete;
			// setting it to null stops finally from closing it again.
			output.close();
			output = null;
			if (!hasSameSignature(apkFile)) {
				apkFile.delete();
				throw new IOException("apk signature mismatch");
			}
			// 下载完毕取消通知
			installApk(apkFile);
			notificationManager.cancel(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DownloadService", "download apk file error");
			AppConfig.offlineMode = false;
			notificationManager.cancel(0);
			MainActivity.instance.showMessage("下载功能损坏,请您到应用市场进行升级!");
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
				}
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
		}
	}

	private void showProgress(int percent) {
		notificationBuilder.setContentText(getString(R.string.android_auto_update_download_progress, percent))
				.setProgress(100, percent, false);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		notificationManager.notify(0, notificationBuilder.build());
	}

	private boolean hasSameSignature(File apkFile) {
		PackageManager pm = getPackageManager();
		// getPackageArchiveInfo parses the downloaded file and returns null when it is not a
		// readable package.
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same number of signatures, each equal in the same order.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			// Mode 644 makes the file readable by the package installer, which runs as another app
			// and would otherwise be unable to open it in the internal cache.
			ProcessBuilder chmod = new ProcessBuilder("chmod", "644", apkFile.toString());
			chmod.start();
		} catch (IOException e) {
		}
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from a Service context rather than an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
