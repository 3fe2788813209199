/*
 * Feeds a Bluetooth card reader into the IdentityCardActivity flow. initData starts discovery, and
 * the receiver registered in initListeners routes each found device through handleNewIntent, which
 * lists only devices whose type includes classic Bluetooth. connectDevice hands the chosen address
 * to the reader. readCardInfo and isBackToMain then read from and close that same reader instance.
 */
package com.ct.xb.idcardscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.Map;

import com.Evtator.reader.BluetoothReaderClient;
import com.Evtator.reader.ConnectionListener;
import com.ct.xb.common.util.Logger;

/**
 * Scan screen that runs classic Bluetooth discovery itself and leaves connecting and reading to
 * the reader object. Connection outcomes reach sendConnectResult through the callback built in
 * createListener.
 */
public class Idr230IdentityCardScanActivity extends IdentityCardActivity{
	private BluetoothReaderClient reader;
	private BluetoothAdapter bluetoothAdapter;


    private final int connectedCode = 0x66;
    private final int disconnectedCode = 0x7e;
    private final int discoveryCode = 0x134;
    private final int bufferSize = 38862;
	
    @Override
    protected void initData() {
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    reader = new BluetoothReaderClient(this);
        // The listener is attached before any connect call, so every connection change from the
        // reader is forwarded to sendConnectResult.
        reader.setListener(createListener());
        bluetoothAdapter.startDiscovery();
    }


    @Override
    protected void initListeners() {
    	IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // handleNewIntent acts only on the found and discovery-finished actions, so
        // pairing-request broadcasts reach it without effect.
        registerReceiver(receiver, filter);
    }

    @Override
	protected void handleNewIntent(Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			int typeCode = 0;
			try {
				// If getType cannot be read reflectively, the device is treated as classic so it
				// is still listed rather than dropped.
				typeCode = readDeviceType(device.getClass(), device);
			} catch (Exception e) {
				e.printStackTrace();
				typeCode = BluetoothDevice.DEVICE_TYPE_CLASSIC;
			}

			// Bitmask test: classic (1) and dual (3) pass, while LE-only (2) and unknown (0) are
			// skipped. For example, a dual-mode reader gives 3 & 1 = 1 and is listed.
			if ((typeCode & BluetoothDevice.DEVICE_TYPE_CLASSIC) != 0) {
				BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
				deviceInfo.setAddress(device.getAddress());
				deviceInfo.setName(device.getName());
				addScannedDevice(deviceInfo);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
			hideOtherDevices();
		}
	}

    /**
     * Looks up a public no-argument getType on the device's runtime class and unboxes its Integer
     * result. Any lookup or invocation failure is thrown to the caller.
     */
    private int readDeviceType(@SuppressWarnings("rawtypes") Class btClass, BluetoothDevice device) throws Exception {
		Method getDeviceType = btClass.getMethod("getType");
		return (Integer) getDeviceType.invoke(device);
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
    protected void disconnectReader() {
	    // Only stops discovery here; the reader link itself is closed in isBackToMain.
	    bluetoothAdapter.cancelDiscovery();
    }



    @Override
	protected void stopScan() {
		bluetoothAdapter.cancelDiscovery();
	}

    @Override
    protected boolean connectDevice(String address) {
	    return reader.connect(address);
    }


	/**
	 * Returns null unless resultFlag is 0. On success the resultContent string is stored unparsed
	 * in offlineData (decoded by the server), and the mac is only logged.
	 */
	@Override
	protected CardInfo readCardInfo() {
		Map<String, Object> returnMessage = reader.readIdCard();
        int resultFlag = (Integer) returnMessage.get("resultFlag");
        CardInfo cardInfo = null;
        if(resultFlag == 0){
            String data = (String)returnMessage.get("resultContent");
            String mac  = (String)returnMessage.get("mac");
            Logger.log( mac+"精伦mac");
            cardInfo = new CardInfo();
            cardInfo.offlineData = data;
        }
		return cardInfo;
	}

	@Override
	protected boolean isBackToMain() {
		// Returns whatever the reader's disconnect reports.
		return reader.disconnect();
	}

	@Override
	protected String getAppId() {
		return "";
	}

	@Override
	protected String getVerifyType() {
		return "5";
	}

	@Override
	protected String getReaderType() {
		return "精伦电子";
	}

}
