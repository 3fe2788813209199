/*
 * Runs on AsyncTask's background thread and reads the phone's current cell from TelephonyManager.
 * Only a CDMA cell gives a result. That result's country, province and city are all null, so
 * isUnknown() is true and the cell ids appear only in its log text. Any other cell type, no cell
 * at all, or an exception yields null, which LocateTask reports as onFail.
 */
package cn.welravia.android.usragent.location;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import cn.welravia.android.usragent.http.LogUtil;

/**
 * 基站定位：读取手机当前的 CDMA 基站。
 * 基站只给出编号，没有地名，结果为不完整地址（由 ip 定位补全）；不在 CDMA 基站下时定位失败。
 */
final class CdmaLocateTask extends LocateTask {

    private final Context context;

    CdmaLocateTask(Context context) {
        this.context = context;
    }

    @Override
    protected AddressInfo doInBackground(String... params) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cell = tm.getCellLocation();
            if (cell instanceof CdmaCellLocation) {
                CdmaCellLocation cdma = (CdmaCellLocation) cell;
                return new AddressInfo(null, null, null, "cdma sid=" + cdma.getSystemId()
                        + " nid=" + cdma.getNetworkId() + " bid=" + cdma.getBaseStationId());
            }
        } catch (Exception e) {
            LogUtil.e("CdmaLocateTask", "getCellLocation: " + e.toString());
        }
        return null;
    }
}
