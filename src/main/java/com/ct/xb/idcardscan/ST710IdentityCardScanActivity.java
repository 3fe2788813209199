/*
 * Scans for Bluetooth devices, registers the chosen reader by address, then reads one card on a
 * background task. The JSON result is parsed into a CardInfo and posted to the inherited handler
 * with message code 1057. initData builds the reader and starts discovery, the broadcasts land in
 * handleNewIntent, and connectDevice starts the read once registration succeeds. Reader status
 * messages arrive on ReaderMessageHandler, which re-registers the same address through reconnect
 * while readerReady is false.
 */
package com.ct.xb.idcardscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.ralvivan.mediator.BluetoothReader;
import cn.com.ralvivan.model.IdentityCardZ;

import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.lib.util.MessageSender;

import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 蓝牙通信身份证读卡页面
 *
 */
public class ST710IdentityCardScanActivity extends IdentityCardActivity {
	//蓝牙读卡器
	private BluetoothReader bluetoothReader;
    
	/**
	 * Reader server host; the port is set next to it in initData.
	 */
	private static final String serverAddress = AppConfig.SERVER_HOST;
	//蓝牙设配器
	private BluetoothAdapter bluetoothAdapter;
	//连接的蓝牙身份证的设备号
	private String cardMacAddress = "";
    
    @Override
    protected void initData() {
		bluetoothReader = new BluetoothReader(new ReaderMessageHandler(), this);
		bluetoothReader.setServerAddress(serverAddress);
		bluetoothReader.setServerPort(10002);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A discovery that is already running is cancelled first, so startDiscovery begins a fresh
		// scan.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
    }

	@Override
    protected void handleNewIntent(Intent intent) {
		// Each found device becomes a BluetoothDeviceInfo for the list; the end of discovery
		// triggers hideOtherDevices.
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

    //注册蓝牙读卡器
	@Override
	protected boolean connectDevice(String address) {
		// The address is kept so that reconnect can re-register the same reader after a status
		// change.
		cardMacAddress = address;
		// registerBlueCard runs on the calling thread; only the card read moves to a background
		// task.
		boolean connectStatus = bluetoothReader.registerBlueCard(address);
		//注册成功后，开始读卡
		if(connectStatus) {
			// A new cached thread pool is created on each successful registration to run the read.
			new ReadCardTask().executeOnExecutor(Executors.newCachedThreadPool());
		}
		return connectStatus;
	}

	@Override
	protected void stopScan() {
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	protected boolean isBackToMain() {
		// Setting readerReady before unregistering keeps reconnect from connecting again afterwards.
		readerReady = true;
		return bluetoothReader.unRegisterBlueCard();
	}

	@Override
	protected String getAppId() {
		return bluetoothReader.getSerialNumber();
	}

	@Override
	protected CardInfo readCardInfo() {
		return null;
	}

	@Override
	protected String getVerifyType() {
		return "1";
	}

	@Override
	protected String getReaderType() {
		return "山东信通";
	}
    
    //读卡任务类
    private class ReadCardTask extends AsyncTask<Void, Void, String> {
		private CardInfo cardInfo = null;
		
		@Override
		protected String doInBackground(Void... params) {
			// The synchronous read runs here, off the main thread, and AsyncTask delivers its
			// string to onPostExecute on the main thread.
			return readCardSync(params);
		}

		@Override
		protected void onPostExecute(String cardText) {
			parseCard(cardText);
		}

		// 同步读卡
		protected String readCardSync(Void... params) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return bluetoothReader.readCard_Sync();
		}

		@SuppressWarnings("deprecation")
		protected void parseCard(String cardText) {
			try {
				// Empty text, or text of at most two characters such as "{}", is skipped and no
				// message is sent.
				if (!TextUtils.isEmpty(cardText) && cardText.length() > 2) {
					ObjectMapper mapper = new ObjectMapper();
					cardInfo = new CardInfo();
					IdentityCardZ card = mapper.readValue(cardText, IdentityCardZ.class);
					cardInfo.setName(card.name);
					cardInfo.setSex(card.sex);
					cardInfo.setAddress(card.address);
					cardInfo.setBirth(card.birth);
					cardInfo.setIdNo(card.cardNo);
					cardInfo.setPolice(card.authority);
					cardInfo.setNation(card.ethnicity);
					cardInfo.setUuid(card.Uuid);
					cardInfo.setTimeTag(card.TimeTag);
					cardInfo.setSignature(card.SignStr);
					// The period is split on '-', so "20100101-20200101" gives start "20100101"
					// and end "20200101"; a period without '-' leaves both dates unset.
					String[] validity = card.period.split("-");
					if (validity.length > 1) {
						cardInfo.setStartDate(validity[0]);
						cardInfo.setEndDate(validity[1]);
					}
					// When the portrait bytes cannot be decoded, the null bitmap is not stored.
					Bitmap headImage = BitmapFactory.decodeByteArray(card.avatar, 0, card.avatar.length);
					if (headImage != null) {
						cardInfo.setPortrait(headImage);
					}
					MessageSender.send(handler, 1057, cardInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(cardText);
		}    	
    }
    
	/**
	 * 蓝牙读卡回调
	 */
	private class ReaderMessageHandler extends Handler {
        
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//读卡器状态变化时重新注册读卡
			case 90000001:
			case 90000008:
			case 90000009:
				reconnect();
				break;
			default:
				break;
			}
		}
	}
    
	/**
	 * Re-registers only while readerReady is false and an address has been stored; a successful
	 * re-registration starts another read task.
	 */
	private void reconnect() {
		if (!readerReady) {
			if (!TextUtils.isEmpty(cardMacAddress)) {
				connectDevice(cardMacAddress);
			}
		}
	}
}
