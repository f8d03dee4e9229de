/*
 * Tests the daily practice screen: which plans it lists for today, the text of each section, the
 * intents its buttons start, and that progress made in the session screens shows when the screen
 * resumes. The seed helpers insert plans with a fixed yearly count and a day range relative to
 * today. row builds a fresh adapter view. The tests establish that a plan is listed from its begin
 * day through the day before its end day, and that records from earlier days do not count for
 * today.
 */
package com.norvilio.gongke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.main.MainActivity;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GongKeMainActivityTest extends AppTestCase {

    /**
     * Inserts a SongJing plan from begin to end days relative to today. The yearly count is fixed
     * at 365 and only the daily count varies.
     */
    static void songJing(String id, String content, int begin, int end, String meiri) {
        SongJingEntity e = new SongJingEntity();
        e.id = id;
        e.content = content;
        e.beginTime = day(begin);
        e.endTime = day(end);
        e.nianduCiShu = "365";
        e.meiriCiShu = meiri;
        SongJingDbController.getInstance(RuntimeEnvironment.getApplication()).insertSongJing(e);
    }

    /**
     * Inserts the DaZuo plan with its day range relative to today and a fixed yearly count of
     * 3650.
     */
    static void daZuo(int begin, int end, String meiri) {
        DaZuoEntity e = new DaZuoEntity();
        e.beginTime = day(begin);
        e.endTime = day(end);
        e.nianduCiShu = "3650";
        e.meiriCiShu = meiri;
        DaZuoDbController.getInstance(RuntimeEnvironment.getApplication()).insertDaZuo(e);
    }

    /**
     * Inserts the ChaoJing plan with its day range relative to today and a fixed yearly count of
     * 700.
     */
    static void chaoJing(int begin, int end, String meiri) {
        ChaoJingEntity e = new ChaoJingEntity();
        e.beginTime = day(begin);
        e.endTime = day(end);
        e.nianduCiShu = "700";
        e.meiriCiShu = meiri;
        ChaoJingDbController.getInstance(RuntimeEnvironment.getApplication()).insertChaoJing(e);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the view's visibility constant, which is compared with View.VISIBLE or View.GONE.
     */
    static int shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Builds row i straight from the adapter with no recycled view, so its text reflects the
     * adapter data at the time of the call.
     */
    static View row(GongKeMainActivity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.songjing_list_view);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void listsTodaysPracticeAndOpensTheSessions() {
        GongKeMainActivity empty = start(GongKeMainActivity.class);
        // With no plans seeded, the placeholder is shown and the plan sections are hidden.
        assertEquals(View.VISIBLE, shown(empty, R.id.task_default_rl));
        assertEquals(View.GONE, shown(empty, R.id.songjing_label_rl));
        assertEquals(View.GONE, shown(empty, R.id.dazuo_content_rl));

        songJing("1", "心经", -1, 7, "3");
        daZuo(-1, 7, "30");
        chaoJing(-1, 7, "2");
        GongKeMainActivity a = start(GongKeMainActivity.class);
        assertEquals(View.GONE, shown(a, R.id.task_default_rl));
        assertEquals(View.GONE, shown(a, R.id.task_finish_rl));
        assertEquals(1, ((ListView) a.findViewById(R.id.songjing_list_view)).getAdapter().getCount());
        View row = row(a, 0);
        assertEquals("心经", ((TextView) row.findViewById(R.id.songjing_content_tv)).getText().toString());
        // No record exists yet for today, so the remaining count is the full daily 3 and the
        // totals read 0.
        assertEquals("剩余功课：3次", ((TextView) row.findViewById(R.id.songjing_tips_tv)).getText().toString());
        assertEquals("今日已诵经：0次", text(a, R.id.total_songjing_num_tv));
        assertEquals("还未做功课", text(a, R.id.dazuo_status_tv));
        assertEquals("需打坐30分钟", text(a, R.id.dazuo_left_tv));
        assertEquals("今日已打坐：0分钟", text(a, R.id.total_dazuo_num_tv));
        assertEquals("还未做功课", text(a, R.id.chaojing_status_tv));
        assertEquals("需抄经2篇", text(a, R.id.chaojing_left_tv));
        assertEquals("今日已抄经：0篇", text(a, R.id.total_chaojing_num_tv));

        // The row's button carries the plan id, content and remaining count as extras. The DaZuo
        // button passes the daily minutes.
        row.findViewById(R.id.go_songjing_tv).performClick();
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals(GoSongJingActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("1", go.getStringExtra("uid"));
        assertEquals("心经", go.getStringExtra("content"));
        assertEquals("3", go.getStringExtra("leftCiShu"));
        a.findViewById(R.id.go_dazuo_tv).performClick();
        go = shadowOf(a).getNextStartedActivity();
        assertEquals(GoDaZuoActivity.class.getName(), go.getComponent().getClassName());
        assertEquals("30", go.getStringExtra("dazuoTime"));
        a.findViewById(R.id.go_chaojing_tv).performClick();
        follow(a, GoChaoJingActivity.class);
    }

    @Test
    public void aPlanShowsFromItsBeginDayAndNotOnItsEndDay() {
        // The three plans begin today, end today and begin tomorrow. Only the first is listed, so
        // the end day is excluded while the begin day is included, unlike the calendar, which
        // marks both.
        songJing("1", "begins today", 0, 3, "3");
        songJing("2", "ends today", -3, 0, "3");
        songJing("3", "begins tomorrow", 1, 3, "3");
        daZuo(-3, 0, "30");
        chaoJing(0, 3, "2");
        GongKeMainActivity a = start(GongKeMainActivity.class);
        ListView list = (ListView) a.findViewById(R.id.songjing_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("begins today", ((TextView) row(a, 0).findViewById(R.id.songjing_content_tv)).getText().toString());
        // A DaZuo plan ending today hides both its label and its content, while a ChaoJing plan
        // beginning today is shown.
        assertEquals(View.GONE, shown(a, R.id.dazuo_label_rl));
        assertEquals(View.GONE, shown(a, R.id.dazuo_content_rl));
        assertEquals(View.VISIBLE, shown(a, R.id.chaojing_content_rl));
    }

    @Test
    public void progressInTheSessionsShowsOnReturnAndIsNotReset() {
        songJing("1", "心经", -2, 7, "1");
        // Yesterday's finished record must not count for today.
        SongJingRecordEntity yesterday = new SongJingRecordEntity();
        yesterday.id = "1";
        yesterday.currentTime = day(-1);
        yesterday.meiriCiShu = "1";
        yesterday.leftCiShu = "0";
        SongJingRecordDbController.getInstance(RuntimeEnvironment.getApplication()).insertSongJingRecord(yesterday);
        // Daily counts of 1 mean that a single tap, minute or saved piece finishes each practice.
        daZuo(-2, 7, "1");
        chaoJing(-2, 7, "1");
        // The controller is kept so the screen can be paused and resumed in place after each
        // session.
        ActivityController<GongKeMainActivity> c = Robolectric.buildActivity(GongKeMainActivity.class).setup();
        GongKeMainActivity a = c.get();
        assertEquals("剩余功课：1次", ((TextView) row(a, 0).findViewById(R.id.songjing_tips_tv)).getText().toString());

        row(a, 0).findViewById(R.id.go_songjing_tv).performClick();
        follow(a, GoSongJingActivity.class).findViewById(R.id.begin_songjing_rl).performClick();
        // Resuming a second time checks that the refreshed progress survives another refresh
        // rather than being reset.
        c.pause().resume();
        c.pause().resume();
        assertEquals("功课已完成", ((TextView) row(a, 0).findViewById(R.id.songjing_tips_tv)).getText().toString());
        assertEquals("今日已诵经：1次", text(a, R.id.total_songjing_num_tv));
        // The finished banner stays hidden while DaZuo and ChaoJing are still open.
        assertEquals(View.GONE, shown(a, R.id.task_finish_rl));

        a.findViewById(R.id.go_dazuo_tv).performClick();
        follow(a, GoDaZuoActivity.class).findViewById(R.id.begin_dazuo_tv).performClick();
        // One minute of looper time uses up the 1-minute DaZuo target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        c.pause().resume();
        c.pause().resume();
        assertEquals("功课已完成", text(a, R.id.dazuo_status_tv));
        assertEquals("今日已打坐：1分钟", text(a, R.id.total_dazuo_num_tv));

        a.findViewById(R.id.go_chaojing_tv).performClick();
        GoChaoJingActivity chao = follow(a, GoChaoJingActivity.class);
        ((EditText) chao.findViewById(R.id.input_name_et)).setText("南无阿弥陀佛");
        chao.findViewById(R.id.save_tv).performClick();
        c.pause().resume();
        assertEquals("功课已完成", text(a, R.id.chaojing_status_tv));
        assertEquals("今日已抄经：1篇", text(a, R.id.total_chaojing_num_tv));
        // Once all three practices are done, the banner shows and MainActivity reports the day as
        // finished.
        assertEquals(View.VISIBLE, shown(a, R.id.task_finish_rl));

        assertEquals("已完成", text(start(MainActivity.class), R.id.gongke_status_tv));
    }
}
