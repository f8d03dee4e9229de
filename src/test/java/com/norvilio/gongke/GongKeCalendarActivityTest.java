/*
 * Tests the calendar of daily practice: three headline totals per practice kind, the month card
 * whose day cells are coloured by status, month paging, and a popup that describes one past day.
 * Plans and day records are seeded straight into the database controllers with explicit date
 * strings, and the activity is then started and read through its views. A day counts as covered
 * when a plan's range includes it, with both the begin and end days included. In the seeded cases
 * a covered day reads as done only when each active plan has a record with nothing left, and days
 * after today are never marked.
 */
package com.norvilio.gongke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.main.MainActivity;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Utils;
import com.wt.calendarcard.CalendarCard;

import java.util.Calendar;

import org.junit.Test;

public class GongKeCalendarActivityTest extends AppTestCase {
    /**
     * Background colours that day cells are compared against, one per status: no plan that day,
     * finished, or unfinished.
     */
    static final int NONE = 0xFFF2F2F2, DONE = 0xFF9CCC65, NOT_DONE = 0xFFFFA270;
    /**
     * Twenty spaces that separate the practice name from its status in the popup lines.
     */
    static final String GAP = "                    ";

    /**
     * Formats a date as year-month-day with no zero padding. MONTH is zero-based, hence the +1, so
     * the fifth of March ends in "-3-5".
     */
    static String key(Calendar c) {
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** That day of the month `months` away from this one. */
    static String day(int months, int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        // The day is set after the month moves. The tests pass only days up to 28, so no month
        // rolls over.
        c.set(Calendar.DAY_OF_MONTH, day);
        return key(c);
    }

    /**
     * Builds the expected card title from the year and month parts of that month's first day,
     * followed by 年 and 月.
     */
    static String title(int months) {
        String[] d = day(months, 1).split("-");
        return d[0] + "年" + d[1] + "月";
    }

    /** The day's cell text on the card as the user sees it. */
    public static TextView cell(View v, int day) {
        // A match is a TextView showing exactly the day number whose parent has a click listener,
        // so the clickable cell is that parent. The search is depth-first and returns the first
        // match in child order, or null when there is none.
        if (v instanceof TextView && v.getParent() instanceof ViewGroup && ((View) v.getParent()).hasOnClickListeners()
                && String.valueOf(day).equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = cell(((ViewGroup) v).getChildAt(i), day);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static int colour(View card, int day) {
        // Throws unless the cell exists and its background is a ColorDrawable.
        return ((ColorDrawable) cell(card, day).getBackground()).getColor();
    }

    static void songJing(String id, String begin, String end, int meiri, int niandu) {
        SongJingEntity e = new SongJingEntity();
        e.id = id; e.content = "经" + id; e.beginTime = begin; e.endTime = end;
        e.meiriCiShu = "" + meiri; e.nianduCiShu = "" + niandu;
        SongJingDbController.getInstance(getApplication()).insertSongJing(e);
    }

    /**
     * Seeds one day record for plan id. The amount done is meiri minus left, and the record's
     * yearly count is stored as 0.
     */
    static void songJingDay(String id, String day, int meiri, int left) {
        SongJingRecordEntity r = new SongJingRecordEntity();
        r.id = id; r.currentTime = day; r.meiriCiShu = "" + meiri; r.leftCiShu = "" + left; r.nianduCiShu = "0";
        SongJingRecordDbController.getInstance(getApplication()).insertSongJingRecord(r);
    }

    static void daZuo(String begin, String end, int meiri, int niandu) {
        DaZuoEntity e = new DaZuoEntity();
        e.beginTime = begin; e.endTime = end; e.meiriCiShu = "" + meiri; e.nianduCiShu = "" + niandu;
        DaZuoDbController.getInstance(getApplication()).insertDaZuo(e);
    }

    static void daZuoDay(String day, int meiri, int left) {
        DaZuoRecordEntity r = new DaZuoRecordEntity();
        r.currentTime = day; r.meiriCiShu = "" + meiri; r.leftCiShu = "" + left; r.nianduCiShu = "0";
        DaZuoDbRecordController.getInstance(getApplication()).insertDaZuo(r);
    }

    static void chaoJing(String begin, String end, int meiri, int niandu) {
        ChaoJingEntity e = new ChaoJingEntity();
        e.beginTime = begin; e.endTime = end; e.meiriCiShu = "" + meiri; e.nianduCiShu = "" + niandu;
        ChaoJingDbController.getInstance(getApplication()).insertChaoJing(e);
    }

    /** A copying day: pieces still left and pieces copied. */
    static void chaoJingDay(String day, int left, int copied) {
        ChaoJingRecordEntity r = new ChaoJingRecordEntity();
        // meiriCiShu holds the pieces still left and totalCiShu the pieces copied, which matches
        // how the copying screen fills them.
        r.currentTime = day; r.meiriCiShu = "" + left; r.totalCiShu = "" + copied; r.content = "";
        ChaoJingDbRecordController.getInstance(getApplication()).insertChaoJingRecord(r);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window so that any id under the decor view is found.
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void marksTotalsMonthsAndDayPopup() {
        // Each practice has a plan from the first of last month to 30 days ahead. Records exist on
        // last month's 10th, and for SongJing also on the 11th.
        songJing("1", day(-1, 1), day(30), 3, 300);
        songJingDay("1", day(-1, 10), 3, 0);
        songJingDay("1", day(-1, 11), 3, 2);
        daZuo(day(-1, 1), day(30), 20, 600);
        daZuoDay(day(-1, 10), 20, 0);
        chaoJing(day(-1, 1), day(30), 2, 60);
        chaoJingDay(day(-1, 10), 0, 2);

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.gongke_calendar_iv).performClick();
        GongKeCalendarActivity cal = follow(main, GongKeCalendarActivity.class);
        // The yearly total sums daily count minus left over the records: (3 - 0) + (3 - 2) = 4.
        // The period total is the plan's yearly count, 300.
        assertEquals("年度累计：4次", text(cal, R.id.gongke_calendar_songjing_niandu_tv));
        assertEquals("本段功课：300次", text(cal, R.id.gongke_calendar_songjing_benduan_tv));
        assertEquals("已  完  成：4次", text(cal, R.id.gongke_calendar_songjing_finish_tv));
        // The single DaZuo record has nothing left, giving 20 - 0 = 20 minutes.
        assertEquals("年度累计：20分钟", text(cal, R.id.gongke_calendar_dazuo_niandu_tv));
        assertEquals("本段功课：600分钟", text(cal, R.id.gongke_calendar_dazuo_benduan_tv));
        assertEquals("已  完  成：20分钟", text(cal, R.id.gongke_calendar_dazuo_finish_tv));
        // ChaoJing totals use the copied count, which is 2.
        assertEquals("年度累计：2篇", text(cal, R.id.gongke_calendar_chaojing_niandu_tv));
        assertEquals("本段功课：60篇", text(cal, R.id.gongke_calendar_chaojing_benduan_tv));
        assertEquals("已  完  成：2篇", text(cal, R.id.gongke_calendar_chaojing_finish_tv));

        CalendarCard card = cal.findViewById(R.id.calendarCard);
        // The card opens on the current month, and last_month_iv pages back one month.
        assertEquals(title(0), text(card, com.wt.calendar_card.R.id.cardTitle));
        cal.findViewById(R.id.last_month_iv).performClick();
        assertEquals(title(-1), text(card, com.wt.calendar_card.R.id.cardTitle));
        // The 10th has a finished record for all three plans. The 11th has 2 SongJing left and no
        // record for the other two plans.
        assertEquals(DONE, colour(card, 10));
        assertEquals(NOT_DONE, colour(card, 11));

        ((View) cell(card, 11).getParent()).performClick();
        PopupWindow pop = shadowOf(getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View v = pop.getContentView();
        assertEquals(day(-1, 11).replaceFirst("-", "年").replace("-", "月") + "日功课", text(v, R.id.title_info_tv));
        // Unfinished lines give what is left: 2 from the SongJing record, plus the full daily 20
        // minutes and 2 pieces where no record exists.
        assertEquals("诵经" + GAP + "未完成功课2次", text(v, R.id.songjing_info_tv));
        assertEquals("打坐" + GAP + "未完成功课20分钟", text(v, R.id.dazuo_info_tv));
        assertEquals("抄经" + GAP + "未完成功课2篇", text(v, R.id.chaojing_info_tv));
        ((View) cell(card, 10).getParent()).performClick();
        assertEquals("诵经" + GAP + "已完成功课", text(v, R.id.songjing_info_tv));
        assertEquals("打坐" + GAP + "已完成功课", text(v, R.id.dazuo_info_tv));
        assertEquals("抄经" + GAP + "已完成功课", text(v, R.id.chaojing_info_tv));

        // Two steps forward from last month reach next month. There, day 10 is unmarked and a
        // click only shows a toast about viewing earlier days.
        cal.findViewById(R.id.next_month_iv).performClick();
        cal.findViewById(R.id.next_month_iv).performClick();
        assertEquals(title(1), text(card, com.wt.calendar_card.R.id.cardTitle));
        assertEquals(NONE, colour(card, 10));
        ((View) cell(card, 11).getParent()).performClick();
        assertEquals("只能查看当前日期之前的天数", lastToast());
    }

    @Test
    public void dayStatusCountsBothEndsOfEachPlanAndNeverMarksLaterDays() {
        // Three short plans last month on separate ranges, plus one running from today into next
        // month, so each boundary day can be checked on its own.
        songJing("1", day(-1, 5), day(-1, 8), 3, 12);
        songJingDay("1", day(-1, 6), 3, 0);
        daZuo(day(-1, 12), day(-1, 15), 10, 40);
        chaoJing(day(-1, 20), day(-1, 23), 1, 4);
        songJing("2", day(0), day(1, 28), 1, 30);

        GongKeCalendarActivity cal = start(GongKeCalendarActivity.class);
        View card = cal.findViewById(R.id.calendarCard);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today is unfinished because plan 2 begins today and has no record.
        assertEquals(NOT_DONE, colour(card, today));
        cal.findViewById(R.id.last_month_iv).performClick();
        // For each range, the list checks the day before, both ends and the day after, plus the
        // 6th, whose only plan has a finished record.
        int[] days = {4, 5, 6, 8, 9, 11, 12, 15, 16, 19, 20, 23, 24};
        int[] marks = {NONE, NOT_DONE, DONE, NOT_DONE, NONE, NONE, NOT_DONE, NOT_DONE, NONE, NONE, NOT_DONE, NOT_DONE, NONE};
        for (int i = 0; i < days.length; i++) {
            // Comparing hex strings makes a failure message show readable colour values.
            assertEquals("day " + days[i], Integer.toHexString(marks[i]), Integer.toHexString(colour(card, days[i])));
        }
        cal.findViewById(R.id.next_month_iv).performClick();
        cal.findViewById(R.id.next_month_iv).performClick();
        // Plan 2 covers next month's 1st and 28th, yet both are unmarked because they lie after
        // today.
        assertEquals(NONE, colour(card, 1));
        assertEquals(NONE, colour(card, 28));
    }

    @Test
    public void totalsCountPlansThatBeginOrEndToday() {
        // Plan a begins today, b ends today and c ended yesterday, so only a and b cover today.
        songJing("a", day(0), day(10), 5, 100);
        songJing("b", day(-10), day(0), 5, 50);
        songJing("c", day(-10), day(-1), 5, 7);
        songJingDay("a", day(0), 5, 1);
        songJingDay("c", day(-1), 5, 0);
        daZuo(day(0), day(10), 30, 300);
        daZuoDay(day(0), 30, 10);
        daZuoDay(day(-1), 30, 0);
        chaoJing(day(-10), day(0), 2, 40);
        chaoJingDay(day(0), 1, 1);
        chaoJingDay(day(-11), 0, 3);

        GongKeCalendarActivity cal = start(GongKeCalendarActivity.class);
        // Yearly totals sum every record: SongJing (5 - 1) + (5 - 0) = 9, DaZuo (30 - 10) + (30 -
        // 0) = 50, and ChaoJing copied 1 + 3 = 4.
        assertEquals("年度累计：9次", text(cal, R.id.gongke_calendar_songjing_niandu_tv));
        // Period totals add the yearly counts of the plans covering today: 100 + 50 = 150 for
        // SongJing, leaving out c's 7.
        assertEquals("本段功课：150次", text(cal, R.id.gongke_calendar_songjing_benduan_tv));
        // Finished totals leave out c's record, DaZuo's record from before its plan began, and
        // ChaoJing's record from day -11. That leaves 4, 20 and 1.
        assertEquals("已  完  成：4次", text(cal, R.id.gongke_calendar_songjing_finish_tv));
        assertEquals("年度累计：50分钟", text(cal, R.id.gongke_calendar_dazuo_niandu_tv));
        assertEquals("本段功课：300分钟", text(cal, R.id.gongke_calendar_dazuo_benduan_tv));
        assertEquals("已  完  成：20分钟", text(cal, R.id.gongke_calendar_dazuo_finish_tv));
        assertEquals("年度累计：4篇", text(cal, R.id.gongke_calendar_chaojing_niandu_tv));
        assertEquals("本段功课：40篇", text(cal, R.id.gongke_calendar_chaojing_benduan_tv));
        assertEquals("已  完  成：1篇", text(cal, R.id.gongke_calendar_chaojing_finish_tv));
    }

    @Test
    public void aNewPlanCountsBeforeItsFirstRecord() {
        // A plan that starts today with no records still adds its yearly count to the period
        // total.
        songJing("a", day(0), day(10), 5, 50);
        GongKeCalendarActivity cal = start(GongKeCalendarActivity.class);
        assertEquals("本段功课：50次", text(cal, R.id.gongke_calendar_songjing_benduan_tv));
    }
}
