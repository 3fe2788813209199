package com.ct.xb.idcardscan;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

/**
 * Scan screen where found devices arrive through the custom "invs.blt" broadcast, not the platform
 * Bluetooth intents.
 */
public class Invs300IdentityCardScanActivity extends IdentityCardActivity {
	private com.telvetor.c reader;

	@Override
	protected void initData() {
		// Guarded so a repeated initData neither creates a second reader nor binds the callback
		// again.
		if (reader == null) {
			reader = new com.telvetor.c(this);
			reader.a(bindViews());
			reader.a(true, true);
		}
	}

	@Override
	protected boolean connectDevice(String address) {
		return reader.a(address);
	}

	@Override
	protected void stopScan() {
		reader.a(true, false);
	}

	private com.telvetor.e bindViews() {
		return new com.telvetor.e() {
			@Override
			public void a(boolean connected) {
				sendConnectResult(connected);
			}
		};
	}

	@Override
	protected void initListeners() {
		IntentFilter filter = new IntentFilter();
		// Only this action is registered, so handleNewIntent never sees ACTION_FOUND here.
		filter.addAction("invs.blt");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void handleNewIntent(Intent intent) {
		if ("invs.blt".equals(intent.getAction())) {
			com.telvetor.d deviceEntry = (com.telvetor.d) intent.getSerializableExtra("DeviceInfo");
			BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
			deviceInfo.setAddress(deviceEntry.b());
			deviceInfo.setName(deviceEntry.a());
			addScannedDevice(deviceInfo);
		}
	}

	@Override
	protected void disconnectReader() {
		reader.a(false, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected CardInfo readCardInfo() {
		// Returns null unless resultFlag is 0. On success the content (decoded by the server), the
		// device name and the mac go into onlineData, reserved3 and reserved4.
		Map<String, Object> returnMessage = reader.a();
		String deviceName = reader.b();
		int resultFlag = (Integer) returnMessage.get("resultFlag");
		CardInfo cardInfo = null;
		if (resultFlag == 0) {
			String data = (String) returnMessage.get("resultContent");
			String mac = (String) returnMessage.get("mac");
			cardInfo = new CardInfo();
			cardInfo.onlineData = data;
			cardInfo.reserved3 = deviceName;
			cardInfo.reserved4 = mac;
		}
		return cardInfo;
	}

	@Override
	protected boolean isBackToMain() {
		return reader.d();
	}

	@Override
	protected String getAppId() {
		return "";
	}

	@Override
	protected String getVerifyType() {
		return "6";
	}

	@Override
	protected String getReaderType() {
		return "成都因纳伟盛";
	}

}
