/*
 * Drives a Bluetooth reader client that reads cards with help from a configured server. initData
 * loads server settings and runs the client's init on a worker thread, then restarts discovery.
 * connectDevice sets the volatile polling flag and starts a thread that connects, reads, posts
 * each item to messageHandler as code 500, and disconnects. onCardRead then builds a CardInfo on
 * the handler's thread and passes it to the base handler. readCardInfo returns null because
 * results travel through that message path instead.
 */
package com.ct.xb.idcardscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.kaer.sdk.IDCardItem;
import com.kaer.sdk.OnClientCallback;
import com.kaer.sdk.bt.BtReadClient;
import com.kaer.sdk.bt.OnBluetoothListener;
import com.ct.xb.common.util.Logger;
import com.ct.xb.lib.util.MessageSender;

import java.security.MessageDigest;

public class KaerIdentityCardScanActivity extends IdentityCardActivity implements OnClientCallback, OnBluetoothListener {
	private BluetoothAdapter bluetoothAdapter;
	private BtReadClient readClient;
	private volatile boolean polling;
	String serverUserId;
	String serverKeyHash;
	String serverHost;
	int serverPort;

	/**
	 * Built without an explicit Looper, so it runs on the thread that creates the activity;
	 * poll-thread and SDK callbacks reach UI code only through it. Codes 100, 200, 600, 800 and
	 * 900 are accepted but trigger nothing.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 100  || msg.what == 200) {
			} else if (msg.what == 300) {
				log("读取异常＝" + msg.obj.toString());
			} else if (msg.what == 400) {
				// arg1 carries the path from onConnectChange, and 1 is logged as server connected.
				log(msg.arg1 == 1 ? "服务器已连接" : "服务器已断开");
			} else if (msg.what == 500) {
				// Each polled item lands here, successful or not; onCardRead filters by retCode.
				onCardRead((IDCardItem)msg.obj);
			} else if (msg.what == 600) {
				if (msg.arg1 == 101 || msg.arg1 == 100) {
                } else {
                }
			} else if (msg.what == 700) {
				if (msg.arg1 == 1) {
					log("蓝牙连接成功!");
				} else {
					log("蓝牙断开!");
				}
			} else if (msg.what == 800) {

			} else if (msg.what == 900) {

			} else {

			}
		};
	};
	
	/**
     * 读卡回调
     */
    private void onCardRead(final IDCardItem card) {
        // Only retCode 1 counts as a read. Clearing polling stops the loop once its
        // current pass ends; any other code leaves polling running.
        if (card.retCode == 1) {
        	polling = false;
        	CardInfo cardInfo = new CardInfo();
        	cardInfo.setName(card.partyName);
        	cardInfo.setSex(card.gender);
        	cardInfo.setAddress(card.certAddress);
        	cardInfo.setBirth(card.bornDay);
        	cardInfo.setIdNo(card.certNumber);
        	cardInfo.setPolice(card.certOrg);
        	cardInfo.setNation(card.nation);
        	cardInfo.setUuid(card.uuid);
        	cardInfo.setStartDate(card.effDate);
        	cardInfo.setEndDate(card.expDate);
        	if (card.picBitmap != null) {
        		// The portrait is rescaled to the screen before being stored.
        		cardInfo.setPortrait(scaleBitmap(card.picBitmap));
        	}
        	// Hands the card to the base class handler as message 1057.
        	MessageSender.send(handler, 1057, cardInfo);
        }
    }



	@Override
	public void preExcute(long args0) {
	}

	@Override
	public void updateProgress(int progress) {
		log("arg0.progress=" + progress);
		// Progress is posted as code 100, which the handler ignores; the value is only visible in
		// the log above.
		Message msg = messageHandler.obtainMessage(100, progress, progress);
		msg.sendToTarget();
	}

	@Override
	public void onConnectChange(int path) {
		Message msg = messageHandler.obtainMessage(400, path, path);
		msg.sendToTarget();
	}


	@Override
	public void connectResult(boolean result) {

	}

	@Override
	public void connectionLost() {

	}

