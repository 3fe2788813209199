package com.kaer.sdk.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;

import com.kaer.sdk.IDCardItem;
import com.kaer.sdk.OnClientCallback;

import java.util.UUID;

import stubs.card.StandInCard;

/**
 * Stands in for the Kaer Bluetooth reader SDK: readCert reads the stand-in card from the connected
 * reader. The SDK's decode server (ServerConfig's host) is never contacted: its parameters are
 * ignored and init reports no server link (-1).
 */
public class BtReadClient {
    private static BtReadClient instance;
    private OnBluetoothListener bluetoothListener;
    private String mac;

    /** What getDeviceInfo gives: the connected reader's id. */
    public static class DeviceInfo {
        public byte[] id;
    }

    public static synchronized BtReadClient getInstance() {
        if (instance == null) instance = new BtReadClient();
        return instance;
    }

    public void setClientCallback(OnClientCallback callback) {
    }

    public void setBluetoothListener(OnBluetoothListener listener) {
        bluetoothListener = listener;
    }

    public void setReadParams(String host, int port, String account, String passwordMd5, boolean wss) {
    }

    public int init(Context context, String host, int port, String account, String passwordMd5, boolean wss) {
        return -1;
    }

    public boolean connectBt(String mac) {
        boolean ok = BluetoothAdapter.checkBluetoothAddress(mac);
        this.mac = ok ? mac : null;
        if (bluetoothListener != null) bluetoothListener.connectResult(ok);
        return ok;
    }

    public IDCardItem readCert(int type) {
        SystemClock.sleep(StandInCard.READ_MS);
        IDCardItem item = new IDCardItem();
        StandInCard card = StandInCard.read();
        if (mac == null || card == null) return item;
        item.retCode = 1;
        item.partyName = card.name;
        item.gender = card.sexName();
        item.certAddress = card.address;
        item.bornDay = card.birth;
        item.certNumber = card.idNumber;
        item.certOrg = card.authority;
        item.nation = card.nationName();
        item.uuid = UUID.randomUUID().toString();
        item.effDate = card.validFrom;
        item.expDate = card.validTo;
        item.picBitmap = StandInCard.portrait();
        return item;
    }

    /** Closes the server link, which the stand-in never opens. */
    public void disconnect() {
    }

    public boolean disconnectBt() {
        mac = null;
        return true;
    }

    /** The reader's id: its Bluetooth address without colons, empty when none is connected. */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.id = (mac == null ? "" : mac.replace(":", "")).getBytes();
        return info;
    }
}
