package com.ct.xb.idcardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.card.StandInCard;
import stubs.devices.Idr230Reader;
import stubs.devices.Invs300Reader;
import stubs.devices.RealTimeClock;
import stubs.devices.ShadowSppDevice;
import stubs.devices.ShadowSppSocket;
import stubs.devices.SppReader;
import stubs.devices.Ss628Reader;
import stubs.devices.YadrReader;

/** Each reader SDK shipped in the app read through the calls its screen makes, from its stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppDevice.class, ShadowSppSocket.class, RealTimeClock.class})
public class ReaderSdkTest {
    static final String MAC = "00:11:22:33:44:55";
    static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7};
    final StandInCard card = StandInCard.read();
    final Application app = RuntimeEnvironment.getApplication();
    final List<Boolean> states = new ArrayList<Boolean>();

    /** The card's XML as the SDKs and readers give it: each field in its tag. */
    void assertCardXml(String xml) {
        String[][] tags = {{"partyName", card.name}, {"gender", "1"}, {"nation", "汉族"}, {"bornDay", card.birth},
            {"certAddress", card.address}, {"certNumber", card.idNumber}, {"certOrg", card.authority},
            {"effDate", card.validFrom}, {"expDate", card.validTo}};
        for (String[] t : tags) assertTrue(xml, xml.contains("<" + t[0] + ">" + t[1] + "</" + t[0] + ">"));
    }

    static String tag(String xml, String name) {
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void idr230ConnectsAndReadsTheRawCard() throws Exception {
        new Idr230Reader().plugIn(MAC, "IDR230");
        com.Evtator.a.a_2 reader = new com.Evtator.a.a_2(app);
        reader.a(new com.Evtator.a.b() {
            @Override
            public void a(boolean connected) {
                states.add(connected);
            }
        });
        assertTrue(reader.a(MAC));
        Map<String, Object> result = reader.b();
        assertEquals(0, result.get("resultFlag"));
        byte[] raw = Base64.decode((String) result.get("resultContent"), Base64.DEFAULT);
        assertEquals(4 + 256 + 1024, raw.length);
        assertEquals(card.name, new String(raw, 4, 30, StandardCharsets.UTF_16LE).trim());
        assertEquals(card.idNumber, new String(raw, 4 + 122, 36, StandardCharsets.UTF_16LE).trim());
        assertTrue(reader.a());
        assertEquals(Collections.singletonList(false), states);
    }

    @Test
    public void invs300ScansConnectsAndReadsTheEncryptedCard() throws Exception {
        BluetoothDevice device = new Invs300Reader().plugIn(MAC, "INVS300");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        final List<Intent> found = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                found.add(intent);
            }
        }, new IntentFilter("invs.blt"));
        com.telvetor.c reader = new com.telvetor.c(app);
        reader.a(new com.telvetor.e() {
            @Override
            public void a(boolean connected) {
                states.add(connected);
            }
        });
        reader.a(true, true);
        idle();
        com.telvetor.d entry = (com.telvetor.d) found.get(0).getSerializableExtra("DeviceInfo");
        assertEquals(MAC, entry.b());
        assertEquals("INVS300", entry.a());

        assertTrue(reader.a(entry.b()));
        for (long end = System.currentTimeMillis() + 5000; states.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle(); // the connection state comes as a broadcast from the SDK's timer thread
        }
        assertEquals(Collections.singletonList(true), states);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = reader.a();
        assertEquals(0, result.get("resultFlag"));
        assertEquals("INVS300", reader.b());
        byte[] plain = com.c.c.a(com.telvetor.TripleDes.toKey24(SppReader.key("invs300.key")), IV,
                Base64.decode((String) result.get("resultContent"), Base64.DEFAULT));
        assertCardXml(new String(plain, StandardCharsets.UTF_8));
        assertTrue(reader.d());
    }

    @Test
    public void yadrTakesTheKeyReadsTheCardAndDecodesThePhoto() throws Exception {
        new YadrReader().plugIn(MAC, "YADR-001LY");
        com.daltavia.yadrly001.c reader = new com.daltavia.yadrly001.c(app);
        reader.a(new com.daltavia.yadrly001.d() {
            @Override
            public void a(boolean connected) {
                states.add(connected);
            }
        });
        assertTrue(reader.a(MAC));
        assertEquals(Collections.singletonList(true), states);
        reader.c(reader.b());
        Map<String, String> result = reader.c();
        assertEquals("0", result.get("resultFlag"));
        String xml = result.get("resultContent");
        assertCardXml(xml);
        byte[] png = reader.b(com.daltavia.yadrly001.a_2.a(tag(xml, "identityPic")));
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertTrue(reader.a());
    }

    @Test
    public void ss628ReadsTheCardThatTheScreenDecrypts() throws Exception {
        String sessionKey = SppReader.keyHex("ss628.key");
        new Ss628Reader(sessionKey).plugIn(MAC, "SS628");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        com.c.a_2 reader = new com.c.a_2(activity);
        reader.h = sessionKey;
        assertTrue(reader.a(MAC));
        String data = (String) reader.b().get("resultContent");
        byte[] dKey = com.c.f.a(reader.h + reader.h.substring(0, 16));
        String xml = new String(com.c.c.a(dKey, IV, Base64.decode(data.getBytes(), Base64.DEFAULT)));
        assertCardXml(xml);
        byte[] bmp = new byte[38862];
        reader.a(Base64.decode(tag(xml, "identityPic"), Base64.DEFAULT), "/mnt/sdcard/", bmp);
        assertNotNull(BitmapFactory.decodeByteArray(bmp, 0, bmp.length));
        assertTrue(reader.a());
    }

    @Test
    public void ss628ReadsLengthsPast0x80AndRefusesABadHeader() throws Exception {
        final boolean[] badHeader = {false};
        new Ss628Reader(SppReader.keyHex("ss628.key")) {
            @Override
            protected byte[] xml() {
                byte[] xml = super.xml();
                return Arrays.copyOf(xml, xml.length + 64); // a frame length whose low byte is 0x9A
            }

            @Override
            protected void send(byte[] reply) throws IOException {
                reply[4] = (byte) (badHeader[0] ? 'S' : reply[4]);
                super.send(reply);
            }
        }.plugIn(MAC, "SS628");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        com.c.a_2 reader = new com.c.a_2(Robolectric.buildActivity(Activity.class).create().get());
        assertTrue(reader.a(MAC));
        assertEquals("0", reader.b().get("resultFlag"));
        badHeader[0] = true;
        assertEquals("-1", reader.b().get("resultFlag"));
    }
}
