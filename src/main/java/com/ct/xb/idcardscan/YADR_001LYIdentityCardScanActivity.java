/*
 * Scans for Bluetooth devices, connects the chosen reader and turns its map result into a CardInfo
 * by parsing an XML payload. Connection changes reach the base activity through sendConnectResult,
 * from the StateCallback set in initData. readCardInfo keys the reader with its own serial number,
 * reads the result map and hands the resultContent XML to parseCardXml. parseCardXml fills the
 * fields tag by tag and decodes the portrait.
 */
package com.ct.xb.idcardscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Xml;

import com.daltavia.idcardreader.Base64Decoder;
import com.daltavia.idcardreader.IdCardReader;
import com.daltavia.idcardreader.StateCallback;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * @description 扫描身份证Activity
 */
public class YADR_001LYIdentityCardScanActivity extends IdentityCardActivity{
	//蓝牙模块
	private BluetoothAdapter bluetoothAdapter;
	//蓝牙读卡SDK
	private IdCardReader reader;
    
	@Override
    protected void initData() {
		reader = new IdCardReader(this);
		//连接状态监听
		reader.setResultListener(createListener());
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery starts without first cancelling a scan that is already running.
		bluetoothAdapter.startDiscovery();
    }
    
	private StateCallback createListener() {
		return new StateCallback() {
			@Override
			public void onStateChanged(boolean isConn)
			{
				// isConn is forwarded unchanged on each state change.
				sendConnectResult(isConn);
			}
		} ;
	}

	@Override
	protected void handleNewIntent(Intent intent) {
		// Found devices are added as BluetoothDeviceInfo; the end of discovery calls
		// hideOtherDevices.
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
			deviceInfo.setAddress(device.getAddress());
			deviceInfo.setName(device.getName());
			addScannedDevice(deviceInfo);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
			hideOtherDevices();
		}
    }
	
	/**
	 * 注册广播接收器
	 */
    @Override
    protected void initListeners() {
    	//注册意图过滤器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	//注册BroadcastReceiver
		registerReceiver(receiver, intentFilter); 
    }

	@Override
	protected void disconnectReader() {
		bluetoothAdapter.cancelDiscovery();
	}
	
	@Override
	protected CardInfo readCardInfo() {
		CardInfo cardInfo = null;
		try {
			// setKey runs before readCardInfo, keyed with the serial number read from the same
			// reader.
			reader.setKey(reader.readSerialNumber());
			Map<String, String> map = reader.readCardInfo();
			for (String key : map.keySet()) {
				String value = map.get(key);
				// A resultFlag of "-1" ends the loop and returns what has been parsed so far. That
				// is null unless the map yielded resultContent first, and map order depends on the
				// Map the reader returns.
				if (TextUtils.equals(key, "resultFlag") && TextUtils.equals(value, "-1")) {
					return cardInfo;
				}
				if (TextUtils.equals(key, "resultContent") && !TextUtils.isEmpty(value)) {
					cardInfo = parseCardXml(value);
				}
			}
			return cardInfo;
		} catch (Exception e) {
			// Any failure returns the CardInfo parsed before it, which is often null.
			e.printStackTrace();
		}
		return cardInfo;
	}
	
	private CardInfo parseCardXml(String xml) {
		CardInfo cardInfo = null;
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(input, "UTF-8");
			int event = xmlPullParser.getEventType();
			cardInfo = new CardInfo();
			// Walks every event until END_DOCUMENT; tag names match case-insensitively and unknown
			// tags are skipped.
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xmlPullParser.getName();
					// Each known tag's text is read with nextText, which leaves the parser on the
					// end tag; gender "1" becomes 男 and any other value becomes 女.
					if (name.equalsIgnoreCase("partyName"))
						cardInfo.setName(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("gender"))
						cardInfo.setSex(xmlPullParser.nextText().equals("1") ? "男" : "女");
					else if (name.equalsIgnoreCase("nation"))
						cardInfo.setNation(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("bornDay"))
						cardInfo.setBirth(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("certAddress"))
						cardInfo.setAddress(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("certNumber")) 
						cardInfo.setIdNo(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("certOrg"))
						cardInfo.setPolice(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("effDate"))
						cardInfo.setStartDate(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("expDate")) 
						cardInfo.setEndDate(xmlPullParser.nextText());
					else if (name.equalsIgnoreCase("identityPic")) {
						// The portrait is Base64 text, decoded to bytes, converted to PNG by the
						// reader, then decoded into a Bitmap.
						byte wlt[] = Base64Decoder.decode(xmlPullParser.nextText());
						byte result[] = reader.decodePhotoToPng(wlt);
						Bitmap bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
						cardInfo.setPortrait(bmp);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = xmlPullParser.next();
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse error discards the fields already filled and returns null.
			cardInfo = null;
		}
		return cardInfo;
	}

	@Override
	protected boolean connectDevice(String address) {
		// Returns the reader's connect result directly; no read starts here.
		return reader.connect(address);
	}

	@Override
	protected void stopScan() {
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	protected boolean isBackToMain() {
		// Going back disconnects the reader and returns the result of that call.
		return reader.disconnect();
	}

	@Override
	protected String getAppId() {
		return "";
	}

	@Override
	protected String getVerifyType() {
		return "0";
	}

	@Override
	protected String getReaderType() {
		return "内蒙古银安";
	}
	
}
