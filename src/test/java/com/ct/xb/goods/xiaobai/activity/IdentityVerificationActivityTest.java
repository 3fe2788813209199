/*
 * Opens IdentityVerificationActivity with an order id and a url path, as the web page does, and
 * checks its two routes. The NFC tap starts NFCIdentifyActivity carrying the order id, an empty
 * iccid and the path. The upload tap starts WebActivity on the upload url, with the order key
 * appended in encrypted form, and the screen then finishes. SignUtils.decrypt with the same key
 * recovers the query, to show what the encrypted part holds.
 */
package com.ct.xb.goods.xiaobai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ct.xb.common.util.SignUtils;
import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route the web page opens for an order: NFC takes the order on, upload opens the encrypted upload page. */
@RunWith(RobolectricTestRunner.class)
public class IdentityVerificationActivityTest {

    @Test
    public void nfcCarriesTheOrderAndUploadOpensItsEncryptedPage() throws Exception {
        Intent fromPage = new Intent(RuntimeEnvironment.getApplication(), IdentityVerificationActivity.class)
                .putExtra("orderId", "XB20240001").putExtra("urldata", "order/confirm?");
        IdentityVerificationActivity screen =
                Robolectric.buildActivity(IdentityVerificationActivity.class, fromPage).setup().get();

        screen.findViewById(R.id.identityverification_nfc_iv).performClick();
        Intent nfc = shadowOf(screen).getNextStartedActivity();
        assertEquals(NFCIdentifyActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals("XB20240001", nfc.getStringExtra("orderId"));
        // This screen was given no iccid extra, yet the NFC intent still carries one, as an empty
        // string.
        assertEquals("", nfc.getStringExtra("iccid"));
        assertEquals("order/confirm?", nfc.getStringExtra("urldata"));

        screen.findViewById(R.id.identityverification_upload_iv).performClick();
        Intent upload = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), upload.getComponent().getClassName());
        String url = upload.getStringExtra("url");
        // Only the text after the upload prefix is encrypted, so the prefix is cut off before
        // decrypting.
        assertTrue(url, url.startsWith(AppConfig.WebUrls.UPLOAD_PIC_URL));
        assertEquals("obj=smallWhiteObj&key=XB20240001",
                SignUtils.decrypt(url.substring(AppConfig.WebUrls.UPLOAD_PIC_URL.length()), "YOUR_ENCRYPT_KEY"));
        assertTrue(screen.isFinishing());
    }
}
