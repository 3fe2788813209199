package com.daltavia.yadrly001;

import android.content.Context;

import com.daltavia.idcardreader.IdCardReader;

import java.util.Map;

/**
 * The short names the screens call IdCardReader by.
 */
public class c extends IdCardReader {

    public c(Context context) {
        super(context);
    }

    public void a(d callback) {
        setResultListener(callback);
    }

    public boolean a(String macAddr) {
        return connect(macAddr);
    }

    public boolean a() {
        return disconnect();
    }

    public String b() {
        return readSerialNumber();
    }

    public void c(String hexString) {
        setKey(hexString);
    }

    public Map<String, String> c() {
        return readCardInfo();
    }

    public byte[] b(byte[] data) {
        return decodePhotoToPng(data);
    }
}
