/*
 * Calls the reader SDK classes directly, with no screen. Each runs against a device plugged in at
 * one address whose reply is changed by an anonymous subclass. Each test builds a bare Activity as
 * context, connects, and checks the resultFlag of a read. The cases are the SS628 CardReader on
 * long frames and a corrupted header, the INVS300 DeviceScanner's broadcast on a failed read, an
 * SS628 reply with no card, a YADR reply that won't decrypt, and an IDR230 handshake split over
 * two reads.
 */
package com.ct.xb.idcardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.Evtator.reader.BluetoothReaderClient;
import com.Evtator.reader.ConnectionListener;
import com.daltavia.idcardreader.IdCardReader;
import com.quasavik.CardReader;
import com.telvetor.DeviceScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.devices.Idr230Reader;
import stubs.devices.Invs300Reader;
import stubs.devices.RealTimeClock;
import stubs.devices.ShadowSppDevice;
import stubs.devices.ShadowSppSocket;
import stubs.devices.SppReader;
import stubs.devices.Ss628Reader;
import stubs.devices.YadrReader;

/** The reader SDKs' reply checks and the INVS300 SDK's broadcasts, from their stand-in readers (the reads themselves go through ReaderScreensTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppDevice.class, ShadowSppSocket.class, RealTimeClock.class})
public class ReaderSdkTest {
    // Same value as ReaderScreen.MAC; each test plugs its device in here.
    static final String MAC = "00:11:22:33:44:55";

    @Test
    public void ss628ReadsLengthsPast0x80AndRefusesABadHeader() throws Exception {
        // A one-element array, so the anonymous device can read a flag that the test flips between
        // reads.
        final boolean[] badHeader = {false};
        new Ss628Reader(SppReader.keyHex("ss628.key")) {
            @Override
            protected byte[] xml() {
                byte[] xml = super.xml();
                return Arrays.copyOf(xml, xml.length + 64); // a frame length whose low byte is 0x9A
            }

            @Override
            protected void send(byte[] reply) throws IOException {
                // Byte 4 of the reply is overwritten only after the flag is set, so the first read
                // gets an untouched reply.
                reply[4] = (byte) (badHeader[0] ? 'S' : reply[4]);
                super.send(reply);
            }
        }.plugIn(MAC, "SS628");
        // Bluetooth is turned on before the SDK connects, since these tests don't run
        // ReaderScreen.start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        CardReader reader = new CardReader(Robolectric.buildActivity(Activity.class).create().get());
        assertTrue(reader.connect(MAC));
        // resultFlag is a string in this SDK's result; the first read succeeds as 0.
        assertEquals("0", reader.readCard().get("resultFlag"));
        badHeader[0] = true;
        // The same connection reads again, now with the changed byte, and fails as -1.
        assertEquals("-1", reader.readCard().get("resultFlag"));
    }

    @Test
    public void invs300SendsItsReadResultToThisAppsReceiversOnly() throws Exception {
        new Invs300Reader() {
            @Override
            protected void answer() throws IOException {
                // Consumes one byte of the request and answers nothing.
                read(1); // no key comes back, so the read fails
            }
        }.plugIn(MAC, "INVS300");
        Activity app = Robolectric.buildActivity(Activity.class).create().get();
        final List<Intent> got = new ArrayList<>();
        // Registered for the SDK's action before connecting, so the broadcast from the read is
        // caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("invs.blt"));
        DeviceScanner reader = new DeviceScanner(app);
        assertTrue(reader.connect(MAC));
        // This SDK holds resultFlag as an int, unlike the string in CardReader's result.
        assertEquals(-1, reader.getResults().get("resultFlag"));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, got.get(0).getIntExtra("cmd", 0));
        // The broadcast names this app's package, so only this app's receivers get it.
        assertEquals(app.getPackageName(), got.get(0).getPackage());
        // Disconnects so the connection doesn't outlive the test.
        reader.disconnect();
    }

    @Test
    public void ss628ReplyWithoutACardIsAFailedRead() throws Exception {
        new Ss628Reader(SppReader.keyHex("ss628.key")) {
            @Override
            protected byte[] xml() {
                return new byte[8]; // a reply of 12 Base64 bytes
            }
        }.plugIn(MAC, "SS628");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        CardReader reader = new CardReader(Robolectric.buildActivity(Activity.class).create().get());
        assertTrue(reader.connect(MAC));
        // A reply with no card data ends as a failed read, not an exception.
        assertEquals("-1", reader.readCard().get("resultFlag"));
    }

    @Test
    public void yadrReplyThatDoesNotDecryptIsNoCard() throws Exception {
        new YadrReader() {
            @Override
            protected void send(byte[] reply) throws IOException {
                reply[2] -= reply[3] == 0x11 ? 1 : 0; // the card's size one short of its 8-byte blocks
                super.send(reply);
            }
        }.plugIn(MAC, "YADR-001LY");
        IdCardReader reader = new IdCardReader(Robolectric.buildActivity(Activity.class).create().get());
        // A listener that ignores the connection state, set before connect.
        reader.setResultListener(connected -> { });
        assertTrue(reader.connect(MAC));
        // The key is the reader's own serial, set before the card is read.
        reader.setKey(reader.readSerialNumber());
        // Any flag other than 0 passes; the test fixes only that the read isn't a success.
        assertNotEquals("0", reader.readCardInfo().get("resultFlag"));
    }

    @Test
    public void idr230ConnectsWhenTheHandshakeReplyComesInTwoReads() throws Exception {
        // Here the client is built before the device is plugged in; connect comes after both.
        BluetoothReaderClient reader = new BluetoothReaderClient(Robolectric.buildActivity(Activity.class).create().get());
        new Idr230Reader() {
            @Override
            protected void send(byte[] reply) throws IOException {
                // The first four bytes go out alone and the rest 200 ms later, so the client must
                // join two reads into one handshake reply.
                super.send(Arrays.copyOf(reply, 4));
                SystemClock.sleep(200);
                super.send(Arrays.copyOfRange(reply, 4, reply.length));
            }
        }.plugIn(MAC, "IDR230-BT");
        reader.setListener(new ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
            }
        });
        assertTrue(reader.connect(MAC));
        // resultFlag is the int 0 in this SDK.
        assertEquals(0, reader.readIdCard().get("resultFlag"));
    }
}
