/*
 * Runs an app-update check against the server through ReportClient and shows the result to the
 * user. checkReleaseVer(int) sends the project key and current app version, and resultListener
 * handles the reply: it records today's date, builds a non-cancelable AlertDialog whose buttons
 * get this helper and the download path, or shows toasts when toasts are enabled. The setters must
 * be called before checkReleaseVer, because the listener reads the shared fields only when the
 * reply arrives. checkReleaseVer(CheckUpdateCallBack) sends the same request but only passes the
 * parsed reply to the caller.
 */
package cn.welravia.android.usragent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.welravia.android.usragent.http.LogUtil;
import cn.welravia.android.usragent.http.ReportClient;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP更新帮助类
 */
public class AppUpdateHelper {

    /**
     * Used for toasts, preferences and the update dialog; showing an AlertDialog on Android needs
     * a context that has a window, such as an Activity.
     */
    Context context;
    /**
     * Overwritten on every checkReleaseVer(int) call, even one skipped by the daily interval, and
     * left package-visible so the button listeners, which receive this helper, can read it.
     */
    int downloadMethod = DOWNLOAD_METHOD.BY_ITSELF;
    /**
     * 版本检查间隔
     */
    private int updateInterval = UPDATE_INTERVAL.NONE;
    private boolean toastEnabled = false;
    private String dialogTitle;
    private String dialogMessage;
    private String positiveText;
    private String negativeText;
    /**
     * Boxed, and null until set by setDialogMessageShow or filled with true by the default dialog
     * texts; under a forced update a null here fails when unboxed and ends in the error toast.
     */
    Boolean downloadNow;
    /**
     * Once true it stays true for this helper, so the default title and button texts are never
     * restored.
     */
    private Boolean dialogCustomized = false;
    /**
     * Recomputed from each update reply and kept in this helper for the button listeners.
     */
    boolean forceUpdate = false;
    /**
     * Stored for the button listeners; nothing in this class invokes it.
     */
    ForceExitCallBack forceExitCallBack = null;
    /**
     * 下载方式
     */
    public static class DOWNLOAD_METHOD {

        /**
         * 使用内部下载策略
         */
        public static int BY_ITSELF = 1;

        /**
         * 使用浏览器下载更新
         */
        public static int BY_BROWSER = 2;
    }

    /**
     * 检查更新时间间隔
     */
    public static class UPDATE_INTERVAL {

        /**
         * 无间隔
         */
        public static int NONE = 1;

        /**
         * 间隔一天
         */
        public static int DAY = 2;
    }

    public AppUpdateHelper(Context context) {
        this.context = context;
    }

