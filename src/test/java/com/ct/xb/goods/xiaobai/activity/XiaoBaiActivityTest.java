/*
 * Tests the blank-SIM sale. XiaoBaiActivity reads the inserted SIM's ICCID and, when the read
 * succeeds, starts AuthActivity with the ICCID and the gotourl extra, then finishes. AuthActivity
 * takes a PUK and opens the sale url with an encrypted query holding the ICCID, the PUK and the
 * saved user's phone and job number. insertCard on com.b.c.d.a.a.a_2 receives the SIM before the
 * first test and null after every test.
 */
package com.ct.xb.goods.xiaobai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.SimCard;

/** The blank-SIM sale: reading the SIM's ICCID, the PUK screen. */
@RunWith(RobolectricTestRunner.class)
public class XiaoBaiActivityTest {

    @After
    public void emptySlot() {
        // Passing null leaves no card for the next test, which noCardStaysWithTheFailure relies
        // on.
        com.b.c.d.a.a.a_2.insertCard(null);
    }

    private static XiaoBaiActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XiaoBaiActivity.class)
                .putExtra("gotourl", "http://127.0.0.1:8090/sale?");
        return Robolectric.buildActivity(XiaoBaiActivity.class, intent).setup().get();
    }

    /** Waits for the reading thread's answer on the UI thread. */
    private static void awaitRead(XiaoBaiActivity screen, TextView status) {
        // Ends either way: on success the screen finishes, and on failure the status text leaves
        // its in-progress prefix.
        SignedIn.await(() -> screen.isFinishing() || !status.getText().toString().startsWith("正在"));
    }

    @Test
    public void blankSimOpensAuthWithItsIccidAndThePukOpensTheEncryptedPage() throws Exception {
        com.b.c.d.a.a.a_2.insertCard(SimCard.load());
        XiaoBaiActivity screen = start();
        awaitRead(screen, (TextView) screen.findViewById(R.id.xiaobai_status_tv));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("89860312345678901234", next.getStringExtra("iccid"));
        assertEquals("http://127.0.0.1:8090/sale?", next.getStringExtra("gotourl"));
        assertTrue(screen.isFinishing());

        PreferenceUtils.prefs = null;
        // This saved user info supplies the phone and job number that later appear in the
        // encrypted query.
        UserSession.setUserInfo("{\"phone\":\"13800138000\",\"jobNum\":\"BJ0001\"}");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        assertEquals("89860312345678901234", ((TextView) auth.findViewById(R.id.tvICCID)).getText().toString());
        EditText puk = (EditText) auth.findViewById(R.id.auth_Puk_et);
        // Spaces alone count as no PUK, so the prompt toast shows and nothing is started.
        puk.setText("   ");
        auth.findViewById(R.id.auth_btn).performClick();
        assertEquals("请输入PUK码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(auth).getNextStartedActivity());

        puk.setText("12345678");
        auth.findViewById(R.id.auth_btn).performClick();
        String url = shadowOf(auth).getNextStartedActivity().getStringExtra("url");
        assertTrue(url.startsWith("http://127.0.0.1:8090/sale?"));
        // Decrypting the text after the sale url yields the query, with shopid built around the
        // saved phone and manaId taken from the job number.
        assertEquals("clientType=2&iccid=89860312345678901234&puk=12345678&shopid=189.BAI.13800138000&manaId=BJ0001&versionNb=1.0",
                SignUtils.decrypt(url.substring("http://127.0.0.1:8090/sale?".length()), "YOUR_ENCRYPT_KEY"));
    }

    @Test
    public void noCardStaysWithTheFailure() throws Exception {
        XiaoBaiActivity screen = start();
        TextView status = (TextView) screen.findViewById(R.id.xiaobai_status_tv);
        awaitRead(screen, status);

        // With no card the status shows the read failure, and the screen stays open without
        // starting anything.
        assertTrue(status.getText().toString().startsWith("读取SIM卡失败"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
