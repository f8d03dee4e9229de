/*
 * Drives the post-writing screen under Robolectric against the test backend. One test opens it
 * from the feed's send button and checks that send refuses a missing title, content or second
 * picture. It then sends and expects both pictures uploaded, the post stored with the saved user
 * id and address, and the post shown first in the feed with square pictures. The other test stops
 * the backend during a send and expects the screen to stay open and to send again once the backend
 * is back.
 */
package com.norvilio.weizhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.utils.SharedPrefer;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class FaBaoLiaoActivityTest extends ServerTestCase {

    /** Picks an album picture, a 40 px JPEG file, for the picture view, which shows it. */
    private static void pick(FaBaoLiaoActivity post, int view, int n) throws Exception {
        post.findViewById(view).performClick();
        // receiveResult below finds the pending request by this intent, so the same intent is
        // handed back with the picture's URI.
        IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Each call gets its own file, album1.jpg or album2.jpg, so the two picture views never
        // share a file.
        Uri uri = Uri.fromFile(picture(new File(post.getCacheDir(), "album" + n + ".jpg"), 40, 40));
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(40, pictureWidth(post, view));
    }

    /**
     * Gives true only once the image loader has set its rounded drawable; any other drawable, or
     * none, gives false.
     */
    private static boolean loaded(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable;
    }

    /**
     * Returns a screen with title, content and both pictures set, so one click on send passes
     * every check the first test walks through.
     */
    private static FaBaoLiaoActivity filled(Intent intent) throws Exception {
        FaBaoLiaoActivity post = start(FaBaoLiaoActivity.class, intent);
        ((EditText) post.findViewById(R.id.title_et)).setText("晚课");
        ((EditText) post.findViewById(R.id.content_et)).setText("心静");
        pick(post, R.id.pic1_iv, 1);
        pick(post, R.id.pic2_iv, 2);
        return post;
    }

    /**
     * An adapter count of two or less is treated as having no post row and gives null; otherwise
     * the row just after the headers is built fresh.
     */
    private static View firstRow(ListView list) {
        return list.getAdapter().getCount() > 2 ? list.getAdapter().getView(list.getHeaderViewsCount(), null, list) : null;
    }

    private static String text(View row, int id) {
        // A null row reads as empty text, so waitFor can poll before the feed has any post row.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newPostIsCheckedUploadedAndShownFirstInTheFeed() throws Exception {
        // Saved before either screen starts; the sent post must carry exactly this id and address.
        SharedPrefer.saveUserId("1");
        SharedPrefer.saveAddress("杭州西湖");
        WeiZhuQuanActivity feed = start(WeiZhuQuanActivity.class);
        feed.findViewById(R.id.send_iv).performClick();
        IntentForResult request = shadowOf(feed).getNextStartedActivityForResult();
        assertEquals(FaBaoLiaoActivity.class.getName(), request.intent.getComponent().getClassName());

        FaBaoLiaoActivity post = start(FaBaoLiaoActivity.class, request.intent);
        View send = post.findViewById(R.id.send_tv);
        // Send checks title, then content, then the two pictures; each failing click shows one
        // toast and leaves the screen open.
        send.performClick();
        assertEquals("请输入标题", lastToast());
        ((EditText) post.findViewById(R.id.title_et)).setText("早课");
        send.performClick();
        assertEquals("请输入内容", lastToast());
        ((EditText) post.findViewById(R.id.content_et)).setText("心静");
        pick(post, R.id.pic1_iv, 1);
        send.performClick();
        assertEquals("请选择两张图片", lastToast());

        // Counted after the first pick, so the +2 below covers only the two pictures uploaded on
        // the final send.
        int uploads = BackendServer.uploads();
        pick(post, R.id.pic2_iv, 2);
        send.performClick();
        waitFor("the post", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        Intent result = shadowOf(post).getResultIntent();
        assertEquals(100, result.getIntExtra("result", 0));
        // The screen can finish before the add request reaches the server, so the request is
        // awaited separately.
        waitFor("the post on the server", () -> lastCall("appNews/add").contains("早课"));
        assertEquals(uploads + 2, BackendServer.uploads());
        String sent = lastCall("appNews/add");
        assertTrue(sent, sent.contains("\"address\":\"杭州西湖\"") && sent.contains("\"userId\":\"1\""));
        // imgUri holds both upload keys joined by "<>"; the patterns require user id 1 in each key
        // and suffixes _1 and _2 matching the two picked pictures.
        String[] keys = sent.replaceAll(".*\"imgUri\":\"([^\"]*)\".*", "$1").split("<>");
        assertTrue(sent, keys[0].matches("1_n_\\d{12}_1\\.jpg") && keys[1].matches("1_n_\\d{12}_2\\.jpg"));

        // Only now does the feed get the post's result; the wait below expects the new post at the
        // top.
        shadowOf(feed).receiveResult(request.intent, Activity.RESULT_OK, result);
        ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        waitFor("the post first in the feed", () -> "早课".equals(text(firstRow(list), R.id.title_tv)));
        View first = firstRow(list);
        // The author name is the backend's name for user 1.
        assertEquals("观心", text(first, R.id.owner_name_tv));
        assertEquals("杭州西湖", text(first, R.id.owner_location_tv));
        String pic1 = ImageLoader.getInstance().getLoadingUriForView((ImageView) first.findViewById(R.id.pic1_iv));
        assertTrue(pic1, pic1.startsWith(BackendServer.FILES + keys[0] + "?"));
        // Both uploaded pictures arrive and show as squares.
        waitFor("the row's pictures", () -> loaded(first, R.id.pic1_iv) && loaded(first, R.id.pic2_iv));
        for (int id : new int[] {R.id.pic1_iv, R.id.pic2_iv}) {
            View pic = first.findViewById(id);
            // A width above 1 px shows the row was really laid out, so the equal-height check
            // means a square and not 0 by 0.
            assertTrue(laidOutWidth(first, pic) > 1);
            assertEquals(pic.getWidth(), pic.getHeight());
        }
    }

    @Test
    public void aPostThatCannotBeSentLeavesTheScreenUsable() throws Exception {
        SharedPrefer.saveUserId("1");
        FaBaoLiaoActivity post = filled(new Intent());
        // Stopped after the form is filled, so only the send fails; finally restarts the server
        // even if the wait times out, so later tests still have it.
        BackendServer.stop();
        try {
            post.findViewById(R.id.send_tv).performClick();
            waitFor("the failure", () -> "你的网络不给力噢".equals(lastToast()));
        } finally {
            BackendServer.start();
        }
        assertFalse(post.isFinishing());
        // The screen is still open with no dialog showing, and the same send must then succeed
        // against the restarted server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        post.findViewById(R.id.send_tv).performClick();
        waitFor("the post", post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
    }
}