    /**
     * 检测新版本
     *
     * @param downloadMethod DOWNLOAD_METHOD
     */
    public void checkReleaseVer(int downloadMethod) {

        // Stored before the interval check, so a skipped check still changes the method the
        // listeners see.
        this.downloadMethod = downloadMethod;

        if (toastEnabled) {
            Toast.makeText(context, "检测新版本,请稍候...", Toast.LENGTH_LONG).show();
        }

        // The date is compared as a yyyyMMdd string (four-digit year, then two-digit month and
        // day); it is written only after a "00" reply, so failed checks do not block a retry the
        // same day.
        if (updateInterval == UPDATE_INTERVAL.DAY) {
            if (UserAgentTracker
                    .getLastUpdateDate(context).equals(
                            String.format("%1$tY%1$tm%1$td",
                                    Calendar.getInstance()))) {

                // 不需要重复提示版本
                LogUtil.debug("We have confirm app version yet today,so skip this time!");
                return;
            }
        }

        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("projectid", UserAgentTracker.getProjectKey(context));
            jsonobj.put("appver", UserAgentTracker.getAppVersion(context));
            ReportClient client = new ReportClient(context);
            // A false return means the request did not go out; otherwise the reply is handled by
            // resultListener.
            if (!client.checkUpdate(jsonobj.toString(), resultListener)) {
                LogUtil.warn("UpdateHelper", "checkUpdate NG!");
                if (toastEnabled) {
                    Toast.makeText(context, "更新中止：更新出错！",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            // A failure building the request is only printed; no toast is shown even when toasts
            // are enabled.
            e.printStackTrace();
        }
    }

    /**
     * 设置是否显示提示窗口
     *
     * @param enabled true 显示提示
     */
    public void setToastEnable(boolean enabled) {
        // Controls every progress, up-to-date and error toast shown by checkReleaseVer(int) and
        // resultListener.
        this.toastEnabled = enabled;
    }

    /**
     * 设置更新版本检查间隔
     *
     * @param updateInterval UPDATE_INTERVAL
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * 设置显示对话框信息
     *
     * @param dialogTitle     标题
     * @param dialogMessage   信息
     * @param positiveText    确定按钮文字
     * @param negativeText    取消按钮文字
     * @param isDownloadIncon 是否是下载操作
     */
    public void setDialogMessageShow(String dialogTitle, String dialogMessage,
                                     String positiveText, String negativeText, Boolean isDownloadIncon) {
        // Setting this stops resultListener from filling in its default title, message and button
        // texts.
        this.dialogCustomized = true;
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.downloadNow = isDownloadIncon;
    }

    /**
     * 设置强制退出回调函数
     *
     * @param callBack 回调函数
     */
    public void setForceExitCallBack(ForceExitCallBack callBack) {
        this.forceExitCallBack = callBack;
    }

    /**
     * 升级结果监听器
     */
    private ReportClient.ResultListener resultListener = new ReportClient.ResultListener() {
        @Override
        public void excute(String result) {
            LogUtil.info("UpdateHelper", "result:" + result);
            // A null result is shown as a network problem, separately from a server reply that is
            // not "00".
            if (result != null) {
                try {
                    JSONObject jsonobj = new JSONObject(result);
                    // A missing replycode throws JSONException, and a non-string value throws
                    // ClassCastException; both end in the catch below and the error toast.
                    String replycode = (String) jsonobj.get("replycode");
                    if (replycode.equals("00")) {
                        LogUtil.warn("UpdateHelper",
                                "We get return code : Communication.MSG_SUCC");
                        String today = String.format("%1$tY%1$tm%1$td",
                                Calendar.getInstance());
                        // The date is saved before isupdate is read, so with UPDATE_INTERVAL.DAY
                        // even an "already latest" reply suppresses further checks for the rest of
                        // the day.
                        UserAgentTracker.setLastUpdateDate(context,
                                today);
                        String isupdate = jsonobj.getString("isupdate");
                        // The reply marks an available update with "0"; any other value is treated
                        // as already up to date.
                        if (isupdate.equals("0")) {
                            String appver = jsonobj.getString("appver");
                            String publog = jsonobj.getString("publog");
                            String apppath = jsonobj.getString("apppath");
                            String forceupdate = jsonobj
                                    .getString("forceupdate");
                            // A forceupdate of "0" marks the update as forced; any other value
                            // leaves it optional.
                            forceUpdate = forceupdate != null && forceupdate.equals("0");
                            if (!dialogCustomized) {
                                dialogTitle = UserAgentTracker
                                        .getAppName(context);
                                dialogMessage = "发现新版本 " + appver + "\n";
                                positiveText = "立即升级";
                                negativeText = "下次再说";
                                downloadNow = true;
                            }
                            // 如果是强制更新
                            if (forceUpdate) {
                                // 如果是下载文件，取消键改为 "退出"
                                if (downloadNow) {
                                    // With the default texts, downloadNow is true, so a forced
                                    // update shows "立即升级" and "退出软件" instead of "立即升级" and "下次再说".
                                    negativeText = "退出软件";
                                } else { // 否则确定键改为 "退出"
                                    positiveText = "退出软件";
                                }
                            }

                            StringBuffer sb = new StringBuffer();
                            sb.append(dialogMessage);
                            // The release log goes after the version line, each followed by a
                            // newline.
                            publog += "\n";
                            sb.append(publog);
                            // Both button listeners get this helper and apppath, so they can read
                            // downloadMethod, forceUpdate and forceExitCallBack.
                            Dialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(dialogTitle)
                                    .setMessage(sb.toString())
                                    .setPositiveButton(positiveText,
                                            new UpdatePositiveButtonListener(AppUpdateHelper.this, context, apppath))
                                    .setNegativeButton(negativeText,
                                            new UpdateNegativeButtonListener(AppUpdateHelper.this, context, apppath)).create();
                            dialog.setCanceledOnTouchOutside(false);// 点击Dialog外部区域不关闭Dialog
                            // With touch-outside and the Back key both unable to dismiss it, the
                            // dialog closes only through one of its two buttons.
                            dialog.setCancelable(false);
                            dialog.show();
                            // The key listener is attached after show() and consumes only the
                            // search key; every other key falls through to the dialog's default
                            // handling.
                            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog,
                                                     int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {//拦截按键事件
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            LogUtil.debug("UpdateHelper", "###Current App is the latest!###");
                            if (toastEnabled) {
                                Toast.makeText(context, "当前为最新版本！",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // 升级失败，MSG_FAIL
                        LogUtil.warn("UpdateHelper",
                                "We get return code : Communication.MSG_FAIL");
                        if (toastEnabled) {
                            Toast.makeText(context, "更新中止：更新出错！",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (toastEnabled) {
                        Toast.makeText(context, "更新中止：更新出错！",
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // 异常处理
                if (toastEnabled) {
                    Toast.makeText(context, "出错了，请检查网络！",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * 版本检查回调接口
     */
    public interface CheckUpdateCallBack {

        /**
         * 完成
         *
         * @param isSuccess       是否成功
         * @param isUpdate        是否更新
         * @param appver          最新版本
         * @param publog          更新日志
         * @param apppath         下载路径
         * @param isforcetoupdate 是否强制更新
         */
        void onCallBack(Boolean isSuccess, Boolean isUpdate, String appver,
                        String publog, String apppath, Boolean isforcetoupdate);
    }

    /**
     * 检测新版本，结果通过回调返回
     *
     * @param callBack 回调函数
     */
    public void checkReleaseVer(final CheckUpdateCallBack callBack) {

        // Unlike checkReleaseVer(int), this ignores toastEnabled and updateInterval, saves no
        // check date and shows no dialog.
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject();
            jsonobj.put("projectid", UserAgentTracker.getProjectKey(context));
            jsonobj.put("appver", UserAgentTracker.getAppVersion(context));
            ReportClient.ResultListener resultLs = new ReportClient.ResultListener() {
                @Override
                public void excute(String result) {
                    LogUtil.info("UpdateHelper", "result:" + result);
                    if (result != null) {
                        try {
                            JSONObject jsonobj = new JSONObject(result);
                            String replycode = (String) jsonobj.get("replycode");
                            if (replycode.equals("00")) {
                                String isupdate = jsonobj.getString("isupdate");
                                if (isupdate.equals("0")) {
                                    String appver = jsonobj.getString("appver");
                                    String publog = jsonobj.getString("publog");
                                    String apppath = jsonobj.getString("apppath");
                                    String forceupdate = jsonobj
                                            .getString("forceupdate");
                                    // Same rule as the dialog path: forceupdate "0" means the
                                    // update is forced.
                                    boolean isforcetoupdate = (forceupdate != null && forceupdate.equals("0"));
                                    callBack.onCallBack(true, true, appver, publog, apppath, isforcetoupdate);
                                } else {
                                    // 无须版本更新
                                    callBack.onCallBack(true, false, null, null, null, null);
                                }
                            } else {
                                // A reply whose code is not "00" reports failure with no other
                                // values.
                                callBack.onCallBack(false, null, null, null, null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unparsable reply or a missing field also reports failure, so the
                            // caller gets exactly one callback for every reply.
                            callBack.onCallBack(false, null, null, null, null, null);
                        }
                    } else {
                        callBack.onCallBack(false, null, null, null, null, null);
                    }
                }
            };

            ReportClient client = new ReportClient(context);
            // The returned boolean is not checked here; the caller learns the outcome only through
            // callBack.
            client.checkUpdate(jsonobj.toString(), resultLs);

        } catch (JSONException e) {
            // If the request JSON cannot be built, no request is sent and callBack is never
            // invoked.
            e.printStackTrace();
        }
    }

    /**
     * 强制更新应用回调接口
     */
    public interface ForceExitCallBack {

        /**
         * Takes no arguments and returns nothing.
         */
        void onCallBack();
    }
}
