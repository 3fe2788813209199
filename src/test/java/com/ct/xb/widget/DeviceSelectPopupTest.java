/*
 * Opens IdentityVerificationActivity with an order, taps its bluetooth reader icon and picks the
 * sixth model in the popup's list. The test then checks that the pick is written to UserSession
 * and that SrIdentityCardScanActivity starts with the order's extras.
 */
package com.ct.xb.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ct.xb.common.util.UserSession;
import com.ct.xb.goods.xiaobai.activity.IdentityVerificationActivity;
import com.ct.xb.idcardscan.SrIdentityCardScanActivity;
import com.ct.xiaobai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking the reader model: the model is stored and its screen opens with the order's extras. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectPopupTest {

    @Test
    public void pickedModelOpensItsReaderScreenWithTheOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdentityVerificationActivity.class)
                .putExtra("orderId", "10001").putExtra("urldata", "order/confirm?");
        IdentityVerificationActivity screen =
                Robolectric.buildActivity(IdentityVerificationActivity.class, intent).setup().get();
        screen.findViewById(R.id.identityverification_bluetooth_iv).performClick();

        // The popup is not in the activity's view tree; Robolectric records the latest PopupWindow
        // shown, and the list is found inside its content view.
        ListView models = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.deviceselect_list);
        assertEquals(7, models.getAdapter().getCount());
        // Position 5 is the sixth of the seven models; the item itself is the model string that
        // ends up stored.
        assertEquals("SUNRISE", models.getAdapter().getItem(5));
        shadowOf(models).performItemClick(5);

        assertEquals("SUNRISE", UserSession.getDeviceModel());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SrIdentityCardScanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10001", next.getStringExtra("orderId"));
        // The order came without an iccid, yet the scan screen receives the extra as an empty
        // string rather than none at all.
        assertEquals("", next.getStringExtra("iccid"));
        assertEquals("order/confirm?", next.getStringExtra("urldata"));
    }
}
