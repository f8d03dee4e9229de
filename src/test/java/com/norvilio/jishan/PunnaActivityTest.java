/*
 * Tests the merit-book share card. The first test stores yesterday's row, saves two sections on
 * today's entry screen, taps share and checks today's and yearly figures on the book. It then
 * waits for the chooser and checks the SEND subject and link, then the uploaded JPEG, as the
 * homework card test does. The second test destroys the book while its share progress dialog is up
 * and checks that the dialog is no longer showing.
 */
package com.norvilio.jishan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

public class PunnaActivityTest extends ServerTestCase {

    private static String text(PunnaActivity book, int id) {
        return ((TextView) book.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysMeritBookIsShownThenShared() throws Exception {
        SharedPrefer.saveUserId("2");
        SharedPrefer.saveUserName("明月");
        JiShanEntity yesterday = new JiShanEntity();
        // Yesterday's key is now minus 86,400,000 ms (24 hours), formatted like the entry screen's
        // yyyy-MM-dd key.
        yesterday.jishan_id = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        yesterday.fuzhu_wei = "2";
        yesterday.juanzeng_jian = "1";
        yesterday.juanzeng_yuan = "50";
        yesterday.yigong_time = "4";
        JiShanDbController.getInstance(RuntimeEnvironment.getApplication()).insertJiShan(yesterday);

        // Today gets fuzhu 3 and a donation of 2 items worth 100 yuan, saved through the screen's
        // buttons.
        JiShanActivity jiShan = start(JiShanActivity.class);
        ((EditText) jiShan.findViewById(R.id.jishan_fuzhu_et_number)).setText("3");
        jiShan.findViewById(R.id.jishan_fuzhu_button).performClick();
        ((EditText) jiShan.findViewById(R.id.jishan_juanzeng_et_number_1)).setText("2");
        ((EditText) jiShan.findViewById(R.id.jishan_juanzeng_et_number_2)).setText("100");
        jiShan.findViewById(R.id.jishan_juanzeng_button).performClick();
        jiShan.findViewById(R.id.jishan_iv_share).performClick();
        PunnaActivity book = follow(jiShan, PunnaActivity.class);

        assertEquals("明月", text(book, R.id.punna_tv_name));
        assertEquals("今日扶助：3位", text(book, R.id.punan_tv_fuzhu_1));
        // 5 is yesterday's 2 plus today's 3; below, 3 items is 1 + 2 and 150 yuan is 50 + 100.
        assertEquals("年度累计：5位", text(book, R.id.punan_tv_fuzhu_2));
        assertEquals("今日捐赠：2件", text(book, R.id.punna_tv_juanzeng_1));
        assertEquals("今日捐赠：100元", text(book, R.id.punna_tv_juanzeng_2));
        assertEquals("年度累计：3件", text(book, R.id.punna_tv_juanzeng_3));
        assertEquals("年度累计：150元", text(book, R.id.punna_tv_juanzeng_4));
        assertEquals("今日义工：0小时", text(book, R.id.punan_tv_yigong_1));
        // Volunteering was recorded only yesterday, so today shows 0, the yearly total shows 4 and
        // the section gets the unfinished background.
        assertEquals("年度累计：4小时", text(book, R.id.punan_tv_yigong_2));
        assertEquals(R.drawable.punna_weijieyuan_bj,
                shadowOf(book.findViewById(R.id.punna_iv_finish_yigong).getBackground()).getCreatedFromResId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the share sheet", () -> shadowOf(book).peekNextStartedActivity() != null);
        Intent send = shadowOf(book).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("明月的今日功德簿", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link carries type=1 and userId=2 here, while the homework card uses type=2, and the
        // file name must start with the user id.
        String link = Pattern.quote(Constants.ServerUrl + "appShare/show?from=a&type=1&userId=2&uri=");
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Matcher shared = Pattern.compile(link + "(2_s_\\d{12}_\\d{4}\\.jpg)").matcher(text);
        assertTrue(text, shared.find());
        // the captured book, as a JPEG
        byte[] jpeg = new URL(BackendServer.FILES + shared.group(1)).openStream().readAllBytes();
        assertTrue(jpeg.length > 100 && jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
    }

    @Test
    public void leavingWhileSharingClosesTheProgress() {
        // setup() drives the activity through create, start and resume, so the share work begins
        // with no data seeded.
        ActivityController<PunnaActivity> book = Robolectric.buildActivity(PunnaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The test waits until the newest dialog is a ProgressDialog, which means sharing is under
        // way.
        waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // After the book is torn down to destroy, the same dialog must not be left showing.
        book.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
