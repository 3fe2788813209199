/*
 * Opens the notice list against the backend, which serves 22 notices at 20 a page, and drives its
 * pull-to-refresh list. One test pages to the end, reloads and opens a notice. The other makes the
 * first page fail, then checks that paging stops and that a reload recovers the page. Each test
 * signs in first and stops the server after.
 */
package com.ct.xb.notice.activity;

import static com.ct.xiaobai.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ct.xb.web.WebActivity;
import com.ct.xiaobai.R;
import com.ct.xiaobai.SignedIn;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/** The notice list (opened by Intent) against the stand-in's 22 notices, 20 a page, newest first. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.backend(null);
        SignedIn.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The refresh ends 1 s after the answer (the main looper's clock). */
    private static void refreshDone() {
        // Run after each answer, so the next pull starts with the refresh finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pullUpPagesToTheEndPullDownReloadsFromTheStartAndARowOpensTheNotice() {
        NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        PullToRefreshListView pullList = screen.findViewById(R.id.ptrlv);
        ListView list = pullList.getRefreshableView();
        // Row 0 is the pull-to-refresh header.
        await(() -> list.getCount() == 1 + 20);

        // pull(false) is the pull-up that pages on and pull(true) the pull-down that reloads, as
        // the counts show: 21 rows, then 23 with the last 2 notices.
        pullList.pull(false);
        await(() -> list.getCount() == 1 + 22);
        refreshDone();
        // A pull-up at the end adds nothing, so the count stays at 23.
        pullList.pull(false);
        refreshDone();
        await(() -> list.getCount() == 1 + 22);

        pullList.pull(true);
        // Reloading drops back to the first page of 21 rows, and paging again reaches 23.
        await(() -> list.getCount() == 1 + 20);
        refreshDone();
        pullList.pull(false);
        await(() -> list.getCount() == 1 + 22);
        refreshDone();

        // Position 1 is the first notice under the header, which is the newest, so notice 22 opens
        // in the web screen.
        shadowOf(list).performItemClick(1);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("<p>第22号公告内容。</p>", web.getStringExtra("data"));
        assertEquals("公告22：营业通知", web.getStringExtra("title"));
        assertEquals(2, web.getIntExtra("type", 0));
    }

    @Test
    public void pullUpAfterAFailedFirstPageEndsTheRefreshAndPullDownLoadsIt() {
        // Expiring the tokens and setting tokenOutages make the first page load fail, which shows
        // as loading_view.
        server.expireTokens();
        server.tokenOutages = 6;
        NoticeActivity screen = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        PullToRefreshListView pullList = screen.findViewById(R.id.ptrlv);
        await(() -> screen.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE);
        refreshDone();

        pullList.pull(false);
        refreshDone();
        // After the failed first page, the pull-up must leave h() false.
        assertFalse(pullList.h());
        pullList.pull(true);
        // The pull-down then loads the first 20 notices.
        await(() -> pullList.getRefreshableView().getCount() == 1 + 20);
    }
}
