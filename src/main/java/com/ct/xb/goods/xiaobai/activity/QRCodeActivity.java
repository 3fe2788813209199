/*
 * Draws the text from the phoneNumber extra as a 480 by 480 pixel QR bitmap in init and shows it.
 * A missing extra is passed on as empty text, and a WriterException is only logged, so the image
 * view keeps whatever the layout set.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.util.Logger;
import com.ct.xiaobai.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的二维码: a QR code of the phone number (extra phoneNumber).
 */
public class QRCodeActivity extends AppActivity {
    private static final int SIZE = 480;

    @Override
    public void init() {
        setContentView(R.layout.activity_qrcode);
        ImageView imageView = findView(R.id.qrcode_img);
        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        try {
            imageView.setImageBitmap(encode(phoneNumber == null ? "" : phoneNumber));
        } catch (WriterException e) {
            Logger.log("QR code: " + e);
        }
    }

    private Bitmap encode(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // The matrix is copied row by row into index y * SIZE + x, so the module at x 10, y 2
        // lands at 970; set modules become black, the others white.
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 takes the int colours as they are, so the bitmap is fully opaque.
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}
