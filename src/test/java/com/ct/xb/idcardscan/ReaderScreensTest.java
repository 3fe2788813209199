/*
 * Runs each reader model's screen end to end through a ReaderScreen. Each test opens the screen
 * with a model and an order id or ICCID, finds and taps a device, reads the card, submits, and
 * checks the success page and web URL. JUnit makes a fresh instance for each test, so each test
 * gets its own ReaderScreen, started before the test and stopped after it. The config installs the
 * Spp device and socket shadows and RealTimeClock for every test. Beside the success paths there
 * are tests for a card the server refuses, a reader of the wrong model, a refused submit followed
 * by back-to-home, and Back with a card shown.
 */
package com.ct.xb.idcardscan;

import static com.ct.xb.idcardscan.ReaderScreen.MAC;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ct.xb.goods.xiaobai.activity.IdentityVerificationActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.google.gson.JsonObject;
import com.quasavik.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.card.StandInCard;
import stubs.devices.Idr230Reader;
import stubs.devices.Invs300Reader;
import stubs.devices.RealTimeClock;
import stubs.devices.ShadowSppDevice;
import stubs.devices.ShadowSppSocket;
import stubs.devices.SppReader;
import stubs.devices.Ss628Reader;
import stubs.devices.YadrReader;

/** Each reader screen as a user works it: find the reader, connect, read the card, verify. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppDevice.class, ShadowSppSocket.class, RealTimeClock.class})
public class ReaderScreensTest {
    final ReaderScreen r = new ReaderScreen();

    @Before
    public void setUp() throws Exception {
        r.start();
    }

    @After
    public void tearDown() {
        r.stop();
    }

    @Test
    public void idr230CardDecodedByTheServerVerifiesTheOrder() throws Exception {
        r.open(Idr230IdentityCardScanActivity.class, "IDR230", "XB20240001", "");
        r.readWith(new Idr230Reader().plugIn(MAC, "IDR230-BT"));
        // submit returns the verification the server recorded, so this checks the order id the
        // screen sent.
        assertEquals("XB20240001", r.submit().get("orderId").getAsString());
        r.assertVerifiedAndWebPageOpens("XB20240001");
    }

    @Test
    public void invs300FoundByItsSdksScanVerifiesTheReservationOfTheSim() throws Exception {
        // Opened with an ICCID and no order id; the URL still carries an order id, the one passed
        // to the final assertion.
        r.open(Invs300IdentityCardScanActivity.class, "INVS300", "", "8986110000000000001");
        r.readWith(new Invs300Reader().plugIn(MAC, "INVS300-BT"));
        JsonObject sent = r.submit();
        assertEquals("8986110000000000001", sent.get("iccid").getAsString());
        // Checks only that the raw read result was sent and is longer than 100 characters, not
        // what it contains.
        assertTrue(sent.get("resultContent").getAsString().length() > 100);
        r.assertVerifiedAndWebPageOpens("YY10001");
    }

    @Test
    public void ss628CardDecryptedWithTheDeployedKeyVerifiesWithoutAnOrder() throws Exception {
        // open returns the screen so the test can reach its private reader field, which exists
        // only after setup. The field gets the same key the device is built with, before the read
        // starts.
        SS628IdentityCardScanActivity screen = r.open(SS628IdentityCardScanActivity.class, "SS628", "", "");
        ((CardReader) ReflectionHelpers.getField(screen, "reader")).SessionKyHexStr = SppReader.keyHex("ss628.key"); // as deployed
        r.readWith(new Ss628Reader(SppReader.keyHex("ss628.key")).plugIn(MAC, "SS628-BT"));
        // With neither an order id nor an ICCID, the screen sends an empty order id and the URL
        // leaves it out.
        assertEquals("", r.submit().get("orderId").getAsString());
        r.assertVerifiedAndWebPageOpens("");
    }

    @Test
    public void yadrCardVerifiesTheOrder() throws Exception {
        r.open(YADR_001LYIdentityCardScanActivity.class, "YADR_001LY", "XB20240002", "");
        r.readWith(new YadrReader().plugIn(MAC, "YADR-001LY"));
        assertEquals("XB20240002", r.submit().get("orderId").getAsString());
        r.assertVerifiedAndWebPageOpens("XB20240002");
    }

    @Test
    public void st710CardVerifiesTheOrderWithTheReadersSerial() throws Exception {
        r.open(ST710IdentityCardScanActivity.class, "ST710", "XB20240003", "");
        r.readWith(ReaderScreen.device("ST710-BT"));
        // The serial sent is the device's address with its colons removed.
        assertEquals("001122334455", r.submit().get("sentersn").getAsString());
        r.assertVerifiedAndWebPageOpens("XB20240003");
    }

    @Test
    public void srCardVerifiesTheReservationOfTheSim() throws Exception {
        r.open(SrIdentityCardScanActivity.class, "SUNRISE", "", "8986110000000000002");
        r.readWith(ReaderScreen.device("SR-BT"));
        JsonObject sent = r.submit();
        // The same colon-free address goes out as uuid here.
        assertEquals("001122334455", sent.get("uuid").getAsString());
        r.assertVerifiedAndWebPageOpens("YY10001");
    }

    @Test
    public void kaerCardVerifiesWithoutAnOrder() throws Exception {
        r.open(KaerIdentityCardScanActivity.class, "KAER", "", "");
        r.readWith(ReaderScreen.device("KT8000-BT"));
        JsonObject sent = r.submit();
        assertEquals("001122334455", sent.get("sentersn").getAsString());
        // Only the length of uuid is fixed here.
        assertEquals(36, sent.get("uuid").getAsString().length());
        r.assertVerifiedAndWebPageOpens("");
    }

    @Test
    public void aCardTheServerRefusesToDecodeIsToldAndTheNextCardIsRead() throws Exception {
        r.open(Idr230IdentityCardScanActivity.class, "IDR230", "XB20240001", "");
        Idr230Reader reader = new Idr230Reader();
        // The device's own card, reached through its private field, so its expiry can be changed
        // while the device is plugged in.
        StandInCard onReader = ReflectionHelpers.getField(reader, "card");
        ReflectionHelpers.setField(onReader, "validTo", "20200101"); // an expired card first
        r.found(reader.plugIn(MAC, "IDR230-BT"));
        r.tap("IDR230-BT");
        // Waits for the refusal toast; the screen keeps reading after it.
        SignedIn.await(() -> "证件已过期".equals(ShadowToast.getTextOfLatestToast()));
        // Restoring the expiry makes the next read a valid card, which assertCardShown then waits
        // for without another tap.
        ReflectionHelpers.setField(onReader, "validTo", r.card.validTo); // then a valid one
        r.assertCardShown();
    }

    @Test
    public void aReaderNotOfThePickedModelIsRefused() throws Exception {
        r.open(SS628IdentityCardScanActivity.class, "SS628", "", "");
        // A device named for another model is offered to the SS628 screen.
        r.found(ReaderScreen.device("YADR-001LY"));
        r.tap("YADR-001LY");
        assertEquals(r.screen.getString(R.string.connectfail), ShadowToast.getTextOfLatestToast());
        // The card area stays hidden after the failed connect.
        assertEquals(View.GONE, r.screen.findViewById(R.id.verify_ll).getVisibility());
    }

    @Test
    public void anExpiredCardIsRefusedWithTheServersMessageAndBackToHomeClosesTheRoute() throws Exception {
        // Opened first so the test can see back-to-home finish it along with the reader screen.
        Activity route = Robolectric.buildActivity(IdentityVerificationActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), IdentityVerificationActivity.class).putExtra("orderId", "XB20240002")).setup().get();
        r.open(YADR_001LYIdentityCardScanActivity.class, "YADR_001LY", "XB20240002", "");
        YadrReader expired = new YadrReader() {
            @Override
            protected byte[] xml() {
                // Only the expiry in the device's XML is rewritten, so the card is read and shown
                // but the submit is refused.
                return new String(super.xml(), UTF_8).replace("<expDate>" + card.validTo, "<expDate>20200101").getBytes(UTF_8);
            }
        };
        r.found(expired.plugIn(MAC, "YADR-001LY"));
        r.tap("YADR-001LY");
        SignedIn.await(() -> !r.text(R.id.verify_name_tv).isEmpty());
        // Null, because the server recorded no verification for the expired card.
        assertNull(r.submit());
        assertEquals("证件已过期", r.text(R.id.verify_tips_tv));
        assertEquals(View.VISIBLE, r.screen.findViewById(R.id.verify_reauthentication_btn).getVisibility());
        // After the refusal only the reread button is offered, not submit.
        assertEquals(View.GONE, r.screen.findViewById(R.id.verify_submit_btn).getVisibility());
        r.screen.findViewById(R.id.verify_backmain_btn).performClick();
        assertTrue(r.screen.isFinishing());
        assertTrue(route.isFinishing());
    }

    @Test
    public void backWithACardShownReadsTheCardAgain() throws Exception {
        r.open(KaerIdentityCardScanActivity.class, "KAER", "", "");
        r.readWith(ReaderScreen.device("KT8000-BT"));
        r.pressBack();
        // Back clears the shown card instead of leaving the screen, and the read loop then shows
        // the card again.
        assertEquals("", r.text(R.id.verify_name_tv));
        assertFalse(r.screen.isFinishing());
        r.assertCardShown();
    }
}
