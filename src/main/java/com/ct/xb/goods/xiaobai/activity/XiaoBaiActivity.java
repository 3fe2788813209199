/*
 * Starts reading the inserted SIM card as soon as the screen opens, then goes back to the UI
 * thread to show a failure message or pass the ICCID on and close. The gotourl extra is handed on
 * unchanged.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xiaobai.R;
import com.sunrise.icardreader.model.IDReadCardInfo;

import sunrise.newlandpos.NewLandPosCardReader;

/**
 * 小白卡: reads the blank SIM's ICCID with the terminal's card reader, then opens AuthActivity with
 * the extras iccid and gotourl.
 */
public class XiaoBaiActivity extends AppActivity {
    private TextView statusView;
    private String gotourl;

    @Override
    public void init() {
        setContentView(R.layout.activity_xiaobai);
        statusView = findView(R.id.xiaobai_status_tv);
        gotourl = getIntent().getStringExtra("gotourl");
        statusView.setText("正在读取SIM卡…");
        // The read runs on its own thread, so init returns at once with the waiting text shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readCard();
            }
        }).start();
    }

    private void readCard() {
        NewLandPosCardReader reader = new NewLandPosCardReader();
        IDReadCardInfo info = null;
        // The reader is disconnected only after a successful connect; a failed connect leaves info
        // null.
        if (reader.connectDevice(this)) {
            info = reader.readCardInfo();
            reader.disconnectDevice();
        }
        // Only a reply whose retCode equals RES_CARD_SUCCESS yields the ICCID; no connection, no
        // reply, any other code or a null ICCID all lead to the failure text.
        final String iccid = info != null && IDReadCardInfo.RES_CARD_SUCCESS.equals(info.retCode) ? info.ICCID : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (iccid == null) {
                    statusView.setText("读取SIM卡失败，请插入小白卡后重试");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("iccid", iccid);
                bundle.putString("gotourl", gotourl);
                ActivityLauncher.startActivity(XiaoBaiActivity.this, AuthActivity.class, bundle);
                // finish removes this screen, so going back from AuthActivity skips it.
                finish();
            }
        });
    }
}
