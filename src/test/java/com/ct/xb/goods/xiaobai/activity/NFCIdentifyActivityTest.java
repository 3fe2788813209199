/*
 * Runs NFCIdentifyActivity with NfcIdCard.Antenna shadowing NFC, so a card can be tapped by
 * delivering its intent to the running screen. tap() turns the NFC feature on and starts the
 * screen with the order extras. It checks that the screen enabled itself on the NFC adapter, hands
 * it the card's tap intent, and waits until the status text leaves its in-progress prefix. The
 * backend decodes and checks the card record. The tests compare the shown fields with StandInCard
 * and, after two seconds, check whether WebActivity opened with the signed order url.
 */
package com.ct.xb.goods.xiaobai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.ct.xiaobai.config.AppConfig;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import stubs.card.StandInCard;
import stubs.devices.NfcIdCard;

/** NFC: the card laid on the phone is read, the backend decodes and checks it, the screen shows the outcome. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = NfcIdCard.Antenna.class)
public class NFCIdentifyActivityTest {

    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = SignedIn.backend(null);
        SignedIn.user(SignedIn.PHONE, SignedIn.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
        // Drops the cached preferences object, so the next test does not reuse this one.
        PreferenceUtils.prefs = null;
    }

    /** Starts the screen as the route does, lays the card on the phone and waits for the outcome. */
    private static NFCIdentifyActivity tap(NfcIdCard card, String orderId, String iccid) throws Exception {
        // Set before the screen is built, so the NFC feature is already present during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NFCIdentifyActivity.class)
                .putExtra("orderId", orderId).putExtra("iccid", iccid).putExtra("urldata", "order/confirm?");
        ActivityController<NFCIdentifyActivity> controller =
                Robolectric.buildActivity(NFCIdentifyActivity.class, intent).setup();
        NFCIdentifyActivity screen = controller.get();
        // The screen must have enabled itself on the default adapter, or the tap below would not
        // match how NFC reaches it.
        assertSame(screen, shadowOf(NfcAdapter.getDefaultAdapter(screen)).getEnabledActivity());
        // newIntent delivers the card's tap to the running screen, as NFC dispatch would.
        controller.newIntent(card.tap());
        TextView status = (TextView) screen.findViewById(R.id.nfc_status_tv);
        // Ends once the status leaves the in-progress text, for an accepted card and a refused one
        // alike.
        SignedIn.await(() -> !status.getText().toString().startsWith("正在"));
        return screen;
    }

    private static String text(NFCIdentifyActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void cardIsVerifiedShownAndTheOrderPageOpens() throws Exception {
        NFCIdentifyActivity screen = tap(NfcIdCard.standIn(), "XB20240001", "");
        StandInCard card = StandInCard.read();
        assertEquals(screen.getString(R.string.verify_success), text(screen, R.id.nfc_status_tv));
        assertEquals(card.name, text(screen, R.id.nfc_name_tv));
        assertEquals("男", text(screen, R.id.nfc_sex_tv));
        assertEquals("汉族", text(screen, R.id.nfc_nation_tv));
        assertEquals("1990.03.07", text(screen, R.id.nfc_birth_tv));
        assertEquals(card.address, text(screen, R.id.nfc_address_tv));
        assertEquals(card.idNumber, text(screen, R.id.nfc_cardnumber_tv));
        assertEquals(card.authority, text(screen, R.id.nfc_office_tv));
        assertEquals("2015.01.01-2035.01.01", text(screen, R.id.nfc_period_tv));

        // Two seconds of main-looper time let the delayed jump to the order page happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The expected url is the base url, then the page path, then a query signed with
        // SignUtils.sign. The query holds the card's name, ID number and address, key 101, the
        // order id and photo id P1, in that order.
        assertEquals(AppConfig.WebUrls.BASE_URL + "order/confirm?" + SignUtils.sign("userName=" + card.name + "&IDNumber="
                + card.idNumber + "&IDAddress=" + card.address + "&key=101&orderId=XB20240001&photo_id=P1",
                "YOUR_SIGN_KEY"), web.getStringExtra("url"));
    }

    @Test
    public void aCardTheServerRefusesShowsItsMessage() throws Exception {
        byte[] record = StandInCard.read().record();
        record[4 + 122 + 34] = '0'; // the ID number's check character
        NFCIdentifyActivity screen = tap(new NfcIdCard(record), "", "89860312345678901234");
        // Here the order id is empty and an iccid is given. The server's refusal message replaces
        // the status, the name stays empty, and two seconds later still no page has opened.
        assertEquals("身份证号码校验错误", text(screen, R.id.nfc_status_tv));
        assertEquals("", text(screen, R.id.nfc_name_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
