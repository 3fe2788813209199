package sunrise.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.sunrise.icardreader.model.IdentityCardZ;

import stubs.card.StandInCard;

/**
 * Stands in for the SR Bluetooth reader SDK: readCard reads the stand-in card from a registered
 * reader and posts it to the handler (what 0, obj IdentityCardZ), or an error (what -1, obj the
 * message). No decode server is contacted (its host is ignored) and the account is
 * not checked.
 */
public class SRBluetoothCardReader {
    private final Handler handler;
    private String mac;

    public SRBluetoothCardReader(Handler handler, Context context, String account, String password, String signKey) {
        this.handler = handler;
    }

    public void setTheServer(String host, int port) {
    }

    public boolean registerBlueCard(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return false;
        this.mac = mac;
        return true;
    }

    /** The reader's serial: its Bluetooth address without colons, "" when none is registered. */
    public String getIDSerialNumber() {
        return mac == null ? "" : mac.replace(":", "");
    }

    public void readCard(int seconds) {
        SystemClock.sleep(StandInCard.READ_MS);
        StandInCard card = StandInCard.read();
        if (mac == null || card == null) {
            handler.obtainMessage(-1, mac == null ? "reader not registered" : "no card").sendToTarget();
            return;
        }
        IdentityCardZ z = new IdentityCardZ();
        z.name = card.name;
        z.birth = card.birth;
        z.sex = card.sexName();
        z.ethnicity = card.nationName();
        z.address = card.address;
        z.cardNo = card.idNumber;
        z.authority = card.authority;
        z.periodStart = card.validFrom;
        z.periodEnd = card.validTo;
        z.timeTag = String.valueOf(System.currentTimeMillis());
        z.avatar = StandInCard.wlt();
        z.originalBytesNotDecode = card.record();
        handler.obtainMessage(0, z).sendToTarget();
    }
}
