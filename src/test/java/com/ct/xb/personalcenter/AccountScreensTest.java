/*
 * Drives the login, registration, password reset, password change and user-info screens as a user
 * would, against a backend server started fresh for each test. Most steps type into fields, tap a
 * button and read the toast that follows. opened checks which screen a step started, and pickCity
 * runs the city picker and hands its result back. Logging in stores an encrypted session that
 * later screens and later logins rely on. Several tests log in again to check that the server kept
 * a change made on a screen.
 */
package com.ct.xb.personalcenter;

import static com.ct.xiaobai.SignedIn.PASSWORD;
import static com.ct.xiaobai.SignedIn.PHONE;
import static com.ct.xiaobai.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.xb.citychoice.CityChoiceActivity;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.goods.xiaobai.activity.QRCodeActivity;
import com.ct.xb.webpage.CityLoader;
import com.ct.xb.widget.TimeButton;
import com.ct.xiaobai.MainActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The account screens driven as a user does, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Used for registration; distinct from PHONE.
     */
    private static final String NEW_PHONE = "13700137000";

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Not signed in here: each test logs in through the screens when it needs to.
        server = SignedIn.backend(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup runs the lifecycle to resumed, so the screen's views and first requests are live.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of the next toast after this action. */
    private static String toastAfter(Runnable action) {
        // Counting first means only a toast shown after the action is returned, never one left
        // over from an earlier step.
        int shown = ShadowToast.shownToastCount();
        action.run();
        // Waits until a new toast appears, which covers server answers that arrive asynchronously.
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String tap(Activity screen, int button) {
        // Every tap made through here is expected to raise a toast.
        return toastAfter(() -> screen.findViewById(button).performClick());
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static Intent opened(Activity screen, Class<?> next) {
        // Takes the next started intent, so each call uses up one.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs in on the login screen; returns its toast. */
    private static String logIn(String phone, String password) {
        LoginActivity screen = start(LoginActivity.class);
        type(screen, R.id.login_phonenumber_et, phone);
        type(screen, R.id.login_pwd_et, password);
        String toast = tap(screen, R.id.login_btn);
        if ("登录成功".equals(toast)) {
            // Only a successful login opens the home screen; a refusal's toast is returned without
            // that check.
            opened(screen, MainActivity.class);
        }
        return toast;
    }

    /** Taps the city button, picks the row in CityChoiceActivity and hands its result back. */
    private static void pickCity(Activity register, String row) {
        register.findViewById(R.id.register_address_btn).performClick();
        // The register screen starts the picker for a result, and the same intent is used to build
        // the picker.
        ShadowActivity.IntentForResult request = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(CityChoiceActivity.class.getName(), request.intent.getComponent().getClassName());
        CityChoiceActivity choice = start(CityChoiceActivity.class, request.intent);
        ListView list = choice.findViewById(R.id.citychoice_list);
        int position = 0;
        // Scans from the top until a row's item equals the text, so the row must be listed.
        while (!row.equals(list.getItemAtPosition(position))) {
            position++;
        }
        // The id passed equals the position.
        list.performItemClick(null, position, position);
        assertTrue(choice.isFinishing());
        // Delivers the picker's result code and intent to the register screen, as the framework
        // would on return.
        shadowOf(register).receiveResult(request.intent, shadowOf(choice).getResultCode(),
                shadowOf(choice).getResultIntent());
    }

    @Test
    public void loginStoresTheSessionOpensHomeAndTheNextStartLogsInByItself() throws Exception {
        LoginActivity screen = start(LoginActivity.class);
        type(screen, R.id.login_phonenumber_et, PHONE);
        type(screen, R.id.login_pwd_et, PASSWORD);
        assertEquals("登录成功", tap(screen, R.id.login_btn));
        opened(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        // The user's name comes from the server's answer.
        assertEquals("张晓白", UserSession.getUserInfo().getUserName());
        // The username is stored only in encrypted form: it differs from PHONE yet decrypts back
        // to it, and the password is stored the same way.
        assertNotEquals(PHONE, UserSession.getUsername());
        assertEquals(PHONE, SignUtils.decrypt(UserSession.getUsername(), "YOUR_AES_KEY"));
        assertEquals(PASSWORD, SignUtils.decrypt(UserSession.getPassword(), "YOUR_AES_KEY"));

        // A new HTTP manager and expired tokens make the next start need a real login rather than
        // a cached token.
        SignedIn.newHttpManager();
        server.expireTokens();
        LoginActivity[] next = new LoginActivity[1];
        // Starting LoginActivity is enough: with a stored session it fills in the phone, logs in
        // and opens home by itself. Two tokens are issued in all, one per login.
        assertEquals("登录成功", toastAfter(() -> next[0] = start(LoginActivity.class)));
        assertEquals(PHONE, text(next[0], R.id.login_phonenumber_et));
        opened(next[0], MainActivity.class);
        assertEquals(2, server.tokensIssued());
    }

    @Test
    public void loginWritesNoPasswordToTheLog() throws Exception {
        assertEquals("登录成功", logIn(PHONE, PASSWORD));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every log line is checked, and a failure shows the line that held the password.
            assertFalse(item.msg, item.msg.contains(PASSWORD));
        }
    }

    @Test
    public void loginShowsTheFormatMessagesThenTheServersRefusal() throws Exception {
        LoginActivity screen = start(LoginActivity.class);
        type(screen, R.id.login_phonenumber_et, "1380013800");
        type(screen, R.id.login_pwd_et, PASSWORD);
        // A ten-digit number fails the phone check before anything is sent.
        assertEquals("请输入正确的手机号码", tap(screen, R.id.login_btn));
        type(screen, R.id.login_phonenumber_et, PHONE);
        type(screen, R.id.login_pwd_et, "xb12");
        // A four-character password fails the format check.
        assertEquals("请输入正确的密码", tap(screen, R.id.login_btn));
        type(screen, R.id.login_pwd_et, "wrong123");
        // Only a well-formed password reaches the server, and the server's refusal is shown.
        assertEquals("用户名或密码错误", tap(screen, R.id.login_btn));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // No screen opened, and the session stays logged out.
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void registerCountsDownTakesTheCityAndTheNewUserLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_register_btn).performClick();
        ActivityController<RegisterActivity> controller =
                Robolectric.buildActivity(RegisterActivity.class, opened(login, RegisterActivity.class)).setup();
        RegisterActivity screen = controller.get();
        type(screen, R.id.register_phonenumber_et, NEW_PHONE);
        // The toast repeats the number the code was sent to.
        assertEquals("验证码已发送至13700137000，请注意查收", tap(screen, R.id.register_codebtn));
        TimeButton codeButton = screen.findViewById(R.id.register_codebtn);
        assertFalse(codeButton.isEnabled());
        // The button is disabled and shows the countdown text at 60 seconds.
        assertEquals("60秒后重新获取", codeButton.getText().toString());

        pickCity(screen, "山东省 济南市");
        assertEquals("济南市", text(screen, R.id.register_address_btn));
        type(screen, R.id.register_username_et, "王五");
        type(screen, R.id.register_job_et, "JN0100");
        type(screen, R.id.register_code_et, server.smsCode(NEW_PHONE, 1));
        type(screen, R.id.register_password_et, "first123");
        type(screen, R.id.register_passwordagain_et, "first123");
        assertEquals("注册成功", tap(screen, R.id.register_btn));
        // A successful registration closes the screen.
        assertTrue(screen.isFinishing());

        // The countdown outlives the screen.
        controller.pause().stop().destroy();
        // The new screen's button is disabled with some seconds left, so its state comes from the
        // countdown started on the old screen.
        TimeButton again = start(RegisterActivity.class).findViewById(R.id.register_codebtn);
        assertFalse(again.isEnabled());
        assertTrue(again.getText().toString().endsWith("秒后重新获取"));
        // After 60 s of main-looper time the countdown ends, and the button is enabled with its
        // default label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(again.isEnabled());
        assertEquals("获取验证码", again.getText().toString());

        assertEquals("登录成功", logIn(NEW_PHONE, "first123"));
        // The city picked at registration is stored as an id, and CityLoader maps it back to the
        // name shown on the button.
        assertEquals("370100", UserSession.getUserInfo().getCityId());
        CityLoader cities = new CityLoader();
        cities.loadCities(RuntimeEnvironment.getApplication());
        assertEquals("济南市", cities.findCity(UserSession.getUserInfo().getCityId()).getCityName());
    }

    @Test
    public void registerChecksEachFieldInItsOrderThenShowsTheServersRefusal() throws Exception {
        RegisterActivity screen = start(RegisterActivity.class);
        // Each tap reports only the first failing field, so this walks the check order: phone,
        // name, city, job number, code, password format, password match, then the server's code
        // check.
        assertEquals("请输入正确的手机号码", tap(screen, R.id.register_btn));
        type(screen, R.id.register_phonenumber_et, NEW_PHONE);
        assertEquals("请输入姓名", tap(screen, R.id.register_btn));
        type(screen, R.id.register_username_et, "王五");
        assertEquals("请选择所在城市", tap(screen, R.id.register_btn));
        pickCity(screen, "北京市 北京市");
        assertEquals("请输入工号", tap(screen, R.id.register_btn));
        type(screen, R.id.register_job_et, "BJ0100");
        assertEquals("请输入验证码", tap(screen, R.id.register_btn));
        // A seven-digit code passes the local check; only the server refuses it.
        type(screen, R.id.register_code_et, "1234567");
        type(screen, R.id.register_password_et, "first");
        type(screen, R.id.register_passwordagain_et, "first");
        assertEquals("请输入正确的密码", tap(screen, R.id.register_btn));
        type(screen, R.id.register_password_et, "first123");
        type(screen, R.id.register_passwordagain_et, "first124");
        assertEquals("两次输入的密码不一致", tap(screen, R.id.register_btn));
        type(screen, R.id.register_passwordagain_et, "first123");
        assertEquals("验证码错误或已过期", tap(screen, R.id.register_btn));
        // Every refusal leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resetPasswordFromTheLoginScreenRefusesAWrongCodeThenTheNewPasswordLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phonenumber_et, PHONE);
        login.findViewById(R.id.login_forgetpassword_btn).performClick();
        RetrievePasswordActivity screen = start(RetrievePasswordActivity.class,
                opened(login, RetrievePasswordActivity.class));
        // The phone typed on the login screen is carried over.
        assertEquals(PHONE, text(screen, R.id.retrievepassword_phonenumber_et));
        assertEquals("验证码已发送至13800138000，请注意查收", tap(screen, R.id.retrievepassword_codebtn));
        assertFalse(screen.findViewById(R.id.retrievepassword_codebtn).isEnabled());

        // Appending a digit makes a code that can't match the one the server sent.
        type(screen, R.id.retrievepassword_code_et, server.smsCode(PHONE, 2) + "0");
        type(screen, R.id.retrievepassword_password_et, "reset123");
        type(screen, R.id.retrievepassword_passwordagain_et, "reset123");
        assertEquals("验证码错误或已过期", tap(screen, R.id.retrievepassword_btn));
        assertFalse(screen.isFinishing());
        type(screen, R.id.retrievepassword_code_et, server.smsCode(PHONE, 2));
        // The right code resets the password and closes the screen; the new password then logs in.
        assertEquals("密码重置成功", tap(screen, R.id.retrievepassword_btn));
        assertTrue(screen.isFinishing());

        assertEquals("登录成功", logIn(PHONE, "reset123"));
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheServerKeepsTheNewOne() throws Exception {
        assertEquals("登录成功", logIn(PHONE, PASSWORD));
        ModifyPasswordActivity screen = start(ModifyPasswordActivity.class);
        type(screen, R.id.modifypassword_oldpassword_et, PASSWORD);
        type(screen, R.id.modifypassword_password_et, "new1");
        type(screen, R.id.modifypassword_passwordagain_et, "new1");
        // A new password this short is refused before the server is asked.
        assertEquals("请输入正确的密码", tap(screen, R.id.modifypassword_btn));
        type(screen, R.id.modifypassword_password_et, "newpass1");
        type(screen, R.id.modifypassword_passwordagain_et, "newpass2");
        // Mismatched new passwords are refused before the old password is checked.
        assertEquals("两次输入的密码不一致", tap(screen, R.id.modifypassword_btn));
        type(screen, R.id.modifypassword_oldpassword_et, "wrong123");
        type(screen, R.id.modifypassword_passwordagain_et, "newpass1");
        // A wrong old password reaches the server and is refused.
        assertEquals("密码修改失败", tap(screen, R.id.modifypassword_btn));
        type(screen, R.id.modifypassword_oldpassword_et, PASSWORD);
        assertEquals("密码修改成功", tap(screen, R.id.modifypassword_btn));

        UserSession.setLoggedIn(false); // logged out, as the home screen's logout does
        // The new password logs in, so the server kept it.
        assertEquals("登录成功", logIn(PHONE, "newpass1"));
    }

    @Test
    public void userInfoShowsTheUserSavesTheJobNumberAndOpensQrCodeAndReset() throws Exception {
        assertEquals("登录成功", logIn(PHONE, PASSWORD));
        UserInfoActivity screen = start(UserInfoActivity.class);
        assertEquals("张晓白", text(screen, R.id.userinfo_username_et));
        assertEquals(PHONE, text(screen, R.id.userinfo_phonenumber_et));
        // The city field shows the raw city id, not a name.
        assertEquals("110100", text(screen, R.id.userinfo_address_et));
        assertEquals("13900139000", text(screen, R.id.userinfo_proxy_et));
        assertEquals("BJ0001", text(screen, R.id.userinfo_job_et));

        screen.findViewById(R.id.userinfo_job_edit_tv).performClick();
        // Edit switches the label to save and makes the job field editable.
        assertEquals("保存", text(screen, R.id.userinfo_job_edit_tv));
        assertTrue(screen.findViewById(R.id.userinfo_job_et).isFocusable());
        type(screen, R.id.userinfo_job_et, "");
        // An empty job number is refused on the screen.
        assertEquals("工号不能为空", tap(screen, R.id.userinfo_job_edit_tv));
        type(screen, R.id.userinfo_job_et, "BJ0099");
        assertEquals("工号修改成功", tap(screen, R.id.userinfo_job_edit_tv));
        // Saving locks the field again and updates the stored user info.
        assertFalse(screen.findViewById(R.id.userinfo_job_et).isFocusable());
        assertEquals("BJ0099", UserSession.getUserInfo().getJobNum());
        UserSession.setLoggedIn(false);
        logIn(PHONE, PASSWORD);
        // Logging in again loads the user info from the server, which kept the new job number.
        assertEquals("BJ0099", UserSession.getUserInfo().getJobNum());

        screen.findViewById(R.id.qr_code).performClick();
        Intent qr = opened(screen, QRCodeActivity.class);
        assertEquals(PHONE, qr.getStringExtra("phoneNumber"));
        // The QR screen is started with the intent the info screen sent.
        Bitmap image = ((BitmapDrawable) ((ImageView) start(QRCodeActivity.class, qr).findViewById(R.id.qrcode_img))
                .getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The bitmap's ARGB pixels go to ZXing, which decodes the code back to PHONE.
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        assertEquals(PHONE, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        screen.findViewById(R.id.userinfo_btn).performClick();
        // The reset button opens password reset with the user's phone filled in.
        RetrievePasswordActivity reset = start(RetrievePasswordActivity.class, opened(screen, RetrievePasswordActivity.class));
        assertEquals(PHONE, text(reset, R.id.retrievepassword_phonenumber_et));
    }
}
