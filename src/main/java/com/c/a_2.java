package com.c;

import android.app.Activity;

import com.quasavik.CardReader;

import java.util.HashMap;

/**
 * The short names the screens call com.quasavik.CardReader by; h is its SessionKyHexStr.
 */
public class a_2 extends CardReader {

	public String h = SessionKyHexStr;

	public a_2(Activity activity) {
		super(activity);
	}

	public void a(e listener) {
		setListener(listener);
	}

	public boolean a(String address) {
		return connect(address);
	}

	public HashMap<String, Object> b() {
		return readCard();
	}

	public boolean a() {
		return disconnect();
	}

	public int a(byte[] imageBase64, String filepath, byte[] bmpByte) {
		return decodeImage(imageBase64, filepath, bmpByte);
	}
}
