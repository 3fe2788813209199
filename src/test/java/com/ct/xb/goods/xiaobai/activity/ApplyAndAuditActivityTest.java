/*
 * Opens ApplyAndAuditActivity with its "stauts" extra set to 0, 1 or 2, checks which parts show,
 * and checks what each submit does against a BackendServer. Each networked test starts the server
 * and saves a session itself, so the server field stays null in the offline test, and teardown
 * allows for that. submit() taps the button and waits, with the clock running, for one exact
 * toast. SignedIn.user then reads the user's record back to confirm what the server stored.
 */
package com.ct.xb.goods.xiaobai.activity;

import static com.ct.xiaobai.SignedIn.awaitClockRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** Applying for and auditing the sales right, by the screen's "stauts" extra. */
@RunWith(RobolectricTestRunner.class)
public class ApplyAndAuditActivityTest {

    private BackendServer server;

    @After
    public void stop() {
        // Null when a test never started a backend, as in the audited-mode test.
        if (server != null) {
            server.stop();
        }
    }

    private static ApplyAndAuditActivity open(String stauts) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyAndAuditActivity.class)
                .putExtra("stauts", stauts);
        return Robolectric.buildActivity(ApplyAndAuditActivity.class, intent).setup().get();
    }

    private static int shown(ApplyAndAuditActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void submit(ApplyAndAuditActivity screen, String answer) {
        screen.findViewById(R.id.btnSubmit).performClick();
        // The wait ends only when this exact text is the latest toast, so a different answer keeps
        // it waiting.
        awaitClockRunning(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void applySendsTheUsersPhoneAndCloses() throws Exception {
        server = SignedIn.backend(null);
        SignedIn.session("13800138000", "xb123456");
        ApplyAndAuditActivity screen = open("0");
        // In mode 0 the apply tab is selected, the description is shown and the phone field is
        // hidden.
        assertTrue(screen.findViewById(R.id.btnApplySales).isSelected());
        assertEquals(View.VISIBLE, shown(screen, R.id.tvDesc));
        assertEquals(View.GONE, shown(screen, R.id.llPhoneNum));

        submit(screen, "申请已提交，请等待审核");
        assertTrue(screen.isFinishing());
        // Process status 1 on the server confirms that the apply request was stored for this user.
        assertEquals("1", SignedIn.user("13800138000", "xb123456").getProcessStatus());
    }

    @Test
    public void auditChecksThePhoneThenSendsItAsTheSuperior() throws Exception {
        server = SignedIn.backend(null);
        SignedIn.session("13900139000", "xb654321");
        ApplyAndAuditActivity screen = open("1");
        // In mode 1 the apply tab is disabled and the audit tab is selected, with the phone field
        // shown.
        assertFalse(screen.findViewById(R.id.btnApplySales).isEnabled());
        assertTrue(screen.findViewById(R.id.btnAuditSales).isSelected());
        assertEquals(View.GONE, shown(screen, R.id.tvDesc));
        assertEquals(View.VISIBLE, shown(screen, R.id.llPhoneNum));
        EditText phone = (EditText) screen.findViewById(R.id.etPhoneNum);

        // Ten digits fail the length check on the screen. The user's own number is then refused by
        // the server, and the audit part stays hidden. The other seed user's number is accepted,
        // which swaps apply for audit and stores that number as superior with status 2.
        phone.setText("1380013800");
        submit(screen, "手机号码不能少于11位");
        phone.setText("13900139000");
        submit(screen, "上级手机号未注册");
        assertEquals(View.GONE, shown(screen, R.id.llAuditSales));
        phone.setText("13800138000");
        submit(screen, "已提交上级审核");
        assertEquals(View.GONE, shown(screen, R.id.llApply));
        assertEquals(View.VISIBLE, shown(screen, R.id.llAuditSales));
        LoginUserInfo user = SignedIn.user("13900139000", "xb654321");
        assertEquals("13800138000", user.getSuperiorUserPhoneNum());
        assertEquals("2", user.getProcessStatus());
    }

    @Test
    public void auditedModeShowsOnlyTheAuditPart() {
        // This test starts no backend, so mode 2 alone has to decide the layout.
        ApplyAndAuditActivity screen = open("2");
        assertEquals(View.GONE, shown(screen, R.id.llApply));
        assertEquals(View.VISIBLE, shown(screen, R.id.llAuditSales));
    }
}
