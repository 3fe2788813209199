/*
 * Sends report JSON to fixed HTTP endpoints as a single URL-encoded form field, whose name depends
 * on the kind of report. Most methods wrap the post in a PostTask, an AsyncTask that runs postForm
 * on a background thread and hands the response body, or null, to a ResultListener on the main
 * thread. reportBehaviorPulse instead calls postForm directly and blocks its caller. Online pulse
 * reports are bracketed by PulseState: onReportStart runs after launch, and postForm calls
 * onReportEnd on every outcome.
 */
package cn.welravia.android.usragent.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.welravia.android.usragent.pulse.PulseState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class ReportClient {
	private final String _onlinePulseReportUrl = "http://www.report-server.example:9010/tss/api/terminfo/onlinepulse.do";
	private final String _motionReportUrl = "http://www.report-server.example:9010/tss/api/terminfo/motionpulse.do";
	private final String _behaviorReportUrl = "http://www.report-server.example:9010/tss/api/terminfo/behaviorpulse.do";

	private final String _updateReportUrl = "http://www.report-server.example:9010/tss/api/termupdate/chkupdate4android.do";

	private final String _onLineParamUrl = "http://config.report-server.example:10000/component/api/component/onlineparam/getonlineparam.do";

	private final String _bindPhoneUrl = "http://www.report-server.example:9010/tss/api/terminfo/phonebind.do";

	private final Context context;

	public ReportClient(Context c) {
		this.context = c;
	}

	/**
	 * Returns true once the task is launched, not when the server accepts the report; the outcome
	 * reaches only resultListener. false means creating or starting the task threw.
	 */
	public final boolean reportOnlinePulse(String jsonData,
			ResultListener resultListener) {
		try {
			PostTask pt = new PostTask(context, "", this._onlinePulseReportUrl,
					resultListener);
			pt.silent = true;
			pt.execute(new String[] { "onlinePulseRequest", jsonData });
			// This runs right after execute. postForm later calls onReportEnd for any URL
			// containing "onlinepulse", whether the post succeeds, gets a non-200 status or
			// throws.
			PulseState.onReportStart();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public final boolean reportMotionPulse(String jsonData,
			ResultListener resultListener) {
		try {
			PostTask pt = new PostTask(context, "", this._motionReportUrl,
					resultListener);
			pt.silent = true;
			pt.execute(new String[] { "motionPulseRequest", jsonData });
			LogUtil.note("motionReport execute start over!");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs the post on the calling thread, so it can block for up to the 10 s connect timeout and
	 * the 20 s read timeout. Returns true only when the body is JSON whose replycode is "00". A
	 * null body, bad JSON or a missing replycode all give false.
	 */
	public final boolean reportBehaviorPulse(String jsonData) {
		try {
			List<NameValuePair> nvs = new ArrayList<NameValuePair>();
			nvs.add(new BasicNameValuePair("behaviorPulseRequest", jsonData));
			String result = this.postForm(this._behaviorReportUrl, nvs);
			if (result == null) {
				return false;
			}
			JSONObject jo = new JSONObject(result);
			return "00".equals(jo.getString("replycode"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * As with the pulse reports, true only means the check was launched, and the body arrives at
	 * resultListener.
	 */
	public final boolean checkUpdate(String jsonData,
			ResultListener resultListener) {
		try {
			PostTask pt = new PostTask(context, "", this._updateReportUrl,
					resultListener);
			pt.silent = true;
			pt.execute(new String[] { "checkUpdate2Request", jsonData });

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public final boolean fetchOnlineParam(String jsonData,
			ResultListener resultListener) {
		try {
			PostTask pt = new PostTask(context, "", this._onLineParamUrl,
					resultListener);
			pt.silent = true;
			pt.execute(new String[] { "onlineParamRequest", jsonData });

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public final boolean bindPhone(String jsonData,
			ResultListener resultListener) {
		try {
			PostTask pt = new PostTask(context, "", this._bindPhoneUrl,
					resultListener);
			pt.silent = true;
			pt.execute(new String[] { "bindRequest", jsonData });
			LogUtil.note("motionReport execute start over!");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds a fresh DefaultHttpClient on each call with a 10 s connect timeout, a 20 s socket
	 * timeout, redirects on and a fixed user agent. It posts nvs encoded as UTF-8 and returns the
	 * body only on status 200. Any other status or an exception returns null.
	 */
	private String postForm(String url, List<NameValuePair> nvs) {
		try {
			HttpPost m = new HttpPost(url);
			BasicHttpParams hp = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(hp, 10000);
			HttpConnectionParams.setSoTimeout(hp, 20000);
			HttpClientParams.setRedirecting(hp, true);
			HttpProtocolParams.setUserAgent(hp, "CDMA+WLAN");
			HttpClient hc = new DefaultHttpClient(hp);
			m.setEntity(new UrlEncodedFormEntity(nvs, "UTF-8"));
			HttpResponse response = hc.execute(m);
			LogUtil.info("Communication",
					"httpResponse: "
							+ response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				String temp = EntityUtils.toString(response.getEntity());
				// The body is read into temp before shutdown, which releases the client's
				// connections.
				hc.getConnectionManager().shutdown();
				LogUtil.info("Communication", "httpResponse[OK]: " + temp);
				// Each of the three exits ends the pulse state for an "onlinepulse" URL, so every
				// onReportStart from reportOnlinePulse gets a matching end.
				if(url.contains("onlinepulse")){
					// 在线脉冲上报成功
					PulseState.onReportEnd();
				}
				return temp;
			} else {
				String temp = "httpResponse[NG]:"
						+ response.getStatusLine().getStatusCode();
				hc.getConnectionManager().shutdown();
				if(url.contains("onlinepulse")){
					PulseState.onReportEnd();
				}
				LogUtil.warn("Communication", "httpResponse[NG]:" + temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(url.contains("onlinepulse")){
				PulseState.onReportEnd();
			}
			LogUtil.error("Communication", "runHttpPost Exception: " + e.toString());
		}
		return null;

	}

	/**
	 * A one-shot task for a single post. execute takes the form field name and then the JSON data.
	 * A new instance is needed for each request, because an AsyncTask runs only once.
	 */
	final class PostTask extends AsyncTask<String, Void, String> {
		private Context context;
		private String message;
		private String url;
		/**
		 * This is read in onPreExecute, so it must be set before execute. Every caller here sets
		 * it to true, so no dialog is shown.
		 */
		private boolean silent = false;
		private String result = "";
		private ProgressDialog pd;
		private ResultListener callback;

		public PostTask(Context context, String message, String url,
				ResultListener callback) {
			this.context = context;
			this.message = message;
			this.url = url;
			this.callback = callback;
		}

		// 非静默模式下显示进度框
		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (!silent) {
				pd = new ProgressDialog(context, 0);
				pd.setTitle("通讯中");
				pd.setCanceledOnTouchOutside(false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// cancel(true) interrupts the background thread. A cancelled AsyncTask
						// calls onCancelled instead of onPostExecute, so the callback is not
						// invoked.
						PostTask.this.cancel(true);
					}
				});
				pd.setCancelable(true);

				pd.setMessage(message);

				pd.show();
			}
		}

		// 后台线程中发送网络请求
		@Override
		protected final String doInBackground(String... params) {
			LogUtil.debug("Communication",
					"doInBackground. " + Thread.currentThread().getId() + ":"
							+ Thread.currentThread().getName());

			String paramsKey = params[0];
			String paramsValue = params[1];
			LogUtil.info("Communication", "paramsKey:" + paramsKey);
			// The whole JSON payload is written to the log.
			LogUtil.info("Communication", "paramsValue:" + paramsValue);
			List<NameValuePair> nvs = new ArrayList<NameValuePair>();
			nvs.add(new BasicNameValuePair(paramsKey, paramsValue));
			result = ReportClient.this.postForm(this.url, nvs);
			return result;
		}

		// 将请求结果交给回调，并关闭进度框
		@Override
		protected final void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread. callback must be non-null, and it receives null when
			// postForm failed. The dialog is dismissed only after the callback returns.
			this.callback.excute(result);
			if (!silent) {
				pd.dismiss();
			}
		}
	}

	 public interface ResultListener {
		 /**
		  * paramString is the response body on HTTP 200, and null otherwise.
		  */
		 public abstract void excute(String paramString);
	 }
}
