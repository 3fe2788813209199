/*
 * Loads image files at a reduced sample size, re-encodes bitmaps as Base64 JPEG at a size-based
 * quality, and decodes Base64 back into bitmaps.
 */
package com.ct.xb.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ct.xb.common.util.SignUtils;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // get size
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; the second pass, with bounds-only off,
        // loads pixels at the computed sample size.
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Divides the shorter side by its requested length and rounds. For a 4000x3000 image and an
     * 800x600 request, width is greater than height, so 3000/600 gives 5. If neither side exceeds
     * its request the result stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // 测出的Bitmap比请求的大，缩放
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // The first pass at quality 100 only measures size. Quality becomes 51200000 divided by
        // that byte count, capped at 100: 1,024,000 bytes gives 50, and 256,000 bytes gives 200,
        // capped to 100.
        int quality = 51200000 / baos.toByteArray().length;
        if (quality > 100) {
            quality = 100;
        }
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return SignUtils.encodeBase64(baos.toByteArray());
    }

    public static Bitmap decodeBase64(String strSignPhotoBase64) {
        Bitmap result = null;
        try {
            // 转换为byte数组
            byte[] array = Base64.decode(strSignPhotoBase64, Base64.DEFAULT);
            // 生成bitmap
            result = BitmapFactory.decodeByteArray(array, 0, array.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
