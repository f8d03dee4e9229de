/*
 * Tests the post detail screen against the test backend. Posts are created by a direct appNews/add
 * call as user 2 and opened with the extras the feed uses. The tests check the rendered post, the
 * view-count call, the share chooser, likes and reports that the server accepts only once per
 * user, and a like whose answer arrives after the screen is gone. Results are read from the views,
 * the last toast and the recorded request bodies, with a wait wherever the work is asynchronous.
 */
package com.norvilio.weizhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BaoLiaoDetailActivityTest extends ServerTestCase {

    /** A post by 明月, opened as the feed opens it. */
    private static BaoLiaoDetailActivity open(String title) throws Exception {
        // The add call's answer holds the new post id; the two images and their labels are joined
        // with "<>" in imgUri and imgTag.
        String id = new JSONObject(BackendServer.post("appNews/add", "{\"userId\":\"2\",\"title\":\"" + title
                + "\",\"content\":\"今日心得\",\"imgUri\":\"a.jpg<>b.jpg\",\"imgTag\":\"图一<>图二\"}")).getString("id");
        BaoLiaoDetailActivity detail = start(BaoLiaoDetailActivity.class, new Intent().putExtra("baoLiaoId", id)
                .putExtra("title", title).putExtra("name", "明月"));
        // Returns only once the title view shows the title, so callers can read the rest of the
        // post.
        waitFor("the post", () -> title.equals(text(detail, R.id.title_tv)));
        return detail;
    }

    /**
     * Finds the text view either in a dialog or in the detail activity, because the report reasons
     * live in a dialog.
     */
    private static String text(Object in, int id) {
        return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : ((BaoLiaoDetailActivity) in).findViewById(id))).getText().toString();
    }

    @Test
    public void detailShowsThePostCountsTheViewAndShares() throws Exception {
        SharedPrefer.saveUserId("1");
        BaoLiaoDetailActivity detail = open("放生记");
        assertEquals("明月", text(detail, R.id.name_tv));
        assertEquals("0", text(detail, R.id.zan_tv));
        // The time is shown as year-month-day and hour:minute, with zero-padded fields.
        assertTrue(text(detail, R.id.time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The first picture, the text, then the second picture, each with its label.
        ViewGroup content = (ViewGroup) detail.findViewById(R.id.multi_pic_ll);
        // Two pictures and one text give exactly three children.
        assertEquals(3, content.getChildCount());
        assertEquals("图一", ((TextView) content.getChildAt(0).findViewById(R.id.baoliao_detail_pic_tv)).getText());
        assertEquals("今日心得", ((TextView) content.getChildAt(1).findViewById(R.id.content_tv)).getText());
        assertEquals("图二", ((TextView) content.getChildAt(2).findViewById(R.id.baoliao_detail_pic_tv)).getText());
        String id = detail.getIntent().getStringExtra("baoLiaoId");
        // Opening the post sends an appCount/newsClick call carrying its id.
        waitFor("the view count", () -> lastCall("appCount/newsClick").contains("\"id\":\"" + id + "\""));

        detail.findViewById(R.id.share_iv).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("放生记", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must contain the server's share link for this post id, with from=m and
        // i=1.
        String link = Constants.ServerUrl + "appShare/news?from=m&i=1&id=" + id;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void likeAndReportAreTakenOncePerUser() throws Exception {
        SharedPrefer.saveUserId("1");
        BaoLiaoDetailActivity detail = open("护生");
        // The first like is accepted and the count goes from 0 to 1; the second is refused by the
        // server and the count stays at 1.
        detail.findViewById(R.id.zan_tv).performClick();
        waitFor("the like", () -> "点赞成功".equals(lastToast()));
        assertEquals("1", text(detail, R.id.zan_tv));
        detail.findViewById(R.id.zan_tv).performClick();
        waitFor("the refusal", () -> "您已经赞过了".equals(lastToast()));
        assertEquals("1", text(detail, R.id.zan_tv));

        detail.findViewById(R.id.jubao_iv).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // The four reason labels, joined in order, must give this exact text.
        assertEquals("色情低俗政治敏感广告骚扰其他", text(reasons, R.id.type1_tv) + text(reasons, R.id.type2_tv)
                + text(reasons, R.id.type3_tv) + text(reasons, R.id.type4_tv));
        // Picking the third reason closes the dialog at once, and the report is sent with type 3.
        reasons.findViewById(R.id.type3_tv).performClick();
        assertTrue(!reasons.isShowing());
        waitFor("the report", () -> "举报成功".equals(lastToast()));
        assertTrue(lastCall("appNews/jubao").contains("\"type\":3"));

        // A second report is refused whichever reason is picked.
        detail.findViewById(R.id.jubao_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type1_tv).performClick();
        waitFor("the refusal", () -> "您已经举报过了".equals(lastToast()));
    }

    @Test
    public void aLikeAnsweredAfterLeavingIsStillTaken() throws Exception {
        SharedPrefer.saveUserId("1");
        String id = new JSONObject(BackendServer.post("appNews/add", "{\"userId\":\"2\",\"title\":\"随喜\",\"imgUri\":\"a.jpg<>b.jpg\"}")).getString("id");
        ActivityController<BaoLiaoDetailActivity> screen = Robolectric.buildActivity(BaoLiaoDetailActivity.class,
                new Intent().putExtra("baoLiaoId", id)).setup();
        screen.get().findViewById(R.id.zan_tv).performClick();
        // The screen is paused, stopped and destroyed before the like is answered; the toast and
        // the recorded call show the like still completes.
        screen.pause().stop().destroy();
        waitFor("the like", () -> "点赞成功".equals(lastToast()));
        assertTrue(lastCall("appNews/like").contains("\"id\":\"" + id + "\""));
    }
}
