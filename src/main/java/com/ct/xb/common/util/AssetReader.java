/*
 * Reads a whole file from the app's assets into one String by copying it into memory in 1024-byte
 * chunks; the stream is closed even when a read fails.
 */
package com.ct.xb.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    public String readAsset(Context context, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after the loop keeps a UTF-8 character that is split across two reads
            // intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
