/*
 * Stand-in for the face-ID SDK's obfuscated entry point (com.gzt.faceid5sdk.a_2), written from its
 * caller WebViewFragment. There is no camera here: a card capture and a liveness check each hand back
 * a small placeholder JPEG (grey for a card side, blue for a face) through the listener, later, on the
 * UI thread, as the SDK's own screens would.
 */
package com.gzt.faceid5sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public class a_2 {
    private final com.gzt.faceid5sdk.a.a_2 listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private a_2(com.gzt.faceid5sdk.a.a_2 listener) {
        this.listener = listener;
    }

    public static a_2 a(Context context, com.gzt.faceid5sdk.a.a_2 listener) {
        return new a_2(listener);
    }

    /** Captures an ID-card side: 0 = front, 1 = back. */
    public void a(Context context, int side) {
        final byte[] image = placeholderJpeg(side == 0 ? Color.LTGRAY : Color.GRAY);
        uiHandler.post(() -> listener.a(image, new com.oliveapp.libimagecapture.a.a_2() {
        }));
    }

    /** Runs the liveness check. */
    public void a(Context context) {
        final byte[] image = placeholderJpeg(Color.rgb(0x90, 0xCA, 0xF9));
        uiHandler.post(() -> listener.b(image));
    }

    private static byte[] placeholderJpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
