package com.ct.xb.goods.xiaobai.activity;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xiaobai.R;

/**
 * ID-card check over NFC, started with the extras orderId, iccid and urldata.
 */
public class NFCIdentifyActivity extends AppActivity {
    private String orderId;
    private String iccid;
    private String urldata;

    @Override
    public void init() {
        setContentView(R.layout.activity_nfcidentify);
        orderId = getIntent().getStringExtra("orderId");
        iccid = getIntent().getStringExtra("iccid");
        urldata = getIntent().getStringExtra("urldata");
    }
}
