/*
 * Offers three ways to verify identity for an order: a device-selection popup under the bluetooth
 * image, an NFC screen, or a web upload page. The order id, ICCID and URL data read from the
 * launching intent are passed along each of these paths. When a result with code 11000 comes back,
 * the screen relays the confirmation bundle to its own caller and closes.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ct.xiaobai.ActivityStack;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.util.SignUtils;
import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.web.WebActivity;
import com.ct.xb.widget.DeviceSelectPopup;

public class IdentityVerificationActivity extends AppActivity {

    /********** 界面元素 ********/
    // 蓝牙识别
    private ImageView bluetoothView;

    // 拍摄上传
    private ImageView uploadView;

    // NFC识别
    private ImageView nfcView;

    /*********** 参数 **********/
    // 订单ID
    private String orderId = "";

    // iccid 卡号
    private String iccid = "";

    // 页面地址
    private String urlData = "";

    @Override
    public void init() {
        setContentView(R.layout.activity_identityverification);
        bluetoothView = findView(R.id.identityverification_bluetooth_iv);
        uploadView = findView(R.id.identityverification_upload_iv);
        nfcView = findView(R.id.identityverification_nfc_iv);

        bluetoothView.setOnClickListener(clickListener);
        uploadView.setOnClickListener(clickListener);
        nfcView.setOnClickListener(clickListener);

        Bundle data = getIntent().getExtras();
        // Each key is read only if present, so a missing value keeps its empty-string default.
        if (data.containsKey("orderId")) {
            orderId = data.getString("orderId");
        }
        if (data.containsKey("iccid")) {
            iccid = data.getString("iccid");
        }
        if (data.containsKey("urldata")) {
            urlData = data.getString("urldata");
        }
        // Registers with ActivityStack, whose finishAllExceptDetail is called in the upload
        // branch.
        ActivityStack.getInstance().push(this);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.identityverification_bluetooth_iv:
                    // The popup gets the same three values the NFC screen receives as extras, and
                    // is shown anchored to the bluetooth image.
                    DeviceSelectPopup deviceSelectPopup = new DeviceSelectPopup(IdentityVerificationActivity.this);
                    deviceSelectPopup.setOrderId(orderId);
                    deviceSelectPopup.setIccid(iccid);
                    deviceSelectPopup.setUrlData(urlData);
                    deviceSelectPopup.showAt(bluetoothView);
                    break;
                case R.id.identityverification_nfc_iv:
                    intent = new Intent(IdentityVerificationActivity.this, NFCIdentifyActivity.class);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("iccid", iccid);
                    intent.putExtra("urldata", urlData);
                    startActivity(intent);
                    break;

                case R.id.identityverification_upload_iv:
                    try {
                        // finishAllExceptDetail runs before the URL is built, so it has already
                        // run if encryption throws and no page opens.
                        ActivityStack.getInstance().finishAllExceptDetail();
                        intent = new Intent(IdentityVerificationActivity.this, WebActivity.class);
                        // Only the order id goes into the upload query; the query is encrypted and
                        // appended to UPLOAD_PIC_URL.
                        String query = "obj=smallWhiteObj&key=" + orderId;
                        String encrypted = SignUtils.encrypt(query, "YOUR_ENCRYPT_KEY");
                        intent.putExtra("url", AppConfig.WebUrls.UPLOAD_PIC_URL + encrypted);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code matches; only result code 11000 with data is relayed.
        if (resultCode == 11000 && data != null) {
            Intent intent = new Intent();
            intent.putExtra("orderconfim_bundle", data.getBundleExtra("orderconfim_bundle"));
            // Tags the relayed result as coming from bluetooth identification, alongside the
            // urldata this screen received.
            intent.putExtra("back_web", "bluetooth_identify");
            intent.putExtra("urldata", urlData);
            setResult(11000, intent);
            finish();
        }
        // super runs for every result, including after finish in the relayed case.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
