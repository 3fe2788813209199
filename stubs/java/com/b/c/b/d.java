// Stand-in for com.b.c.b.d, the device event listener, of the Newland POS terminal's SDK (obfuscated vendor code, no Maven artifact).
package com.b.c.b;

import android.os.Handler;

public interface d {
    void onEvent(c event, Handler handler);

    Handler getUIHandler();
}
