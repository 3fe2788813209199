/*
 * Handles the negative button of the app update dialog, reading the helper's flags at click time.
 * When downloadNow is false, it first checks that the SD card is mounted, then starts the
 * download, either in a browser or through ApkDownloadTask. When downloadNow is true and
 * forceUpdate is set, it ends the app. UpdatePositiveButtonListener runs the same steps with the
 * downloadNow test reversed, so for one helper exactly one of the two buttons downloads.
 */
package cn.welravia.android.usragent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 取消键监听
 */
class UpdateNegativeButtonListener
implements DialogInterface.OnClickListener {
    private final Context context;
    private final String downloadUrl;
    private AppUpdateHelper helper;

    UpdateNegativeButtonListener(AppUpdateHelper appUpdateHelper, Context c, String url) {
        this.helper = appUpdateHelper;
        this.context = c;
        this.downloadUrl = url;
    }

    @Override
    public void onClick(DialogInterface v, int buttonId) {
        if (!this.helper.downloadNow) {
            // Without a mounted card, a long toast is shown and nothing is downloaded.
            if (!UserAgentTracker.isSdCardMounted()) {
                Toast.makeText(this.helper.context, "\u5b58\u50a8\u5361\u672a\u63d2\u5165\uff0c\u4e0b\u8f7d\u4e2d\u6b62\uff01", Toast.LENGTH_LONG).show();
                return;
            }
            if (this.helper.downloadMethod == AppUpdateHelper.DOWNLOAD_METHOD.BY_BROWSER) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(this.downloadUrl);
                intent.setData(content_url);
                this.context.startActivity(intent);
            } else {
                ApkDownloadTask task = new ApkDownloadTask(this.context);
                task.execute(new String[]{this.downloadUrl});
            }
        } else if (this.helper.forceUpdate) {
            UsrActionAgent.onAppEnd(this.helper.context);
            if (this.helper.forceExitCallBack != null) {
                this.helper.forceExitCallBack.onCallBack();
            }
            System.exit(0);
        }
    }
}
