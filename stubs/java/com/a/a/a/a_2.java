// Stand-in for com.a.a.a.a_2, the LianDi POS terminal's service binding (obfuscated vendor code,
// no Maven artifact).
package com.a.a.a;

import android.content.Context;

import com.sunrise.exception.AccessException;
import com.sunrise.exception.LoginException;
import com.sunrise.exception.ServiceException;

public class a_2 {
    /** Binds the app to the terminal's service; the stand-in terminal needs no binding. */
    public static void a(Context context) throws ServiceException, LoginException, AccessException {
    }
}
