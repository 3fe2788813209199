/*
 * Drives an identity-card read over a Bluetooth reader: the user picks a reader, a background
 * thread connects to it, and an AsyncTask polls it for a card about once a second. A card that is
 * read is either shown directly or first sent to the server for online checking, and the user then
 * submits it for verification, which on success opens a signed web page. Background threads and
 * network callbacks never touch views; they post numeric codes to the shared handler, which does
 * all UI work on the main thread. The flags reading, readerReady and connecting are shared between
 * the UI thread, the read loop and the callbacks. Subclasses supply the reader-specific steps:
 * scanning, connecting, reading a card and disconnecting.
 */
package com.ct.xb.idcardscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Evtator.iDRBtLib.iDRBtDev;
import com.ct.xiaobai.ActivityStack;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.IdentityVerifyResponse;
import com.ct.xb.common.http.response.JLVerifyIdentityAppResponse;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.tools.AppIdentity;
import com.ct.xb.common.tools.BitmapUtil;
import com.ct.xb.common.tools.DeviceUtil;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.lib.util.MessageSender;
import com.ct.xb.web.WebActivity;
import com.ct.xb.widget.MyTitleBarView;
import com.google.gson.Gson;
import com.telvetor.invswlt;

import java.util.ArrayList;

/**
 * Subclasses provide the abstract hooks declared after the click listener. Connection success must
 * reach handler code 1053, either from the connect threads here or through sendConnectResult,
 * because that is what starts the read loop.
 */
public abstract class IdentityCardActivity extends AppActivity {
	/** 扫描出来的设备Mac列表 */
	private ArrayList<BluetoothDeviceInfo> scannedDevices = null;
	/** 要连接的设备Mac对象 */
	private BluetoothDeviceInfo selectedDevice = null;
	/** 连接设备线程 */
	private Thread connectThread;
	/** 关闭当前activity的线程 */
	private Thread finishThread;
	/** 设备显示列表,获取到的扫描的设备 */
	private ListView deviceList;
	/** 扫描到的设备的adapter */
	private DeviceListAdapter deviceAdapter;
	/** 设备名称，MAC地址，设备连接时显示的Loading图标 */
	private TextView deviceNameText, deviceAddressText;
	private ProgressBar loadingBar;
	private ProgressBar otherDeviceBar;
	private LinearLayout scanLayout;
	private RelativeLayout deviceNameLayout, readCardLayout;
	/** 身份验证失败时显示的布局 */
	private LinearLayout verifyFailLayout;
	/** 重新验证和退回主页按钮 */
	private Button reauthButton, backMainButton;
	/** 返回图标，读卡动画图标 */
	private ImageView backImage, readCardImage;
	private AnimationDrawable scanAnimation;
	private CardReadTask readTask;
	/**
	 * While true, the read loop sleeps without reading. It is volatile because the UI thread, the
	 * network callbacks and the AsyncTask thread all read or write it. Subclasses may also set it.
	 */
	protected volatile boolean readerReady;
	/**
	 * Condition of the read loop. Only stopAndFinish clears it, and startReading sets it again.
	 */
	private volatile boolean reading = true;
	/**
	 * True from the moment a threaded connect starts until handler code 1053 or 1054 arrives.
	 * While it is true, further device taps are ignored.
	 */
	private boolean connecting;
	/**
	 * Overwritten in bindViews by getStringExtra, which returns null for a missing extra, so later
	 * code tests these with TextUtils.isEmpty rather than comparing with "".
	 */
	protected String orderId = "", iccid = "", urlData = "";
	/**
	 * Set by handler code 1057. Submit and the 1058 portrait handling dereference it, so both
	 * depend on a card having been read first.
	 */
	private CardInfo cardInfo = null;// 当前读取到的身份证信息
	/** 读取到的结果数据布局，成功失败图片显示，成功失败提示文字显示 */
	private LinearLayout resultLayout, verifyLayout;
	private ImageView resultImage, cardImage;
	private TextView resultAddressText, tipsText;
	/** 读取到的身份证信息布局 */
	// 身份证信息布局的信息 name姓名，sex性别，nation民族，address地址，cardnumber身份证号，office发证机关，period有效期限
	private TextView nameText, sexText, nationText, birthText, addressText, cardNumberText, officeText, periodText;
	// 照片尺寸及解码后数据长度
	private final int photoWidth = 204, photoHeight = 152, dataSize = 612, decodedSize = 93078;
	/** 提交验证按钮 */
	private Button submitButton;
	/**
	 * Shared by both title bars. On the result view, back returns to reading; anywhere else it
	 * disconnects and closes the activity.
	 */
	MyTitleBarView.TitleBarListener titleBarListener = new MyTitleBarView.TitleBarListener() {

		@Override
		public void onTitleClick() {

		}

		@Override
		public void onBackClick() {
			// readCardLayout is hidden only by handler codes 1057 and 1058, so this pair of checks
			// means a card's details are on screen.
			if (readCardLayout.getVisibility() == View.GONE && verifyLayout.getVisibility() == View.VISIBLE) {
				resetCardView();
				startReading();
			} else {
				showProgress(R.string.disconnectting);
				stopAndFinish();
			}
		};
	};

