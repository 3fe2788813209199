package com.ct.xb.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.lib.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The session as LoginActivity and HttpManager keep it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UserSessionTest {

    @Before
    public void setUp() {
        PreferenceUtils.prefs = null;
    }

    @Test
    public void storedCredentialsUserAndTokenComeBack() throws Exception {
        String encrypted = SignUtils.encrypt("13800138000", "YOUR_AES_KEY");
        assertNotEquals("13800138000", encrypted);
        UserSession.setUsername(encrypted);
        assertEquals("13800138000", SignUtils.decrypt(UserSession.getUsername(), "YOUR_AES_KEY"));

        UserSession.setUserInfo("{\"phone\":\"13800138000\",\"cityId\":\"110100\"}");
        assertEquals("110100", UserSession.getUserInfo().getCityId());
        assertEquals("13800138000", UserSession.getPhone2());

        assertNull(UserSession.getToken());
        long before = System.currentTimeMillis();
        assertTrue(UserSession.saveToken("{\"access_token\":\"abc\",\"expires_in\":60}"));
        assertEquals("abc", UserSession.getToken().access_token);
        assertTrue(UserSession.getToken().localExpriesTokenTime >= before + 60000);
        PreferenceUtils.putString(BaseApplication.getInstance(), "token", "");
        assertNull(UserSession.getToken());
    }

    @Test(expected = Exception.class)
    public void decryptingWithAnotherKeyFails() throws Exception {
        SignUtils.decrypt(SignUtils.encrypt("xb123456", "YOUR_AES_KEY"), "ANOTHER_KEY");
    }
}
