/*
 * Downloads an update package over HTTP into the external storage root, shows progress in a
 * horizontal dialog, and on success opens the system installer for it. The constructor shows the
 * dialog at once. doInBackground then runs downloadFile, which publishes one size announcement
 * (first value 0) followed by percentage steps that onProgressUpdate renders. The saved file's
 * package name and signatures must match the running app, or the file is deleted and the download
 * fails. Cancelling the dialog cancels the task, which ends the read loop and dismisses the dialog
 * through onCancelled.
 */
package cn.welravia.android.usragent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import cn.welravia.android.usragent.http.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

final class ApkDownloadTask extends AsyncTask {

	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * File name shared by the download and the install intent: the host package name plus ".apk".
	 */
	private String apkName;

	@Override
	protected final Object doInBackground(Object... params) {

		// execute must be given a String[] whose first element is the URL; the cast fails for any
		// other array type.
		String apkurl = ((String[]) params)[0];
		boolean result = downloadFile(apkurl);
		LogUtil.v("UpdateHelper", "downFile result:" + result);
		return result;
	}

	public ApkDownloadTask(Context context) {
		super();
		this.context = context;
		this.apkName = context.getPackageName() + ".apk";
		progressDialog = new ProgressDialog(this.context, 0);
		progressDialog.setTitle("正在下载");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				// Backing out of the dialog cancels the task with interruption, so the read loop
				// stops at its next isCancelled check.
				cancel(true);
			}
		});
		progressDialog.setCancelable(true);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("文件大小:确认中...");
		progressDialog.show();
		setProgressText(progressDialog, "文件已下载" + 0 + "KB");
	}

	@SuppressWarnings("unchecked")
	private static void setProgressText(ProgressDialog progressDialog, String text) {
		try {
			Class c = progressDialog.getClass();
			Class t[] = new Class[1];
			t[0] = java.lang.String.class;
			Method setNumMethod;
			setNumMethod = c.getMethod("setProgressNumberFormat", t);
			Object v[] = new Object[1];
			v[0] = text;
			setNumMethod.invoke(progressDialog, v);
		} catch (Exception e) {
			LogUtil.e("UpdateHelper", "setProgressNumberFormat ng");
		}
	}

	@Override
	protected final void onPostExecute(Object params) {
		Boolean result = (Boolean) params;
		progressDialog.dismiss();
		if (result) {
			LogUtil.v("updateApp Start!");
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The flag is needed because the stored context may not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), apkName)),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		} else {
			Toast.makeText(context, "程序下载出错,更新中止...", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Object values[]) {
		Long progress[] = (Long[]) values;
		// A first value of 0 only comes from the size announcement, because percentage steps start
		// at 1; it shows the total size in KB.
		if (progress[0] == 0L) {
			progressDialog.setMessage("文件大小:" + String.format("%dKB", progress[1] / 1024L));
			return;
		} else {
			// Downloaded KB is percent times total bytes divided by 100*1024: at 50% of 204800
			// bytes, 50*204800/102400 = 100 KB.
			setProgressText(progressDialog, "文件已下载" + (progress[0] * progress[1]) / 102400L + "KB");
			progressDialog.setProgress(progress[0].intValue());
			return;
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		progressDialog.dismiss();
	}

	private boolean downloadFile(String updateUrl) {
		try {
			URL u = new URL(updateUrl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(16000);
			conn.connect();
			// Any status outside 200 to 299 fails the download.
			if (conn.getResponseCode() / 100 != 2) {
				return false;
			}
			long totalSize = conn.getContentLength();
			// An unknown length (-1) or an empty body is treated as failure, since the percentages
			// need a positive total.
			if (totalSize < 1L) {
				return false;
			}
			long progressSize = 0L;
			// 向进度框中添加内容
			Long progress[] = new Long[2];
			progress[0] = 0L;
			progress[1] = totalSize;
			publishProgress(progress);
			File file = new File(Environment.getExternalStorageDirectory(), apkName);
			FileOutputStream fos = new FileOutputStream(file);
			InputStream inputStream = conn.getInputStream();
			long lastDate = System.currentTimeMillis();
			long lastSize = progressSize;
			while (!isCancelled()) {
				byte[] buffer = new byte[1024];
				int l = inputStream.read(buffer);
				if (l == -1) {
					break;
				}
				fos.write(buffer, 0, l);
				progressSize += l;

				// Publishes when the whole percent differs from the last published step; lastSize
				// then advances by one, so a jump of several percent is reported one step per
				// following chunk.
				if ((progressSize * 100) / totalSize != lastSize) {
					// 每1%才刷新进度条
					lastSize++;

					progress = new Long[2];
					progress[0] = lastSize;
					progress[1] = totalSize;
					publishProgress(progress);

				}
			}
			fos.flush();
			fos.close();
			// On cancellation the signature check is skipped; AsyncTask then hands the result to
			// onCancelled, not onPostExecute.
			if (!isCancelled() && !isSignedLikeThisApp(file)) {
				LogUtil.e("UpdateHelper", "downFile: package signature mismatch");
				file.delete();
				return false;
			}
		} catch (Exception e) {
			LogUtil.e("UpdateHelper", "downFile:" + e.toString());
			return false;
		}
		return true;

	}

	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null) {
				return false;
			}
			// The package name and the full signature arrays, element by element and in order,
			// must match the installed app; any lookup failure counts as a mismatch.
			return context.getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
