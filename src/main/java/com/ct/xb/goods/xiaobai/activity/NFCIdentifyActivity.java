/*
 * Tag handling moves across threads: onNewIntent takes the tag on the UI thread, readCard talks to
 * the card and sends the request from a worker thread, and every screen change is posted back to
 * the UI thread. Tags reach onNewIntent because the pending intent relaunches this same activity
 * with SINGLE_TOP. The extras are read once in init and kept in fields for the choice of request
 * and for the final page URL.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.IdentityVerifyResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.tools.AppIdentity;
import com.ct.xb.common.tools.DeviceUtil;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ID-card check over NFC, started with the extras orderId, iccid and urldata. While the screen is
 * in front, a card laid on the phone is handed to it (foreground dispatch, IsoDep). Its record file
 * is read as it is, undecoded, and sent as Base64 with the card's id as uuid: XT with an order id or
 * no iccid, else YuYue with the iccid. The server decodes the record and returns the card's fields,
 * which are shown. After a success the order's web page opens, as on the reader screens.
 */
public class NFCIdentifyActivity extends AppActivity {
    /** SELECT (by file id) of the card's record file 0101. */
    private static final byte[] SELECT_RECORD = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x01};
    /** Bytes asked for by each READ BINARY; the last part ends with 6282 (end of file). */
    private static final int PART = 0xE0;

    /**
     * orderId decides which verify request is sent; urldata is the path placed between the base
     * URL and the signed query of the result page.
     */
    private String orderId;
    private String iccid;
    private String urldata;
    /**
     * Null on devices without NFC; onResume and onPause both check it, so such a device only shows
     * the message and never gets tags.
     */
    private NfcAdapter nfcAdapter;
    private TextView statusText, nameText, sexText, nationText, birthText, addressText, cardNumberText,
            officeText, periodText;

    @Override
    public void init() {
        setContentView(R.layout.activity_nfcidentify);
        orderId = getIntent().getStringExtra("orderId");
        iccid = getIntent().getStringExtra("iccid");
        urldata = getIntent().getStringExtra("urldata");
        statusText = findView(R.id.nfc_status_tv);
        nameText = findView(R.id.nfc_name_tv);
        sexText = findView(R.id.nfc_sex_tv);
        nationText = findView(R.id.nfc_nation_tv);
        birthText = findView(R.id.nfc_birth_tv);
        addressText = findView(R.id.nfc_address_tv);
        cardNumberText = findView(R.id.nfc_cardnumber_tv);
        officeText = findView(R.id.nfc_office_tv);
        periodText = findView(R.id.nfc_period_tv);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            statusText.setText("本机不支持NFC");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Points back at this activity with SINGLE_TOP, so a tag is delivered to onNewIntent
            // of the running instance instead of starting a new one.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Only tags that offer IsoDep are delivered, and only while this screen is resumed.
            nfcAdapter.enableForegroundDispatch(this, intent,
                    new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][] {{IsoDep.class.getName()}});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Android allows foreground dispatch only while the activity is resumed, so it is
            // turned off in onPause and on again in every onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a tag is ignored, and the status line keeps its previous text.
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        statusText.setText("正在读取身份证，请勿移开…");
        // transceive blocks, so the card is read on a new thread and each tag starts its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readCard(tag);
            }
        }).start();
    }

    private void readCard(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);
        // Stays null after any IOException from connect, select or read; that null is the only
        // failure signal checked below.
        String record = null;
        try {
            isoDep.connect();
            record = Base64.encodeToString(readRecord(isoDep), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed in finally, so the tag connection is released even after a failed read
                // and before the network step starts.
                isoDep.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (record == null) {
            showStatus("读取身份证失败，请重新贴卡");
            return;
        }
        showStatus("正在验证，请稍等...");
        // Still on the worker thread; the card's id bytes are turned into hex text by
        // ByteUtils.toHex and sent as the uuid.
        verify(record, ByteUtils.toHex(tag.getId()));
    }

    private static byte[] readRecord(IsoDep isoDep) throws IOException {
        // 0x9000 is the ISO 7816-4 success word; any other reply ends the read with an
        // IOException.
        if (status(isoDep.transceive(SELECT_RECORD)) != 0x9000) {
            throw new IOException("record file not selected");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop ends only on a 6282 reply or an exception.
        while (true) {
            // The offset is the number of bytes collected so far, so the parts follow each other
            // without gaps. Example: after two parts of 0xE0 = 224 bytes the next read starts at
            // offset 448, sent as 0x01 and 0xC0.
            int offset = out.size();
            byte[] reply = isoDep.transceive(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) PART});
            int status = status(reply);
            // Only 9000, with more data to follow, and 6282, end of file, are accepted; any other
            // word aborts the whole read.
            if (status != 0x9000 && status != 0x6282) {
                throw new IOException("READ BINARY " + Integer.toHexString(status));
            }
            // The last two bytes are the status word and are left out of the record; status() has
            // already made sure there are at least two.
            out.write(reply, 0, reply.length - 2);
            if (status == 0x6282) {
                return out.toByteArray();
            }
        }
    }

    private static int status(byte[] reply) throws IOException {
        // A reply shorter than two bytes holds no status word and counts as a failed read.
        if (reply == null || reply.length < 2) {
            throw new IOException("no status word");
        }
        // Joins the two trailing bytes into an unsigned 16-bit value, so 0x62 and 0x82 give
        // 0x6282; masking keeps 0x90 from becoming negative.
        return ((reply[reply.length - 2] & 0xFF) << 8) | (reply[reply.length - 1] & 0xFF);
    }

    /** The card is known only from its record, so name, number and the reader's fields are empty. */
    private void verify(String record, String uuid) {
        // Both paths post to the UI thread, onSuccess directly and onError through showStatus, so
        // the views are touched there whichever thread calls back.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(final Response response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showVerified(new Gson().fromJson(response.object, IdentityVerifyResponse.class));
                    }
                });
            }

            @Override
            public void onError(Response response) {
                showStatus(response.description);
            }
        };
        // The value sent in the app-version slot is AppIdentity.getAppId.
        String appVersion = AppIdentity.getAppId(getApplicationContext());
        // A set orderId picks XT, and so does a missing iccid; YuYue is used only when orderId is
        // empty and iccid is present. The code 101 is sent on both paths and comes back as key=101
        // in the page query.
        if (!TextUtils.isEmpty(orderId) || TextUtils.isEmpty(iccid)) {
            ApiRequests.verifyIdentityXT(record, uuid, "", "", "", "", orderId, "101",
                    "", "", "", "", appVersion, DeviceUtil.getDeviceModel(), "", "", "", callback);
        } else {
            ApiRequests.verifyIdentityYuYue(record, uuid, "", "", "", "", iccid, "101", "", "", "", "", appVersion,
                    DeviceUtil.getDeviceModel(), "", "", "", "", callback);
        }
    }

    /**
     * Can be called from the worker thread or from a callback, because the text is always set on
     * the UI thread.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
            }
        });
    }

    /** The server's card, then after 2 s the order's page, signed as on the reader screens. */
    private void showVerified(final IdentityVerifyResponse card) {
        // Runs on the UI thread, reached from onSuccess through runOnUiThread.
        statusText.setText(R.string.verify_success);
        nameText.setText(card.name);
        sexText.setText(card.gender);
        nationText.setText(card.folk);
        birthText.setText(card.birthday);
        addressText.setText(card.getAddress());
        cardNumberText.setText(card.id);
        officeText.setText(card.agency);
        periodText.setText(card.expireStart + "-" + card.expireEnd);
        // new Handler() binds to the looper of the calling thread, here the UI thread, so the page
        // opens there 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The orderId in this query comes from the server reply, not from this
                    // screen's extra, and it is left out when empty.
                    String value = "userName=" + card.name + "&IDNumber=" + card.id + "&IDAddress=" + card.getAddress()
                            + "&key=101" + (TextUtils.isEmpty(card.getOrderId()) ? "" : "&orderId=" + card.getOrderId())
                            + "&photo_id=" + card.getPhoto_id();
                    Intent intent = new Intent(NFCIdentifyActivity.this, WebActivity.class);
                    // sign appends &sign= and the digest, so the URL is the base URL, then
                    // urldata, then the signed query.
                    intent.putExtra("url", AppConfig.WebUrls.BASE_URL + urldata + SignUtils.sign(value, "YOUR_SIGN_KEY"));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }
}
