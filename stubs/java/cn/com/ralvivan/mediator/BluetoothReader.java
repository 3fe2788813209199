package cn.com.ralvivan.mediator;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import cn.com.ralvivan.model.IdentityCardZ;

import org.codehaus.jackson.map.ObjectMapper;

import stubs.card.StandInCard;

/**
 * Stands in for the ST710 Bluetooth reader SDK: a registered reader answers readCard_Sync with
 * the stand-in card as the SDK's JSON. No vendor server is contacted (its address and port are
 * ignored), so SignStr, the server's signature, stays empty.
 */
public class BluetoothReader {
    private String mac;

    public BluetoothReader(Handler handler, Context context) {
    }

    public void setServerAddress(String serverAddress) {
    }

    public void setServerPort(int serverPort) {
    }

    public boolean registerBlueCard(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return false;
        this.mac = mac;
        return true;
    }

    public boolean unRegisterBlueCard() {
        boolean registered = mac != null;
        mac = null;
        return registered;
    }

    /** The reader's serial: its Bluetooth address without colons, "" when none is registered. */
    public String getSerialNumber() {
        return mac == null ? "" : mac.replace(":", "");
    }

    /** The card as JSON, or null without a registered reader or a card on it. */
    public String readCard_Sync() {
        SystemClock.sleep(StandInCard.READ_MS);
        StandInCard card = StandInCard.read();
        if (mac == null || card == null) return null;
        IdentityCardZ z = new IdentityCardZ();
        z.name = card.name;
        z.sex = card.sexName();
        z.address = card.address;
        z.birth = card.birth;
        z.cardNo = card.idNumber;
        z.authority = card.authority;
        z.ethnicity = card.nationName();
        z.Uuid = getSerialNumber();
        z.TimeTag = String.valueOf(System.currentTimeMillis());
        z.period = card.validFrom + "-" + card.validTo;
        z.avatar = StandInCard.portraitBmp();
        try {
            return new ObjectMapper().writeValueAsString(z);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