	@Override
	public void init() {
		// Views are bound before the subclass hooks run, so initData and initListeners can use the
		// bound views and the intent extras.
		setContentView(R.layout.activity_findbluetooth);
		bindViews();
		initData();
		initListeners();
		// The connect-failure toast in handler code 1054 is shown only while this is false.
		verified = false;
	};

	/** 绑定界面上的Views */
	private void bindViews() {
		verifyFailLayout = findView(R.id.verify_fail_ll);
		reauthButton = findView(R.id.verify_reauthentication_btn);
		backMainButton = findView(R.id.verify_backmain_btn);
		scanLayout = findView(R.id.findbluetooth_scan_ll);
		otherDeviceBar = findView(R.id.findbluetooth_otherdevice_pr);
		deviceNameLayout = findView(R.id.findbluetooth_devicename_rl);
		readCardLayout = findView(R.id.findbluetooth_readcard_rl);
		loadingBar = findView(R.id.findbluetooth_loading_progressBar);
		backImage = findView(R.id.findbluetooth_back_img);
		readCardImage = findView(R.id.findbluetooth_readcard_img);
		deviceList = findView(R.id.findbluetooth_list);
		deviceNameText = findView(R.id.findbluetooth_devicename);
		deviceAddressText = findView(R.id.findbluetooth_device_address);
		MyTitleBarView titleBarView = findView(R.id.mtb);
		MyTitleBarView verifyTitleBarView = findView(R.id.verify_mtb);
		// 读取到的结果数据布局，成功失败图片显示，成功失败提示文字显示
		resultLayout = findView(R.id.verify_result_rl);
		resultImage = findView(R.id.verify_result_img);
		resultAddressText = findView(R.id.verify_resultaddress_tv);
		// 读取到的身份证信息布局
		cardImage = findView(R.id.verify_card_img);
		nameText = findView(R.id.verify_name_tv);
		sexText = findView(R.id.verify_sex_tv);
		nationText = findView(R.id.verify_nation_tv);
		birthText = findView(R.id.verify_birth_tv);
		addressText = findView(R.id.verify_address_tv);
		cardNumberText = findView(R.id.verify_cardnumber_tv);
		officeText = findView(R.id.verify_office_tv);
		periodText = findView(R.id.verify_period_tv);
		verifyLayout = findView(R.id.verify_ll);
		tipsText = findView(R.id.verify_tips_tv);
		submitButton = findView(R.id.verify_submit_btn);

		verifyTitleBarView.setListener(titleBarListener);
		titleBarView.setListener(titleBarListener);

		// List taps and the saved-device row use the same model-matching rules but go through
		// separate code paths.
		deviceList.setOnItemClickListener(createItemClickListener());
		backImage.setOnClickListener(clickListener);
		deviceNameLayout.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		backMainButton.setOnClickListener(clickListener);
		reauthButton.setOnClickListener(clickListener);

		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		iccid = intent.getStringExtra("iccid");
		urlData = intent.getStringExtra("urldata");
		// The adapter is given this same list object; addScannedDevice appends to it and hands it
		// back to the adapter.
		scannedDevices = new ArrayList<BluetoothDeviceInfo>();
		deviceAdapter = new DeviceListAdapter();
		deviceAdapter.setItems(scannedDevices);
		deviceList.setAdapter(deviceAdapter);

		// The last device that connected successfully is stored in the session as JSON by handler
		// code 1053 and shown in the device-name row.
		BluetoothDeviceInfo blueinfo = UserSession.getDeviceInfo();
		if (blueinfo != null) {
			deviceNameText.setText(blueinfo.getName());
			deviceAddressText.setText(blueinfo.getAddress());
		}
		readCardImage.setImageResource(R.drawable.scaning);
		// The scaning drawable must be an AnimationDrawable, or this cast throws a
		// ClassCastException during init.
		scanAnimation = (AnimationDrawable) readCardImage.getDrawable();
	}

