/*
 * Exercises the order list, its filter screen and the filtered inquiry screen under Robolectric,
 * against a BackendServer whose seed user 13800138000 has 22 orders. Helpers reach the
 * PullToRefreshExpandableListView's adapter and its on-screen rows. They wait through
 * SignedIn.awaitClockRunning until an expected group count appears, and they simulate pulls, taps
 * and date picks on the main looper. Paging checks rest on pages of 20, so 22 orders give one full
 * page and a second page of two rows. Each test signs in first, and the server is stopped
 * afterwards.
 */
package com.ct.xb.goods.order.activity;

import static com.ct.xiaobai.SignedIn.awaitClockRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.BackendServer;

/** The order list, its filter and the filtered inquiry, for seed user 13800138000 (22 orders). */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = SignedIn.backend(null);
        // Saves a signed-in session for the seed user, so the screens send their requests as that
        // user.
        SignedIn.session("13800138000", "xb123456");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static PullToRefreshExpandableListView pullList(Activity screen) {
        return (PullToRefreshExpandableListView) screen.findViewById(R.id.prelv);
    }

    private static ExpandableListAdapter rows(Activity screen) {
        return pullList(screen).getRefreshableView().getExpandableListAdapter();
    }

    private static void awaitRows(Activity screen, int count) {
        // Polls, with the clock running, until the adapter's group count equals the expected count
        // exactly. Reaching 22 from 20 therefore means the second page was appended.
        awaitClockRunning(() -> rows(screen).getGroupCount() == count);
    }

    /** The first page shown and its refresh ended (a second after the answer). */
    private static void awaitFirstPage(Activity screen, int count) {
        awaitRows(screen, count);
        // Runs one more second of main-looper time, so the delayed end of the refresh has passed
        // before the next pull starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A user's pull, then the wait until the list stops refreshing. */
    private static void pull(Activity screen, boolean fromTop) {
        PullToRefreshExpandableListView list = pullList(screen);
        list.pull(fromTop);
        awaitClockRunning(() -> !list.g() && !list.h());
    }

    /** The row the list shows at a packed position (a group or a child). */
    private static View shown(Activity screen, long packed) {
        ExpandableListView list = pullList(screen).getRefreshableView();
        // Idles the main looper first, so pending adapter and layout changes are applied before
        // rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only on-screen children, so the flat position is shifted by the first
        // visible position. A row that is off screen gives null.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    private static View group(Activity screen, int position) {
        return shown(screen, ExpandableListView.getPackedPositionForGroup(position));
    }

    /** Taps the group row open and gives its detail row. */
    private static View expand(Activity screen, int position) {
        ExpandableListView list = pullList(screen).getRefreshableView();
        // Clicks the group row with its flat position and its group index, as a tap would do,
        // which expands the group.
        list.performItemClick(group(screen, position),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(position)), position);
        assertTrue(list.isGroupExpanded(position));
        // The detail row is read as child 0 of the expanded group.
        return shown(screen, ExpandableListView.getPackedPositionForChild(position, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int stateColor(View row) {
        return ((TextView) row.findViewById(R.id.tvState)).getCurrentTextColor();
    }

    private static XiaoBaiOrderActivity openOrders() {
        XiaoBaiOrderActivity screen = Robolectric.buildActivity(XiaoBaiOrderActivity.class).setup().get();
        TextView count = (TextView) screen.findViewById(R.id.tvCount);
        // The count text being filled shows that the first answer arrived; only then is the 20-row
        // first page awaited.
        awaitClockRunning(() -> count.length() > 0);
        awaitFirstPage(screen, 20);
        return screen;
    }

    @Test
    public void orderListPagesExpandsCopiesRefundsAndOpensTheCourierPage() throws Exception {
        XiaoBaiOrderActivity screen = openOrders();
        assertEquals("7", ((TextView) screen.findViewById(R.id.tvCount)).getText().toString());
        // Group 3 is a failed order shown in red, while groups 1 and 0 check the green and gray
        // state colors.
        View failed = group(screen, 3);
        assertEquals("2024-04-20 10:19:00", text(failed, R.id.tvDate));
        assertEquals("13300000019", text(failed, R.id.tvPhoneNum));
        assertEquals("办理失败", text(failed, R.id.tvState));
        assertEquals(screen.getResources().getColor(R.color.color_tv_red), stateColor(failed));
        assertEquals(screen.getResources().getColor(R.color.color_tv_green), stateColor(group(screen, 1)));
        assertEquals(screen.getResources().getColor(R.color.color_tv_gray), stateColor(group(screen, 0)));

        // A pull up loads the last 2 of 22 orders, and a toast reports that everything is loaded.
        // A pull down reloads the first 20, and a further pull up must page again from there.
        pull(screen, false);
        awaitRows(screen, 22);
        assertEquals("数据已经全部加载完毕", ShadowToast.getTextOfLatestToast());
        pull(screen, true);
        awaitRows(screen, 20);
        pull(screen, false);
        awaitRows(screen, 22);

        View details = expand(screen, 3);
        assertEquals("89861100000000150461", text(details, R.id.tvICCID));
        assertEquals("XB20240019", text(details, R.id.tvOrderId));
        assertEquals("北京 北京市", text(details, R.id.tvAddres));
        // A long press copies the ICCID and the order number, joined by a newline, to the
        // clipboard.
        details.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ICCID:89861100000000150461\n订单号:XB20240019", clipboard.getText().toString());
        // A failed order hides the button row and shows the refund row instead.
        assertEquals(View.GONE, details.findViewById(R.id.rl_button).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.tuikuanlayout).getVisibility());
        details.findViewById(R.id.tuikuan).performClick();
        // Waits until the in-progress toast is replaced, so the assertion sees the answer's toast;
        // the server then holds status 20103 for the order.
        awaitClockRunning(() -> !"正在退款中....".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("申请已提交，款项会在2到3个工作日内退回原支付账户", ShadowToast.getTextOfLatestToast());
        assertEquals("20103", server.orderStatus("XB20240019"));

        // A succeeded order shows no refund row. Its orange button opens WebActivity on the
        // courier page for order XB20240021, with type 1.
        View succeeded = expand(screen, 1);
        assertEquals(View.GONE, succeeded.findViewById(R.id.tuikuanlayout).getVisibility());
        succeeded.findViewById(R.id.btn_orange).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/cpt/web/express?orderId=XB20240021", web.getStringExtra("url"));
        assertEquals(1, web.getIntExtra("type", 0));
    }

    private static void pickDate(Activity screen, int row, int year, int month, int day) {
        // Tapping the row opens a DatePickerDialog whose month is zero-based, so (2024, 2, 5) is
        // shown as 2024-03-05.
        screen.findViewById(row).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler write the chosen date back to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterListsTheMatchingOrdersAndReturnsThemToTheOrderList() throws Exception {
        XiaoBaiOrderActivity orders = openOrders();
        orders.findViewById(R.id.tvScreen).performClick();
        // The filter screen is built from the intent the order list sent, so its result can later
        // be handed back for that same request.
        Intent toScreen = shadowOf(orders).getNextStartedActivity();
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class, toScreen).setup().get();

        ((Spinner) screen.findViewById(R.id.spStatus)).setSelection(2);
        // A start date of 30 April after an end date of 5 March, together with a seven-digit
        // phone, raises both validation toasts and starts no screen.
        pickDate(screen, R.id.rlStartDate, 2024, 3, 30);
        pickDate(screen, R.id.rlEndDate, 2024, 2, 5);
        EditText phone = (EditText) screen.findViewById(R.id.etPhoneNum);
        phone.setText("1860000");
        screen.findViewById(R.id.btnSelect).performClick();
        assertTrue(ShadowToast.showedToast("起始时间不能大于结束时间"));
        assertTrue(ShadowToast.showedToast("手机号码不能少于11位"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        pickDate(screen, R.id.rlStartDate, 2024, 2, 5);
        pickDate(screen, R.id.rlEndDate, 2024, 3, 30);
        assertEquals("2024-03-05", ((TextView) screen.findViewById(R.id.tvStartDate)).getText().toString());
        // An empty phone passes validation. With status choice 2 and the March to April range, the
        // inquiry lists four succeeded orders.
        phone.setText("");
        screen.findViewById(R.id.btnSelect).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        OrderInquiryActivity inquiry = Robolectric.buildActivity(OrderInquiryActivity.class, next).setup().get();
        awaitRows(inquiry, 4);
        String[] mdns = {"13300000021", "13300000018", "13300000015", "13300000012"};
        for (int i = 0; i < mdns.length; i++) {
            assertEquals(mdns[i], text(group(inquiry, i), R.id.tvPhoneNum));
            assertEquals("办理成功", text(group(inquiry, i), R.id.tvState));
        }

        // The filter screen also set result code 10000. Delivering that result to the order list
        // makes it reload with the same filter, leaving 4 rows with 13300000012 last.
        assertEquals(10000, shadowOf(screen).getResultCode());
        shadowOf(orders).receiveResult(toScreen, 10000, shadowOf(screen).getResultIntent());
        awaitRows(orders, 4);
        assertEquals("13300000012", text(group(orders, 3), R.id.tvPhoneNum));
    }

    @Test
    public void inquiryRetriesAFailedNextPageAndPagesAgainAfterAReload() throws Exception {
        // Opened directly with every filter extra empty, so the first page holds 20 of the 22
        // orders.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderInquiryActivity.class)
                .putExtra("stauts", "").putExtra("startDate", "").putExtra("endDate", "").putExtra("phoneNum", "");
        OrderInquiryActivity inquiry = Robolectric.buildActivity(OrderInquiryActivity.class, intent).setup().get();
        awaitFirstPage(inquiry, 20);

        // An expired token plus six token outages make the next-page request fail. The pull uses
        // up every outage while the list keeps its 20 rows, and the following pull succeeds and
        // adds the last 2.
        server.expireTokens();
        server.tokenOutages = 6;
        pull(inquiry, false);
        assertEquals(0, server.tokenOutages);
        assertEquals(20, rows(inquiry).getGroupCount());
        pull(inquiry, false);
        awaitRows(inquiry, 22);

        // A reload back to 20 rows must restart paging, so that a later pull up again reaches 22.
        pull(inquiry, true);
        awaitRows(inquiry, 20);
        pull(inquiry, false);
        awaitRows(inquiry, 22);
    }
}
