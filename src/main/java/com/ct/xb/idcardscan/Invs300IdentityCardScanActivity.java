/*
 * Adapts a reader SDK whose DeviceScanner owns scanning, connecting and reading. Found devices
 * arrive as "invs.blt" broadcasts carrying a DeviceEntry, which handleNewIntent adds to the list.
 * Connection changes come back through the listener to sendConnectResult. After a read,
 * readCardInfo takes both the result map and the device name from the same scanner.
 */
package com.ct.xb.idcardscan;

import android.content.Intent;
import android.content.IntentFilter;

import com.telvetor.ConnectionListener;
import com.telvetor.DeviceEntry;
import com.telvetor.DeviceScanner;

import java.util.Map;

public class Invs300IdentityCardScanActivity extends IdentityCardActivity {
	private DeviceScanner reader;

	@Override
	protected void initData() {
		// The null check stops a repeated initData from creating a second scanner and listener and
		// restarting the scan.
		if (reader == null) {
			reader = new DeviceScanner(this);
			reader.setListener(createListener());
			reader.startScan(true, true);
		}
	}

	@Override
	protected boolean connectDevice(String address) {
		return reader.connect(address);
	}

	@Override
	protected void stopScan() {
		// Stopping reuses startScan with its second flag false; disconnectReader passes false for
		// both flags.
		reader.startScan(true, false);
	}

	private ConnectionListener createListener() {
		return new ConnectionListener() {
			@Override
			public void onConnectionChanged(boolean connected) {
				sendConnectResult(connected);
			}
		};
	}

	@Override
	protected void initListeners() {
		IntentFilter filter = new IntentFilter();
		// handleNewIntent compares against the same literal, so both strings must change together.
		filter.addAction("invs.blt");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void handleNewIntent(Intent intent) {
		if ("invs.blt".equals(intent.getAction())) {
			// The scanner's broadcast carries the device under the "DeviceInfo" key as a
			// serialized DeviceEntry.
			DeviceEntry deviceEntry = (DeviceEntry) intent.getSerializableExtra("DeviceInfo");
			BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
			deviceInfo.setAddress(deviceEntry.getAddress());
			deviceInfo.setName(deviceEntry.getName());
			addScannedDevice(deviceInfo);
		}
	}

	@Override
	protected void disconnectReader() {
		reader.startScan(false, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected CardInfo readCardInfo() {
		// Returns null unless resultFlag is 0. On success the content (decoded by the server), the
		// device name and the mac go into onlineData, reserved3 and reserved4.
		Map<String, Object> returnMessage = reader.getResults();
		// The device name is fetched before the flag check, so it is read even when the read
		// failed.
		String deviceName = reader.getDeviceName();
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
		return reader.disconnect();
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
