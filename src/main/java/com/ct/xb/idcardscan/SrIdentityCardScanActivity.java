/*
 * Scans for Bluetooth devices and drives a Bluetooth ID card reader that reports back through
 * SrReaderHandler messages. connectDevice registers the chosen address and starts a read on a
 * plain thread. A success message builds a CardInfo and posts it to the inherited handler with
 * code 1057, while error codes re-register and read again up to maxRetries times. The handler
 * reads and writes the activity's reader, address, retry counter and registered flag, so those
 * fields are shared between the two classes.
 */
package com.ct.xb.idcardscan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.UserSession;
import com.ct.xiaobai.config.AppConfig;
import com.ct.xb.lib.util.MessageSender;
import com.sunrise.icardreader.model.IdentityCardZ;
import com.sunrise.reader.ReaderManager;
import com.sunrise.reader.ReaderManagerService;

import sunrise.IDImageUtil;
import sunrise.bluetooth.SRBluetoothCardReader;

public class SrIdentityCardScanActivity extends IdentityCardActivity {
    private SRBluetoothCardReader reader;
    /**
     * Static, so the handler created in initData can be reached from outside this class; each
     * initData call replaces it.
     */
    public static Handler messageHandler;
    private String serverAddress = AppConfig.BACKUP_HOST;
    private int serverPort = AppConfig.SERVER_PORT;
    private BluetoothAdapter bluetoothAdapter = null;
    private String cardMacAddress = null;

    private String pendingAddress = null;
    private int retryCount = 0;
    /**
     * retryCount is only ever incremented, so at most 30 error-triggered re-registrations happen
     * over the activity's life, not per connection.
     */
    private int maxRetries = 30;
    boolean registered = false;//是否注册成功

    private boolean connected = false;

    @Override
    protected void onStop(){
        // The reader service's server is stopped on every onStop, not only when the activity
        // finishes.
        ReaderManagerService.stopServer();
        super.onStop();
    }

    @Override
    protected void initData() {
        //消息处理
        messageHandler = new SrReaderHandler(this);
        //初始化广州森锐模块，并设置秘钥
        reader = new SRBluetoothCardReader(messageHandler, this, "YOUR_READER_ACCOUNT", "YOUR_READER_PASSWORD", AppConfig.SIGN_KEY);
        //自定义服务器
        if (!serverAddress.equals("") && serverPort != 0){
            // The custom server is used only when the host is non-empty and the port is non-zero;
            // the manager's host is set to null and 0 before the reader gets the custom pair.
            ReaderManager.getManager().intManagerHost(null,0);
            reader.setTheServer(serverAddress,serverPort);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, discovery never starts and the method returns after the toast.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        // Found devices go into the list as BluetoothDeviceInfo; the discovery-finished broadcast
        // calls hideOtherDevices.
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
        // Register the BroadcastReceiver for ACTION_FOUND
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void disconnectReader() {
        bluetoothAdapter.cancelDiscovery();
    }

    @Override
    protected boolean connectDevice(String address) {
        Logger.log(address);
        // The address is kept so onReaderError can re-register the same reader.
        cardMacAddress = address;
        connected = reader.registerBlueCard(address);//这里建议子线程
        Logger.log("isConnect=" + connected);
        if (connected) {
            // Registration runs on the caller's thread; only readCard runs on a new thread, and
            // its outcome arrives later as a handler message.
            new Thread() {
                @Override
                public void run() {
                    reader.readCard(30);
                }
            }.start();//子线程读卡
        }

        return connected;
    }

    @Override
    protected void stopScan() {
        bluetoothAdapter.cancelDiscovery();
    }

    @Override
    protected boolean isBackToMain() {
        // Marks readerReady and reports success without unregistering the reader.
        readerReady = true;
        return true;
    }

    @Override
    protected CardInfo readCardInfo() {
        return null;
    }

    @Override
    protected String getAppId() {
        return null;
    }

    @Override
    protected String getVerifyType() {
        return "4";
    }

    @Override
    protected String getReaderType() {
        return "广州森锐";
    }

    class SrReaderHandler extends Handler {
        private SrIdentityCardScanActivity activity;

        @SuppressLint("HandlerLeak")
        SrReaderHandler(SrIdentityCardScanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 0 carries the IdentityCardZ result, -1 to -12 are all treated as errors, 1
                // is only logged, and every other code is ignored.
                case 0://读卡成功
                    onCardRead(msg);
                    break;
                case -1:
                case -2:
                case -3:
                case -4:
                case -5:
                case -6:
                case -7:
                case -8:
                case -9:
                case -10:
                case -11:
                case -12:
                    onReaderError(msg);
                    break;
                case 1://状态提示
                    Logger.log(msg.toString());
                    break;
                default:
                    break;
            }
        }

        private void onReaderError(Message msg) {
            // msg.obj must be non-null here, since its text is logged together with the error
            // code.
            Logger.log(msg.obj.toString() + "(错误代码: " + msg.what + ")");
            // Once retryCount reaches maxRetries, errors are logged and nothing else happens.
            if (activity.retryCount < activity.maxRetries) {
                activity.retryCount++;
                Logger.log("Blueaddress" + activity.cardMacAddress);
                // registered keeps only the latest attempt's result; a failed attempt still uses
                // up one retry.
                activity.registered = activity.reader.registerBlueCard(activity.cardMacAddress);
                if (activity.registered) {//最多重试 maxRetries 次读卡
                    Logger.log("注册成功1");
                    new Thread() {
                        @Override
                        public void run() {
                            activity.reader.readCard(30);
                            Logger.log("注册成功2");
                        }
                    }.start();
                } else {
                    Logger.log("没有注册成功");
                }
            }
        }

        private void onCardRead(Message msg) {
            Logger.log(msg.obj.toString() + "(chenggong代码: " + msg.what + ")");
            IdentityCardZ idcard = (IdentityCardZ) msg.obj;
            String original = ByteUtils.bytesToString(idcard.originalBytesNotDecode);
            // A card is forwarded only when UserSession holds device info; otherwise a toast is
            // shown and the read is dropped.
            if (UserSession.getDeviceInfo() != null) {
                CardInfo cardInfo = new CardInfo();
                cardInfo.setName(idcard.name);
                cardInfo.setBirth(idcard.birth);
                cardInfo.setSex(idcard.sex);
                cardInfo.setNation(idcard.ethnicity);
                cardInfo.setAddress(idcard.address);
                cardInfo.setIdNo(idcard.cardNo);
                cardInfo.setPolice(idcard.authority);
                cardInfo.setStartDate(idcard.periodStart);
                cardInfo.setEndDate(idcard.periodEnd);
                // The undecoded raw bytes travel with the card as text produced by
                // ByteUtils.bytesToString.
                cardInfo.setOriginalData(original);
                Logger.log("" + idcard.originalStringNotDecode);
                Logger.log("" + original);
                Logger.log("" + idcard.timeTag);
                cardInfo.setPortrait(IDImageUtil.dealIDImage(idcard.avatar));
                // The UUID comes from the reader's serial number rather than from the card object.
                cardInfo.setUuid(activity.reader.getIDSerialNumber());
                Logger.log(cardInfo.toString());
                // Posted to the inherited handler with code 1057, the same code the ST710 activity
                // sends.
                MessageSender.send(activity.handler, 1057, cardInfo);
            } else {
                ToastUtil.showToast(activity, "设备MAC地址为空！");
            }
        }
    }
}
