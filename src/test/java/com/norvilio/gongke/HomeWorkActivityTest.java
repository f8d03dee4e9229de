/*
 * Seeds the local chanting (SongJing) and sitting (DaZuo) plan and record tables, opens the main
 * practice screen, taps its share icon and checks the homework card that follows. The first test
 * checks each figure and each finished or unfinished marker on the card. It then runs the main
 * looper until a chooser is started, checks the wrapped SEND intent's subject and link, and
 * downloads the named file from the backend to confirm it is a JPEG. The second test checks that a
 * plan ending today is counted even when no record exists yet.
 */
package com.norvilio.gongke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeWorkActivityTest extends ServerTestCase {

    /**
     * Inserts a day's record for plan "1" with a daily target of 10, where left is how many of
     * those 10 remain, so the day's done count is 10 minus left.
     */
    private static void songJingRecord(Context app, String day, String left) {
        SongJingRecordEntity record = new SongJingRecordEntity();
        record.id = "1";
        record.currentTime = day;
        record.meiriCiShu = "10";
        record.leftCiShu = left;
        SongJingRecordDbController.getInstance(app).insertSongJingRecord(record);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the drawable resource the view's background was inflated from, read through
     * Robolectric's shadow, so the finished and unfinished markers can be told apart by id.
     */
    private static int flag(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void todaysCardIsShownThenShared() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefer.saveUserId("1");
        SharedPrefer.saveUserName("观心");
        SongJingEntity plan = new SongJingEntity();
        plan.id = "1";
        plan.beginTime = day(-1);
        plan.endTime = day(30);
        plan.nianduCiShu = "300";
        plan.meiriCiShu = "10";
        SongJingDbController.getInstance(app).insertSongJing(plan);
        // Yesterday leaves 0 of 10 and today leaves 3, which the card should show as 10 done
        // yesterday and 7 done today.
        songJingRecord(app, day(-1), "0");
        songJingRecord(app, day(0), "3");
        DaZuoEntity sitting = new DaZuoEntity();
        sitting.beginTime = day(-1);
        sitting.endTime = day(30);
        sitting.nianduCiShu = "900";
        sitting.meiriCiShu = "30";
        DaZuoDbController.getInstance(app).insertDaZuo(sitting);
        DaZuoRecordEntity sat = new DaZuoRecordEntity();
        sat.currentTime = day(0);
        sat.meiriCiShu = "30";
        sat.leftCiShu = "0";
        // The sitting record has 30 of 30 minutes done today, so both its daily and yearly figures
        // should read 30.
        DaZuoDbRecordController.getInstance(app).insertDaZuo(sat);

        GongKeMainActivity gongKe = start(GongKeMainActivity.class);
        gongKe.findViewById(R.id.gongke_iv_share).performClick();
        HomeWorkActivity card = follow(gongKe, HomeWorkActivity.class);

        assertEquals("诵经段数：1段", text(card, R.id.homework_tv_songjing_1));
        assertEquals("本段功课：300次", text(card, R.id.homework_tv_songjing_2));
        // 17 is the 10 done yesterday plus the 7 done today (10 - 3).
        assertEquals("年度累计：17次", text(card, R.id.homework_tv_songjing_3));
        assertEquals("今日完成：7次", text(card, R.id.homework_tv_songjing_4));
        // Chanting still has 3 left today, so it gets the unfinished background, while sitting has
        // 0 left and gets the finished one.
        assertEquals(R.drawable.homework_unfinish_bg, flag(card, R.id.homework_iv_unxuanxiu_songjing));
        assertEquals("年度累计：30分钟", text(card, R.id.homework_tv_dazuo_3));
        assertEquals("今日完成：30分钟", text(card, R.id.homework_tv_dazuo_4));
        assertEquals(R.drawable.homework_finish_bg, flag(card, R.id.homework_iv_unxuanxiu_dazuo));

        // Advancing the main looper clock by 100 ms runs delayed posted tasks, and waitFor then
        // polls until the card has started an activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the share sheet", () -> shadowOf(card).peekNextStartedActivity() != null);
        // A chooser intent carries the real SEND intent in EXTRA_INTENT, so the subject and text
        // are read from that inner intent.
        Intent send = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("观心的今日作业卡", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String link = Pattern.quote(Constants.ServerUrl + "appShare/show?from=a&type=2&userId=1&uri=");
        // The shared file name must be user id 1, "_s_", twelve digits, an underscore, four digits
        // and ".jpg", and that captured group is reused to fetch the upload.
        Matcher shared = Pattern.compile(link + "(1_s_\\d{12}_\\d{4}\\.jpg)").matcher(text);
        assertTrue(text, shared.find());
        // the captured card, as a JPEG
        byte[] jpeg = new URL(BackendServer.FILES + shared.group(1)).openStream().readAllBytes();
        // 0xFF 0xD8 is the JPEG start-of-image marker, and the length check rules out an empty or
        // truncated upload.
        assertTrue(jpeg.length > 100 && jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
    }

    @Test
    public void aPlanEndingTodayCountsWithNoRecordYet() {
        // The plan runs from five days ago to today with 60 as its segment total, and no record is
        // inserted for it.
        GongKeCalendarActivityTest.songJing("1", day(-5), day(0), 10, 60);
        GongKeMainActivity gongKe = start(GongKeMainActivity.class);
        gongKe.findViewById(R.id.gongke_iv_share).performClick();
        HomeWorkActivity card = follow(gongKe, HomeWorkActivity.class);
        assertEquals("诵经段数：1段", text(card, R.id.homework_tv_songjing_1));
        assertEquals("本段功课：60次", text(card, R.id.homework_tv_songjing_2));
        // With no record today the plan still counts as one segment of 60 times and is marked
        // unfinished.
        assertEquals(R.drawable.homework_unfinish_bg, flag(card, R.id.homework_iv_unxuanxiu_songjing));
    }
}
