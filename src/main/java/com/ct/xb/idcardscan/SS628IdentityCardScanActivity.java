/*
 * Reads cards through a Bluetooth CardReader while the platform adapter does discovery. Connection
 * results reach sendConnectResult through the BoolCallback. readCardInfo takes the reader's Base64
 * result, decrypts it with triple DES keyed from the reader's session key, and parses the
 * resulting XML into a CardInfo. The portrait inside that XML is decoded through the reader's
 * decodeImage, backed by the native library loaded when the class loads.
 */
package com.ct.xb.idcardscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.quasavik.BoolCallback;
import com.quasavik.CardReader;
import com.quasavik.HexUtil;
import com.quasavik.TripleDes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SS628IdentityCardScanActivity extends IdentityCardActivity {

    private CardReader reader;
    private BluetoothAdapter bluetoothAdapter;

    static {
        try {
            // Runs once when the class loads; a failure is only printed, so the class still loads.
            System.loadLibrary("Wlt");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void initData() {
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	reader = new CardReader(this);
		reader.setListener(createListener());
		bluetoothAdapter.startDiscovery();
    }
    
    private BoolCallback createListener() {
		return new BoolCallback() {
			@Override
			public void onResult(boolean flag) {
				sendConnectResult(flag);
			}
		};
	}

	@Override
	protected void initListeners() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void handleNewIntent(Intent intent) {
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
	  @Override
	    protected void disconnectReader() {
		  bluetoothAdapter.cancelDiscovery();
	  }


	  @Override
		protected CardInfo readCardInfo() {
			Map<String, Object> map = reader.readCard();
			String data = (String) map.get("resultContent");
			CardInfo cardInfo = null;
			// Returns null when resultContent is missing or empty, or cannot be decrypted.
			if (data != null && data.length() > 0) {
				byte[] base64 = Base64.decode(data.getBytes(), Base64.DEFAULT);
				// The session key is read from the reader after readCard, so it matches the data
				// just returned.
				String key = reader.SessionKyHexStr;
				// Extends the hex key with its own first 16 hex characters (8 bytes). A
				// 32-character key therefore becomes 48 characters, a 24-byte three-key value
				// whose third part equals the first. A key shorter than 16 characters makes
				// substring throw.
				byte[] dKey = HexUtil.hexStringToBytes(key + key.substring(0, 16));
				byte[] xml = null;
				try {
					// A fixed eight-byte IV is used for every decryption.
					final byte[] iv = { 0, 1, 2, 3, 4, 5, 6, 7 };
					xml = TripleDes.decryptDesEde(dKey, iv, base64);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Decrypted bytes become text using the platform default charset before parsing.
				cardInfo = xml == null ? null : parseCardXml(new String(xml));
			}
			return cardInfo;
		}

    @Override
    protected boolean connectDevice(String address) {
	    return reader.connect(address);
    }
    



	@Override
	protected void stopScan() {
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	protected boolean isBackToMain() {
		return reader.disconnect();
	}



    private CardInfo parseCardXml(String message) {
		CardInfo cardInfo = null;
		try {
			// 获取pull解析器
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(message.getBytes());

			parser.setInput(inputStream, "UTF-8");
			int type = parser.getEventType();
			// The CardInfo exists before the loop, so errors partway through return the fields
			// filled so far. Only a parser failure before this line yields null.
			cardInfo = new CardInfo();
			while (type != XmlPullParser.END_DOCUMENT) {
				String name = null;
				// getName is null for non-tag events; the literal-first equals checks then simply
				// fail.
				name = parser.getName();
				try {
					switch (type) {
                        case XmlPullParser.START_TAG:
                            if ("partyName".equals(name)) {
                                cardInfo.setName(parser.nextText());
                            } else if ("gender".equals(name)) {
                                String temp = parser.nextText();
                                // "1" maps to male and any other value to female.
                                cardInfo.setSex(temp.equals("1") ? "男" : "女");
                            } else if ("nation".equals(name)) {
                                cardInfo.setNation(parser.nextText());
                            } else if ("bornDay".equals(name)) {
                                cardInfo.setBirth(parser.nextText());
                            } else if ("certAddress".equals(name)) {
                                cardInfo.setAddress(parser.nextText());
                            } else if ("certNumber".equals(name)) {
                                cardInfo.setIdNo(parser.nextText());
                            } else if ("certOrg".equals(name)) {
                                cardInfo.setPolice(parser.nextText());
                            } else if ("effDate".equals(name)) {
                                cardInfo.setStartDate(parser.nextText());
                            } else if ("expDate".equals(name)) {
                                cardInfo.setEndDate(parser.nextText());
                            } else if ("identityPic".equals(name)) {
                                byte[] temp = Base64.decode(parser.nextText(), Base64.DEFAULT);
                               
                                if (temp != null) {
                                    // The reader decodes the photo into this fixed 38862-byte
                                    // buffer, and the whole buffer is then handed to
                                    // BitmapFactory.
                                    byte[] buf = new byte[38862];
                                    reader.decodeImage(temp, "/mnt/sdcard/", buf);
                                    cardInfo.setPortrait(BitmapFactory.decodeByteArray(buf, 0, buf.length));
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
					}
					// Advances to the next event; without it the loop would repeat the same event.
					type = parser.next();
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
					// A read or number error ends parsing and returns the card with the fields set
					// so far.
					return cardInfo;
				} catch (IOException e1) {
					e1.printStackTrace();
					return cardInfo;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return cardInfo;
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
		return "山东神思";
	}



}
