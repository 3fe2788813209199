/*
 * Drives one card-reader screen step by step, holding the backend server and the opened activity
 * between calls. start has to run before open, because it signs in and turns Bluetooth on. open
 * stores the model and builds the screen. found and tap put a device in its list and connect to
 * it. assertCardShown, submit and assertVerifiedAndWebPageOpens then check what follows, and stop
 * ends the read loop and the server. Each step that posts work to the main looper idles it, so the
 * screen has handled the step before the next assertion runs.
 */
package com.ct.xb.idcardscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.xb.common.util.UserSession;
import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.ct.xiaobai.config.AppConfig;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.backend.BackendServer;
import stubs.card.StandInCard;

/**
 * A reader screen driven as a user would: logged in against the stand-in backend, Bluetooth on, the
 * model picked, the reader found and tapped, the card read, the verification submitted.
 */
class ReaderScreen {
    /**
     * Every device gets this one address, so readers are told apart by name, and tap checks that
     * the chosen row shows this address.
     */
    static final String MAC = "00:11:22:33:44:55";
    static final String URLDATA = "order/confirm?";
    /**
     * The card every reader plays; the field checks compare the screen against it.
     */
    final StandInCard card = StandInCard.read();
    BackendServer server;
    IdentityCardActivity screen;

    void start() throws Exception {
        // Kept so that stop can end it and submit can read what it recorded.
        server = SignedIn.backend(null);
        SignedIn.user(SignedIn.PHONE, SignedIn.PASSWORD);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /** Ends the screen's read loop (the title bar's back icon) and the server. */
    void stop() {
        // Skipped when open never ran or the screen has already finished, as it does after a
        // successful verification.
        if (screen != null && !screen.isFinishing()) {
            screen.findViewById(R.id.findbluetooth_back_img).performClick();
        }
        // Idled before the server stops, so whatever the back click posts runs first.
        idle();
        server.stop();
    }

    /** The Bluetooth device at MAC, named name (a reader whose SDK plays the card itself). */
    static BluetoothDevice device(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        return device;
    }

    /** The picker's choice stored, then the model's screen opened with the order's extras. */
    <T extends IdentityCardActivity> T open(Class<T> type, String model, String orderId, String iccid) {
        // Stored before the activity is built, so the screen finds the model from its first
        // lifecycle call.
        UserSession.setDeviceModel(model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("orderId", orderId)
                .putExtra("iccid", iccid).putExtra("urldata", URLDATA);
        // setup runs create, start and resume, so the screen is live when this returns.
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        screen = opened;
        return opened;
    }

    /** Discovery finds the (classic) device: the broadcast a real adapter sends. */
    void found(BluetoothDevice device) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Sent to the whole application, so any receiver the screen registered for ACTION_FOUND
        // gets it; the idle lets that receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Taps the listed reader of that name (it must be listed) and lets the connect run. */
    void tap(String name) {
        ListView list = screen.findViewById(R.id.findbluetooth_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter, which is enough to read its name and address.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.bluetooth_name))) {
                assertEquals(MAC, text(row, R.id.bluetooth_address));
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached only when no row has the name, which fails the test.
        throw new AssertionError(name + " not listed");
    }

    /** Discovery finds the reader, the user taps it, and its card is shown. */
    void readWith(BluetoothDevice reader) {
        found(reader);
        tap(reader.getName());
        assertCardShown();
    }

    /** Waits for the card to be shown; checks its fields and portrait. */
    void assertCardShown() {
        // The name field turns non-empty only when a card arrives, so the remaining checks run
        // after that.
        SignedIn.await(() -> !text(R.id.verify_name_tv).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.findbluetooth_readcard_rl).getVisibility());
        assertEquals(card.name, text(R.id.verify_name_tv));
        // The sex field is checked against a fixed string, not against the card.
        assertEquals("男", text(R.id.verify_sex_tv));
        assertEquals(card.address, text(R.id.verify_address_tv));
        assertEquals(card.idNumber, text(R.id.verify_cardnumber_tv));
        assertEquals(card.authority, text(R.id.verify_office_tv));
        // The shown period is compared with its dots removed. A text of dot-separated parts, a
        // hyphen and more parts passes only when stripping every dot leaves validFrom, a hyphen
        // and validTo. The failure message shows the raw text.
        assertTrue(text(R.id.verify_period_tv), text(R.id.verify_period_tv).replace(".", "")
                .equals(card.validFrom + "-" + card.validTo));
        ImageView portrait = screen.findViewById(R.id.verify_card_img);
        // Fails while the portrait is still the default header drawable, so the card's own photo
        // must have been set.
        assertNotEquals(R.drawable.ic_default_cardheader, shadowOf(portrait.getDrawable()).getCreatedFromResId());
    }

    /** Taps submit and waits for the server's answer on screen; the verification the server holds. */
    JsonObject submit() {
        // Counted first, so the return can tell a new verification from ones held by earlier
        // submits.
        int before = server.verifications().size();
        screen.findViewById(R.id.verify_submit_btn).performClick();
        SignedIn.await(() -> screen.findViewById(R.id.verify_tips_tv).getVisibility() == View.VISIBLE);
        List<JsonObject> held = server.verifications();
        // Null when the server holds nothing beyond the count taken before the tap, which is how a
        // refused submit shows; otherwise the newest one.
        return held.size() > before ? held.get(held.size() - 1) : null;
    }

    /** Success on screen, then after 2 s the web page with the signed URL, and the screen closes. */
    void assertVerifiedAndWebPageOpens(String orderId) {
        assertEquals(screen.getString(R.string.verify_success), text(R.id.verify_tips_tv));
        assertEquals("证件地址：" + card.address, text(R.id.verify_resultaddress_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.verify_result_rl).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.verify_result_img)).getDrawable());
        // Advances the main looper's clock by 2 s, which lets the delayed web page open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The expected query ends at sign= because the signature after it isn't fixed here, hence
        // startsWith. With an empty orderId the orderId pair is left out entirely. The SIM tests
        // pass an id the screen was not opened with.
        String query = "userName=" + card.name + "&IDNumber=" + card.idNumber + "&IDAddress=" + card.address
                + "&key=101" + (orderId.isEmpty() ? "" : "&orderId=" + orderId) + "&photo_id=P1&sign=";
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(AppConfig.WebUrls.BASE_URL + URLDATA + query));
        assertTrue(screen.isFinishing());
    }

    void pressBack() {
        // Both halves are needed, because an Activity treats Back as pressed on the key-up of a
        // key it saw go down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    String text(int id) {
        return text(screen.findViewById(id), id);
    }

    static String text(View parent, int id) {
        // Accepts either a container holding the view or the view itself; throws
        // ClassCastException if the view isn't a TextView.
        return ((TextView) (parent.getId() == id ? parent : parent.findViewById(id))).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
