/*
 * Checks the feed screen against the test backend: paging by pulls, the last-page toast,
 * refreshing back to page 1, opening a post, and a guest trying to post. Eleven posts by user 2
 * are seeded once for the class, so page 1 holds ten and a pull from the end adds the last one.
 * Pulls are faked through reflection on the list's private mode and refresh listener, and each
 * test then waits on row counts and the refreshing flag.
 */
package com.norvilio.weizhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.login.FinishZiLiaoActivity;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class WeiZhuQuanActivityTest extends ServerTestCase {

    @BeforeClass
    public static void seedNews() throws Exception {
        // Post i gets title 帖子i and pictures ai.jpg<>bi.jpg, except i = 10, which gets only
        // a10.jpg and so gives a one-picture row.
        for (int i = 1; i <= 11; i++) {
            BackendServer.post("appNews/add", "{\"userId\":\"2\",\"title\":\"帖子" + i
                    + "\",\"content\":\"内容\",\"imgUri\":\"a" + i + ".jpg" + (i == 10 ? "" : "<>b" + i + ".jpg")
                    + "\",\"address\":\"杭州\"}");
        }
    }

    /** What the library does when a pull is released: it sets the pull's mode, then calls the listener. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView view, PullToRefreshBase.Mode mode) throws Exception {
        // These fields are private to the pull-to-refresh library, so a rename there breaks this
        // helper with NoSuchFieldException.
        Field current = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
        current.setAccessible(true);
        current.set(view, mode);
        view.setRefreshing(false);
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
    }

    /**
     * Built fresh with no recycled view, so the row reflects the adapter's data at the moment of
     * the call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedPagesAndOpensAPost() throws Exception {
        WeiZhuQuanActivity feed = start(WeiZhuQuanActivity.class);
        PullToRefreshListView view = (PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list);
        ListView list = view.getRefreshableView();
        ListAdapter rows = list.getAdapter();
        int headers = list.getHeaderViewsCount();
        // Page 1 is ten post rows besides headers and footers.
        waitFor("page 1", () -> rows.getCount() == headers + 10 + list.getFooterViewsCount());

        // Newest first; a row shows the author, place, title, counts and both pictures.
        View first = row(list, headers);
        assertEquals("帖子11", text(first, R.id.title_tv));
        assertEquals("明月", text(first, R.id.owner_name_tv));
        assertEquals("杭州", text(first, R.id.owner_location_tv));
        // A just-seeded post has no views and a new time, hence 0人看过 and 刚刚.
        assertEquals("0人看过", text(first, R.id.seen_tv));
        assertEquals("刚刚", text(first, R.id.time_tv));
        String pic2 = ImageLoader.getInstance().getLoadingUriForView((ImageView) first.findViewById(R.id.pic2_iv));
        assertTrue(pic2, pic2.startsWith(BackendServer.FILES + "b11.jpg?"));

        pull(view, PullToRefreshBase.Mode.PULL_FROM_END);
        // Page 2 appends one row, 帖子1, for eleven in all; newest first puts 帖子10 second.
        waitFor("page 2", () -> rows.getCount() == headers + 11 + list.getFooterViewsCount() && !view.isRefreshing());
        View onePicture = row(list, headers + 1);
        assertEquals("帖子10", text(onePicture, R.id.title_tv));
        String pic1 = ImageLoader.getInstance().getLoadingUriForView((ImageView) onePicture.findViewById(R.id.pic1_iv));
        assertTrue(pic1, pic1.startsWith(BackendServer.FILES + "a10.jpg?"));
        assertEquals("帖子1", text(row(list, headers + 10), R.id.title_tv));

        // Counted before the last-page pull; the +1 below shows that pull made no list request and
        // the refresh made exactly one.
        int calls = BackendServer.calls("appNews/list").size();
        pull(view, PullToRefreshBase.Mode.PULL_FROM_END);
        // No request is made for the last page, so running pending work once is enough, with no
        // wait on the server.
        idle();
        assertEquals("已经最后一页啦", lastToast());
        assertFalse(view.isRefreshing());

        pull(view, PullToRefreshBase.Mode.PULL_FROM_START);
        waitFor("page 1 again", () -> rows.getCount() == headers + 10 + list.getFooterViewsCount() && !view.isRefreshing());
        assertEquals(calls + 1, BackendServer.calls("appNews/list").size());
        // The refresh's request sits at index calls in the recorded list and must ask for page 1
        // again.
        assertTrue(BackendServer.calls("appNews/list").get(calls).contains("\"currPage\":1"));

        // The opened screen gets the post's id, title, author name and a yyyy-MM-dd HH:mm time as
        // extras.
        list.performItemClick(row(list, headers + 1), headers + 1, 0);
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(BaoLiaoDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10", open.getStringExtra("baoLiaoId"));
        assertEquals("帖子10", open.getStringExtra("title"));
        assertEquals("明月", open.getStringExtra("name"));
        assertTrue(open.getStringExtra("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        WeiZhuQuanActivity feed = start(WeiZhuQuanActivity.class);
        PullToRefreshListView view = (PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list);
        ListView list = view.getRefreshableView();
        int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
        waitFor("page 1", () -> list.getAdapter().getCount() == rows + 10);

        BackendServer.stop();
        pull(view, PullToRefreshBase.Mode.PULL_FROM_END);
        // The failed pull must still end the refreshing state, or the retry below could not start.
        waitFor("the failure", () -> !view.isRefreshing());
        BackendServer.start();
        seedNews();
        // This retry must ask for page 2 again; the currPage check shows the failure did not move
        // the page on.
        pull(view, PullToRefreshBase.Mode.PULL_FROM_END);
        waitFor("page 2", () -> list.getAdapter().getCount() == rows + 11);
        assertTrue(lastCall("appNews/list").contains("\"currPage\":2"));
    }

    @Test
    public void guestMustRegisterToPost() {
        WeiZhuQuanActivity feed = start(WeiZhuQuanActivity.class);
        // For a guest the send button gives the register toast instead of the post screen, and the
        // feed finishes behind the next screen.
        feed.findViewById(R.id.send_iv).performClick();
        assertEquals("发心得信息需要注册登录哦", lastToast());
        follow(feed, FinishZiLiaoActivity.class);
        assertTrue(feed.isFinishing());
    }
}
