package com.Evtator.a;

import android.content.Context;

import com.Evtator.reader.BluetoothReaderClient;

import java.util.Map;

/**
 * The short names the screens call BluetoothReaderClient by.
 */
public class a_2 extends BluetoothReaderClient {

	public a_2(Context context) {
		super(context);
	}

	public void a(b listener) {
		setListener(listener);
	}

	public Boolean a(String mac) {
		return connect(mac);
	}

	public Map<String, Object> b() {
		return readIdCard();
	}

	public Boolean a() {
		return disconnect();
	}
}