	protected Bitmap scaleBitmap(Bitmap bitmap) {
		DisplayMetrics mDM = new DisplayMetrics() ;
		getWindowManager().getDefaultDisplay().getMetrics(mDM); //得到当前屏幕的DisplayMetrics
		int mImageWidth = mDM.widthPixels; //得到当前屏幕的宽度
		Matrix matrix = new Matrix();
		// The portrait is sized to an eighth of the screen width. For example, on a 1080 px screen
		// a 102 px wide photo gets scale 1080 / 816 ≈ 1.32 and ends up about 135 px wide.
		float scale = (float)mImageWidth / (float)(bitmap.getWidth() * 8);
		matrix.postScale(scale, scale);
		// The matrix scales both axes equally, and filtering is on to smooth the resample.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	protected void initData() {
		readClient = BtReadClient.getInstance();
		readClient.setClientCallback(this);
		serverHost = ServerConfig.getServerIp(this);
		serverPort = ServerConfig.getServerPort(this);
		serverUserId = ServerConfig.getAccount(this);
		// Only the MD5 hex of the password reaches the client, both in setReadParams and in init.
		serverKeyHash = md5Hex(ServerConfig.getPassword(this).getBytes());
		polling = false;
		readClient.setReadParams(serverHost, serverPort, serverUserId, serverKeyHash, false);
		log("服务器地址 :" + serverHost + ":" + serverPort);
		log("服务器 :" + serverUserId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Init runs off the UI thread; its result code is posted as message 900.
				int resultCode = readClient.init(KaerIdentityCardScanActivity.this, serverHost, serverPort,
						serverUserId, serverKeyHash, ServerConfig.isWssEnabled(KaerIdentityCardScanActivity.this));
				
				messageHandler.obtainMessage(900, resultCode, resultCode).sendToTarget();
			}
		}).start();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Any running discovery is cancelled first so startDiscovery begins a fresh scan.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();

	}

	/**
	 * 求MD5摘要值
	 * @param data 源数据
	 * @return 摘要值. 长度是32个字符
	 */
	public String md5Hex(byte[] data) {
		char by[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte digest[] = md.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = digest[i];
				// Each digest byte becomes two hex characters, high nibble first. The & 0xf drops
				// the sign bits that appear when a negative byte is widened to an int, so 0xA3
				// (-93) gives "a3". The method returns null if the digest cannot be computed.
				str[k++] = by[byte0 >>> 4 & 0xf];
				str[k++] = by[byte0 & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	@Override
	protected void handleNewIntent(Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Every found device is listed, with no device-type check.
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
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Bond-state and pairing broadcasts are registered, but handleNewIntent ignores them.
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void disconnectReader() {
		bluetoothAdapter.cancelDiscovery();
		// Clearing polling ends the thread after its current pass.
		polling = false;
		// Both the Bluetooth link and the client connection are closed.
		readClient.disconnectBt();
		readClient.disconnect();

	}

	@Override
	protected CardInfo readCardInfo() {
		return null;
	}

	@Override
	protected boolean connectDevice(String address) {
		log("开始连接设备..." + address);
		readClient.setBluetoothListener(this);
		// Must be true before startPolling, which otherwise returns without starting the poll.
		// The return value is always true; the real outcome arrives as code 500.
		polling = true;
		// Drops any earlier link before the poll thread opens a new one to this address.
		readClient.disconnectBt();
		readClient.disconnect();
		startPolling(address);
		return polling;
	}



	@Override
	protected void stopScan() {
		bluetoothAdapter.cancelDiscovery();

	}

	@Override
	protected boolean isBackToMain() {
		// Sets the base class's readerReady flag, then returns the result of dropping the
		// Bluetooth link.
		readerReady = true;
		return readClient.disconnectBt();
	}

	@Override
	protected String getAppId() {
		// Builds the id string from the device info bytes using the platform default charset.
		return new String(readClient.getDeviceInfo().id);
	}

	@Override
	protected String getVerifyType() {
		return "3";
	}

	@Override
	protected String getReaderType() {
		return "卡尔";
	}

	public void log(String message) {
		Logger.log(message);
	}

	private void startPolling(final String addr) {
		// Called only after connectDevice has set polling, so this guard only matters if polling
		// was cleared in between.
		if (!polling) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass connects, reads once, posts the item, closes, then waits 2000 ms. This
				// repeats until polling is false.
				while (polling) {
					IDCardItem item = null;
					boolean connected = readClient.connectBt(addr);
					if (connected) {
						// readCert's item is posted whatever its retCode; a failed connectBt posts
						// nothing and simply retries after the wait.
						item = readClient.readCert(0);
						messageHandler.obtainMessage(500, item).sendToTarget();
						try {
							// A failing disconnect is only logged, so the loop carries on to its
							// next pass.
							readClient.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// An interrupt only cuts the wait short; the loop still checks polling
						// before stopping.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}
}