	/**
	 * Lets a subclass that learns the connect result some other way feed it into the same
	 * 1053/1054 handling as the built-in connect threads.
	 */
	protected void sendConnectResult(boolean success) {
		if (success) {
			handler.sendEmptyMessage(1053);
		} else {
			handler.sendEmptyMessage(1054);
		}
	}

	/**
	 * Returns the result view to its empty state and shows the submit button again for the next
	 * card.
	 */
	private void resetCardView() {
		// 设置数据为空
		nameText.setText("");
		sexText.setText("");
		nationText.setText("");
		birthText.setText("");
		addressText.setText("");
		cardNumberText.setText("");
		officeText.setText("");
		periodText.setText("");
		cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_cardheader));
		resultAddressText.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		tipsText.setVisibility(View.GONE);
		submitButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing readerReady makes the new loop read at once. An AsyncTask instance can run only
	 * once, so each call builds a fresh task.
	 */
	private void startReading() {
		reading = true;
		readerReady = false;
		verifyFailLayout.setVisibility(View.GONE);
		scanLayout.setVisibility(View.GONE);
		verifyLayout.setVisibility(View.VISIBLE);
		readCardLayout.setVisibility(View.VISIBLE);
		scanAnimation.start();
		readTask = new CardReadTask();
		readTask.execute();
	}

	/** 设备点击之后的监听事件处理 */
	private AdapterView.OnItemClickListener createItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Drops taps while a threaded connect is still running, so two connect threads
				// never race on selectedDevice.
				if (connecting) {
					return;
				}

				BluetoothDeviceInfo devinfo = (BluetoothDeviceInfo) parent.getItemAtPosition(position);
				// A device with no name cannot be matched to a model, so it is reported through
				// the same failure code as a failed connect.
				if (TextUtils.isEmpty(devinfo.getName())) {
					// 设备名称为空，按连接失败处理
					handler.sendEmptyMessage(1054);
				} else {
					String deviceModel = UserSession.getDeviceModel();
					String devName = devinfo.getName().toUpperCase();
					// A match needs either the upper-cased name to contain the configured model
					// string, or a prefix rule. For example, with ST710 configured, a device named
					// "st710-a" becomes "ST710-A" and matches through isSt710Device.
					boolean matchModel = devName.contains(deviceModel) || isSs628Device(devName)
							|| isYadr001Device(devName) || isSt710Device(devName) || isSunriseDevice(devName)
							|| isKaerDevice(devName);
					if (matchModel) {
						BluetoothDeviceInfo currentDevice = UserSession.getDeviceInfo();
						// If the device is already the saved one, the code tries a connect on the
						// UI thread and goes straight to reading. Failure falls through to the
						// threaded connect below. This path does not set selectedDevice.
						if (currentDevice != null
								&& currentDevice.getAddress().equalsIgnoreCase(devinfo.getAddress())) {
							if (connectDevice(devinfo.getAddress())) {
								startReading();
								return;
							}
						}
						// The flag is set and the target is stored before the thread starts. Code
						// 1055 shows a connecting toast, and the thread reports 1053 or 1054.
						connecting = true;
						selectedDevice = devinfo;
						handler.sendEmptyMessage(1055);
						connectThread = new Thread(new Runnable() {

							@Override
							public void run() {
								int msgId = connectDevice(selectedDevice.getAddress()) ? 1053 : 1054;
								MessageSender.sendEmpty(handler, msgId);
							}
						});
						connectThread.start();
					} else {
						handler.sendEmptyMessage(1054);
					}
				}
			}
		};
	}

	/**
	 * Each prefix helper matches only when the configured model equals its string resource.
	 * Callers in the click paths pass an upper-cased name, but the handle*Exit methods pass the
	 * raw name, so the prefix check there is case-sensitive.
	 */
	private boolean isSs628Device(String devName) {
		return UserSession.getDeviceModel().equals(getString(R.string.SS628)) && devName.startsWith("SS");
	}

	private boolean isYadr001Device(String devName) {
		return UserSession.getDeviceModel().equals(getString(R.string.YADR_001LY)) && devName.startsWith("YADR");
	}

	private boolean isSt710Device(String devName) {
		return UserSession.getDeviceModel().equals(getString(R.string.ST710)) && devName.startsWith("ST710");
	}

	private boolean isSunriseDevice(String devName) {
		return UserSession.getDeviceModel().equals(getString(R.string.SUNRISE)) && devName.startsWith("SR");
	}

	private boolean isKaerDevice(String devName) {
		return UserSession.getDeviceModel().equals(getString(R.string.KAER)) && devName.startsWith("KT");
	}

	/**
	 * Exposed for subclasses to hide the progress bar shown beside the other-devices list.
	 */
	protected void hideOtherDevices() {
		otherDeviceBar.setVisibility(View.GONE);
	}

	/**
	 * Scan results are skipped if they are the saved device, which already has its own row. When a
	 * saved device exists with an empty name, every scan result is rejected. Addresses are
	 * de-duplicated case-insensitively, so "AA:BB" and "aa:bb" count once. Only named devices are
	 * copied into the list.
	 */
	protected void addScannedDevice(BluetoothDeviceInfo device) {
		BluetoothDeviceInfo blueDevice = UserSession.getDeviceInfo();
		if (blueDevice != null
				&& (blueDevice.getAddress().equalsIgnoreCase(device.getAddress()) || TextUtils.isEmpty(blueDevice
						.getName()))) {
			return;
		}
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (device.address.equalsIgnoreCase(scannedDevices.get(i).address)) {
				return;
			}
		}
		if (!TextUtils.isEmpty(device.getName())) {
			BluetoothDeviceInfo blueInfo = new BluetoothDeviceInfo();
			blueInfo.setAddress(device.getAddress());
			blueInfo.setName(device.getName());
			scannedDevices.add(blueInfo);
			deviceAdapter.setItems(scannedDevices);
		}
	}

	/**
	 * On the result view, back behaves like the title-bar back. It also reconnects ST710, Sunrise
	 * and Kaer readers before polling resumes. Anywhere else it closes the activity. The key is
	 * always reported as not handled, and super is never called for it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (readCardLayout.getVisibility() == View.GONE && verifyLayout.getVisibility() == View.VISIBLE) {
				resetCardView();
				startReading();
				// When selectedDevice is null, each of these three calls runs stopAndFinish, so
				// the activity closes instead of returning to reading.
				handleSt710Exit();
				handleSunriseExit();
				handleKaerExit();
			} else {
				stopAndFinish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void handleSunriseExit() {
		if (selectedDevice != null) {
			if (isSunriseDevice(selectedDevice.getName())) {
				connectDevice(selectedDevice.getAddress());
			}
		} else {
			stopAndFinish();
		}
	}

	private void handleKaerExit() {
		if (selectedDevice != null) {
			if (isKaerDevice(selectedDevice.getName())) {
				connectDevice(selectedDevice.getAddress());
			}
		} else {
			stopAndFinish();
		}
	}

	private void handleSt710Exit() {
		if (selectedDevice != null) {
			if (isSt710Device(selectedDevice.getName())) {
				connectDevice(selectedDevice.getAddress());
			}
		} else {
			stopAndFinish();
		}
	}

	/**
	 * If the loop is running, it is stopped by clearing reading, and readerReady is set so that
	 * any pass still under way skips the reader; notifyFinish then starts. unregisterReceiver
	 * throws IllegalArgumentException if the receiver is not registered, for instance on a second
	 * call. The catch absorbs that, and finally still calls finish.
	 */
	private void stopAndFinish() {
		try {
			if (readTask != null && reading) {
				reading = false;
				readerReady = true;
				readTask.cancel(true);
				notifyFinish();
			}
			disconnectReader();
			unregisterReceiver(receiver);
			dismissProgress();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
			System.gc();
		}
	}

	/** 发送返回主界面消息 */
	protected void notifyFinish() {
		// The subclass decision runs on a new thread, and the result is posted as 1051 or 1052.
		// The handler currently treats both codes the same way.
		finishThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int msgId = isBackToMain() ? 1051 : 1052;
				MessageSender.sendEmpty(handler, msgId);
			}
		});
		finishThread.start();
	}

	/** 点击的监听 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.findbluetooth_back_img:
				showProgress(R.string.disconnectting);
				stopAndFinish();
				break;
			case R.id.findbluetooth_devicename_rl:
				// Scanning is stopped before the connection check. Unlike the list path, this path
				// compares the address against selectedDevice rather than the saved device.
				stopScan();
				if (connecting) {
					return;
				}
				BluetoothDeviceInfo devinfo = UserSession.getDeviceInfo();
				if (devinfo != null) {
					String deviceModel = UserSession.getDeviceModel();
					String devName = devinfo.getName().toUpperCase();
					boolean matchModel = devName.contains(deviceModel) || isSs628Device(devName)
							|| isYadr001Device(devName) || isSt710Device(devName) || isSunriseDevice(devName)
							|| isKaerDevice(devName);
					if (matchModel) {
						if (selectedDevice != null) {
							String selectedAddress = selectedDevice.getAddress();
							String currentAddress = devinfo.getAddress();
							if (selectedAddress.equalsIgnoreCase(currentAddress)) {
								if (connectDevice(currentAddress)) {
									startReading();
									return;
								}
							}
						}

						// Shows the inline spinner in the device-name row. Handler codes 1053,
						// 1054 and 1056 hide it again.
						loadingBar.setVisibility(View.VISIBLE);
						connecting = true;
						selectedDevice = devinfo;
						handler.sendEmptyMessage(1055);
						connectThread = new Thread(new Runnable() {
							@Override
							public void run() {
								int msgId = connectDevice(selectedDevice.getAddress()) ? 1053 : 1054;
								MessageSender.sendEmpty(handler, msgId);
							}
						});
						connectThread.start();
					} else {
						handler.sendEmptyMessage(1054);
					}
				}

				break;
			case R.id.verify_submit_btn:
				// The progress dialog stays up until handler code 1061 or 1062 dismisses it.
				showProgress("正在验证，请稍等...");
				BluetoothDeviceInfo deviceInfo = UserSession.getDeviceInfo();
				// 判断设备的MAC地址不为空 验证就进行，否则不进行
				if (deviceInfo != null) {
					// Signature, UUID and raw data come from the read CardInfo. Name, number,
					// address, issuing office and validity period are taken from the text views,
					// so an online check (1058) can change what gets submitted.
					String idCode = cardInfo.getSignature();
					String mobile = cardInfo.getUuid();
					String otherCardId = cardInfo.getOriginalData();
					String cardname = nameText.getText().toString().trim();
					String cardid = cardNumberText.getText().toString().trim();
					String address = addressText.getText().toString().trim();
					String yuyueDanOrderId = TextUtils.isEmpty(orderId) ? "" : orderId;
					String tmpIccid = TextUtils.isEmpty(iccid) ? "" : iccid;
					// Concatenation of the offline and online payloads. Only the YuYue request
					// sends it.
					String validTime = cardInfo.offlineData + cardInfo.onlineData;
					String organ = officeText.getText().toString().trim();
					String effectTime = periodText.getText().toString().trim();
					String idPhoto = BitmapUtil.encodeBitmap(cardInfo.getPortrait());
					// The XT request is used whenever orderId is set or iccid is empty. YuYue is
					// used only when orderId is empty and iccid is not.
					if (!TextUtils.isEmpty(orderId) || TextUtils.isEmpty(iccid)) {
						// With verify type "1", the name and ID number are sent as empty strings.
						ApiRequests.verifyIdentityXT(otherCardId, mobile, getVerifyType(), "1".equals(getVerifyType()) ? "" : cardname,
								"1".equals(getVerifyType()) ? "" : cardid, idCode, yuyueDanOrderId, "101",
								deviceInfo.getAddress(), getAppId(), address, getReaderType(),
								AppIdentity.getAppId(getApplicationContext()), DeviceUtil.getDeviceModel(), idPhoto, organ,
								effectTime, new ResponseCallback() {
									@Override
									public void onSuccess(Response response) {
										MessageSender.send(handler, 1061, response);
									}

									@Override
									public void onError(Response response) {
										MessageSender.send(handler, 1062, response);
									}
								});
					} else {
						ApiRequests.verifyIdentityYuYue(otherCardId, mobile, getVerifyType(), "1".equals(getVerifyType()) ? ""
								: cardname, "1".equals(getVerifyType()) ? "" : cardid, idCode, tmpIccid, "101",
								deviceInfo.getAddress(), getAppId(), address, getReaderType(),
								AppIdentity.getAppId(getApplicationContext()), DeviceUtil.getDeviceModel(), validTime,
								idPhoto, organ, effectTime, new ResponseCallback() {
									@Override
									public void onSuccess(Response response) {
										MessageSender.send(handler, 1061, response);
									}

									@Override
									public void onError(Response response) {
										MessageSender.send(handler, 1062, response);
									}
								});
					}
				} else {
					ToastUtil.showToast(IdentityCardActivity.this, "设备MAC地址为空！");
				}
				break;
			case R.id.verify_backmain_btn:
				// The current activity is closed, and then every activity held by ActivityStack.
				stopAndFinish();
				ActivityStack.getInstance().finishAll();
				break;
			case R.id.verify_reauthentication_btn:
				stopAndFinish();
				break;

			default:
				break;
			}
		}
	};
	/** 是否成功验证成功了 */
	private boolean verified = false;

	/** 是否返回主界面，由子类判断 */
	protected abstract boolean isBackToMain();

	/** 结束Activity的时候的回调关闭读卡器 */
	protected abstract void disconnectReader();

	/** 读取身份证信息，未读到时返回null */
	protected abstract CardInfo readCardInfo();

	/** 初始化数据 */
	protected abstract void initData();

	protected abstract String getAppId();

	/** 停止扫描 */
	protected abstract void stopScan();

	protected abstract void initListeners();

	/** 接收广播的通知 */
	protected abstract void handleNewIntent(Intent intent);

	/** 选择的设备连接事件处理 */
	protected abstract boolean connectDevice(String address);

	/** 获得核验类型 */
	protected abstract String getVerifyType();

	/** 当前设备读卡器型号 */
	protected abstract String getReaderType();

	/**
	 * Forwards broadcasts to the subclass. Exceptions are swallowed so a bad intent cannot crash
	 * the activity. stopAndFinish unregisters it.
	 */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				handleNewIntent(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 处理读卡完成的事件
	 */
	protected Handler handler = new Handler() {
		/** 服务器返回的结果 */
		Response result;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1055:
				showToast(R.string.connectting);
				break;
			case 1053:
				// The connected device is persisted as JSON so the next launch shows it in the
				// saved row, and then polling starts.
				if (selectedDevice != null) {
					UserSession.setDeviceInfo(new Gson().toJson(selectedDevice));
					deviceNameText.setText(selectedDevice.getName());
					deviceAddressText.setText(selectedDevice.getAddress());
				}
				startReading();
				loadingBar.setVisibility(View.GONE);
				connecting = false;
				break;
			case 1054:
				// After a successful verification, late connect failures are ignored so they do
				// not show a misleading toast.
				if (!verified) {
					showToast(R.string.connectfail);
					loadingBar.setVisibility(View.GONE);
					connecting = false;
				}
				break;
			case 1056:
				loadingBar.setVisibility(View.GONE);
				break;
			case 1052:
				dismissProgress();
				finish();
				System.gc();
				break;
			case 1051:
				dismissProgress();
				finish();
				System.gc();
				break;
			case 1057: {
				// Offline data takes precedence and is sent as type 5; otherwise online data is
				// sent as type 6. In both cases readerReady stays true, so polling stays paused
				// until the server answers. Only a card with neither payload is shown straight
				// from the local read.
				CardInfo cardInfo = (CardInfo) msg.obj;
				if (!TextUtils.isEmpty(cardInfo.offlineData)) {
					IdentityCardActivity.this.cardInfo = cardInfo;
					verifyOffline(cardInfo.offlineData);
				} else if (!TextUtils.isEmpty(cardInfo.onlineData)) {
					IdentityCardActivity.this.cardInfo = cardInfo;
					verifyOnline(cardInfo.onlineData);
				} else {
					readCardLayout.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					IdentityCardActivity.this.cardInfo = cardInfo;
					nameText.setText(cardInfo.getName());
					sexText.setText(cardInfo.getSex());
					nationText.setText(cardInfo.getNation());
					birthText.setText(cardInfo.getBirth());
					addressText.setText(cardInfo.getAddress());
					cardNumberText.setText(cardInfo.getIdNo());
					officeText.setText(cardInfo.getPolice());
					// The period is shown as start and end joined by a hyphen, for example
					// "20100101-20200101".
					periodText.setText(cardInfo.getStartDate() + "-" + cardInfo.getEndDate());
					Bitmap bitimg = cardInfo.getPortrait();
					if (bitimg != null) {
						cardImage.setImageBitmap(bitimg);
					} else {
						cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_cardheader));
					}
				}
				break;
			}

			case 1061:
				verified = true;
				tipsText.setTextColor(Color.BLUE);
				tipsText.setText(getString(R.string.verify_success));
				tipsText.setVisibility(View.VISIBLE);
				// The response is kept in a handler field, and the 1062 case later overwrites the
				// same field.
				result = (Response) msg.obj;
				if (result != null) {
					IdentityVerifyResponse verifyResponse = parseVerifyResponse(result);
					if (verifyResponse != null) {
						resultAddressText.setVisibility(View.VISIBLE);
						resultLayout.setVisibility(View.VISIBLE);
						// The server's address is placed into the verify_resultaddress format
						// string, and the returned photo is decoded from Base64 for display.
						String addressInfo = String.format(getString(R.string.verify_resultaddress),
								verifyResponse.getAddress());
						final String yuyuedanOrderId = verifyResponse.getOrderId();
						Logger.d("预约单", "yuyuedanOrderId" + yuyuedanOrderId);
						resultAddressText.setText(addressInfo);
						resultImage.setImageBitmap(BitmapUtil.decodeBase64(verifyResponse.getPhoto()));
						final String photo_id = verifyResponse.getPhoto_id();

						// Waits 2000 ms so the success result stays visible, then opens the web
						// page and closes this activity.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								try {
									final Intent intent = new Intent(IdentityCardActivity.this, WebActivity.class);
									String userName = nameText.getText().toString().trim();
									String address = addressText.getText().toString().trim();
									String idNumber = cardNumberText.getText().toString().trim();
									String value;
									// For example, name A, number B and address C with no order
									// give "userName=A&IDNumber=B&IDAddress=C&key=101&photo_id=P".
									// With an order, "&orderId=…" goes before photo_id.
									if (TextUtils.isEmpty(yuyuedanOrderId)) {
										value = "userName=" + userName + "&IDNumber=" + idNumber + "&IDAddress="
												+ address + "&key=101&photo_id=" + photo_id;
									} else {
										value = "userName=" + userName + "&IDNumber=" + idNumber + "&IDAddress="
												+ address + "&key=101&orderId=" + yuyuedanOrderId + "&photo_id="
												+ photo_id;
									}
									value = SignUtils.sign(value, "YOUR_SIGN_KEY");

									// urlData comes from the intent extra and sits between the
									// base URL and the signed query.
									String url = AppConfig.WebUrls.BASE_URL + urlData + value;
									intent.putExtra("url", url);
									startActivity(intent);
									stopAndFinish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}, 2000);

					}
				}
				// Runs even when the response fails to parse, so the dialog always closes and
				// submit cannot be pressed twice.
				dismissProgress();
				submitButton.setVisibility(View.GONE);
				break;
			case 1062:
				result = (Response) msg.obj;
				// Shows the server's description together with the retry and back-to-main buttons.
				tipsText.setVisibility(View.VISIBLE);
				tipsText.setText(result.description);
				verifyFailLayout.setVisibility(View.VISIBLE);
				dismissProgress();
				submitButton.setVisibility(View.GONE);
				break;
			case 1058:// 身份证验证的在线验证信息处理
				// Fills the card view from the server's JSON instead of the local read. A null
				// parse leaves the view and polling unchanged.
				JLVerifyIdentityAppResponse onlineResult = new Gson().fromJson(((Response) msg.obj).object,
						JLVerifyIdentityAppResponse.class);
				if (onlineResult != null) {
					Logger.i(onlineResult.toString());
					Logger.i(onlineResult.name + "----name");
					readCardLayout.setVisibility(View.GONE);
					loadingBar.setVisibility(View.GONE);
					nameText.setText(onlineResult.name);
					sexText.setText(onlineResult.gender);
					nationText.setText(onlineResult.folk);
					birthText.setText(onlineResult.birthday);
					addressText.setText(onlineResult.address);
					cardNumberText.setText(onlineResult.id);
					officeText.setText(onlineResult.agency);
					periodText.setText(onlineResult.expireStart + "-" + onlineResult.expireEnd);
					if (!TextUtils.isEmpty(onlineResult.photo)) {
						String photoData = onlineResult.photo;
						try {
							// The server photo is Base64 without padding. dewlt writes into a
							// decodedSize buffer, and a non-negative return means the buffer holds
							// an image that BitmapFactory can decode.
							byte[] wltResults = Base64.decode(photoData, Base64.NO_PADDING);
							byte[] decodedData = new byte[decodedSize];
							if (iDRBtDev.dewlt(wltResults, decodedData) >= 0) {
								Bitmap decodedBm = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
								cardImage.setImageBitmap(decodedBm);
								// The portrait is kept on cardInfo because submit encodes it as
								// idPhoto.
								cardInfo.setPortrait(decodedBm);
							} else {
								cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_cardheader));
								cardInfo.setPortrait(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							// Encoding then decoding with Base64 DEFAULT returns the same wltData
							// bytes. Only a Wlt2Bmp result of exactly 38862 bytes is decoded into
							// a bitmap.
							String data = Base64.encodeToString(cardInfo.wltData, Base64.DEFAULT);
							Logger.i("photo" + data);
							byte[] bmp = invswlt.Wlt2Bmp(Base64.decode(data, Base64.DEFAULT));
							if (bmp != null && bmp.length == 38862) {
								Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
								cardImage.setImageBitmap(bitmap);
								cardInfo.setPortrait(bitmap);
							} else {
								cardInfo.setPortrait(null);
								Logger.i("图片无法显示");
							}
						} catch (Exception e) {
							cardImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_cardheader));
							cardInfo.setPortrait(null);
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/** 在线核验身份信息（类型6） */
	private void verifyOnline(String tmpPhoto) {
		BluetoothDeviceInfo deviceInfo = UserSession.getDeviceInfo();
		ApiRequests.verifyIdentityJL("6", iccid, orderId, deviceInfo.getAddress(), "", tmpPhoto,
				AppIdentity.getAppId(getApplicationContext()), deviceInfo.getAddress(), "", new ResponseCallback() {

					@Override
					public void onSuccess(Response response) {
						MessageSender.send(handler, 1058, response);
					}

					@Override
					public void onError(final Response response) {
						// The card was not accepted: the read loop goes on to the next card.
						readerReady = false;
						// 发送需要弹出一个提示框 通知
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									showToast(response.description);
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						});
					}
				});
	}

	/** 在线核验身份信息（类型5） */
	private void verifyOffline(String data) {
		BluetoothDeviceInfo deviceInfo = UserSession.getDeviceInfo();
		ApiRequests.verifyIdentityJL("5", iccid, orderId, deviceInfo.getAddress(), "", data,
				AppIdentity.getAppId(getApplicationContext()), deviceInfo.getAddress(), "", new ResponseCallback() {

					@Override
					public void onSuccess(Response response) {
						MessageSender.send(handler, 1058, response);
					}

					@Override
					public void onError(final Response response) {
						// The card was not accepted: the read loop goes on to the next card.
						readerReady = false;
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										showToast(response.description);
									} catch (Exception e) {
										e.printStackTrace();
									}
								};
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Returns null when Gson throws, and also when it yields null for empty input. The 1061 case
	 * then skips the result details.
	 */
	private IdentityVerifyResponse parseVerifyResponse(Response result) {
		IdentityVerifyResponse response = null;
		try {
			response = new Gson().fromJson(result.object, IdentityVerifyResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/** 循环读卡任务 */
	private class CardReadTask extends AsyncTask<String, Integer, Boolean> {
		private CardInfo info;

		@Override
		protected Boolean doInBackground(String... arg0) {
			return readCardLoop(arg0);
		}

		/** 读取到身份证信息后刷新数据 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// AsyncTask runs this on the UI thread after publishProgress.
			onReadProgress(values);
		}

		/** 每秒读卡一次，直到停止读卡 */
		protected Boolean readCardLoop(String... params) {
			// Loops until stopAndFinish clears reading. While readerReady is true the pass only
			// sleeps, so after one card is read nothing more is read until startReading, or the
			// server's refusal of the card, resets the flag. Each pass waits 1000 ms, so a card is
			// polled about once a second.
			while (reading) {
				try {
					if (!readerReady) {
						info = readCardInfo();
						if (info != null) {
							// Set before publishing so the loop stops reading while this card's
							// result is handled; it stays true through online verification unless
							// the server refuses the card.
							readerReady = true;
							publishProgress(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Reports whether the last read before the loop stopped produced a card.
			return info != null;
		}

		/** 读卡界面刷新信息 */
		protected void onReadProgress(Integer... values) {
			// Only progress value 1, published after a successful read, is forwarded to the
			// handler as code 1057.
			if (values[0] == 1) {
				MessageSender.send(handler, 1057, info);
			}
		}
	}
}
