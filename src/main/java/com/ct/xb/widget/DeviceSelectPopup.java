/*
 * Three parallel arrays hold the model code, display name and reader screen of each reader by
 * position, and a tapped row picks the same index in all three. Setters fill the three values
 * passed on as extras; they start as empty strings, not null, and are read only at tap time, so
 * they can be set before or after showAt. A tap opens the chosen screen and then dismisses the
 * popup.
 */
package com.ct.xb.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ct.xb.idcardscan.DeviceSelectAdapter;
import com.ct.xb.idcardscan.Idr230IdentityCardScanActivity;
import com.ct.xb.idcardscan.Invs300IdentityCardScanActivity;
import com.ct.xb.idcardscan.KaerIdentityCardScanActivity;
import com.ct.xb.idcardscan.SS628IdentityCardScanActivity;
import com.ct.xb.idcardscan.ST710IdentityCardScanActivity;
import com.ct.xb.idcardscan.SrIdentityCardScanActivity;
import com.ct.xb.idcardscan.YADR_001LYIdentityCardScanActivity;
import com.ct.xiaobai.R;

/**
 * 选择读卡器型号: lists the ID-card reader models; a tap stores the model and opens its reader
 * screen with the extras orderId, iccid and urldata.
 */
public class DeviceSelectPopup {
    /**
     * Position i in MODELS, NAMES and SCREENS describes the same reader, so adding, removing or
     * reordering one needs the same change in all three.
     */
    private static final String[] MODELS = {"IDR230", "INVS300", "SS628", "YADR_001LY", "ST710", "SUNRISE", "KAER"};
    private static final String[] NAMES = {"精伦电子", "成都因纳伟盛", "山东神思", "内蒙古银安", "山东信通", "广州森锐", "卡尔"};
    private static final Class<?>[] SCREENS = {Idr230IdentityCardScanActivity.class,
            Invs300IdentityCardScanActivity.class, SS628IdentityCardScanActivity.class,
            YADR_001LYIdentityCardScanActivity.class, ST710IdentityCardScanActivity.class,
            SrIdentityCardScanActivity.class, KaerIdentityCardScanActivity.class};

    private final Activity activity;
    private final PopupWindow popupWindow;
    private final DeviceSelectAdapter adapter;
    private String orderId = "";
    private String iccid = "";
    private String urlData = "";

    public DeviceSelectPopup(Activity activity) {
        this.activity = activity;
        // Inflated without a parent, so the PopupWindow sets the size: full width and content
        // height.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_deviceselect, null);
        ListView listView = (ListView) contentView.findViewById(R.id.deviceselect_list);
        adapter = new DeviceSelectAdapter();
        adapter.setDevices(MODELS, NAMES);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDevice(position);
            }
        });
        // The last argument makes the popup focusable, so it receives key events such as back
        // while it is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /**
     * A null set here is passed on as a null extra rather than the initial empty string.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setUrlData(String urlData) {
        this.urlData = urlData;
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    private void selectDevice(int position) {
        // The adapter is told of the choice before the screen opens.
        adapter.selectDevice(position);
        // position indexes SCREENS directly, so row 0 opens Idr230IdentityCardScanActivity.
        Intent intent = new Intent(activity, SCREENS[position]);
        intent.putExtra("orderId", orderId);
        intent.putExtra("iccid", iccid);
        // The extra key is urldata in lower case, as NFCIdentifyActivity reads it, even though the
        // field here is urlData.
        intent.putExtra("urldata", urlData);
        activity.startActivity(intent);
        // Dismissed after startActivity, so the popup is already gone when the user returns to
        // this activity.
        popupWindow.dismiss();
    }
}
