/*
 * Tests the good-deeds calendar screen. It seeds rows for today and for the 3rd and 9th of last
 * month, opens the calendar from the main screen and checks the five yearly totals. It then checks
 * the day-cell colours and the ten popup lines for tapped days, and month navigation, including
 * that a day in a later month shows a toast instead of a popup. cell and colour are shared with
 * the practice calendar test.
 */
package com.norvilio.jishan;

import static com.norvilio.gongke.GongKeCalendarActivityTest.cell;
import static com.norvilio.gongke.GongKeCalendarActivityTest.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class JiShanCalendarActivityTest extends AppTestCase {
    /**
     * Cell colours as ARGB ints: NONE for a day with no row and DONE for a day with one.
     */
    static final int NONE = 0xFFF2F2F2, DONE = 0xFF9CCC65;

    /** Stores a row as JiShanActivity keys it (yyyy-MM-dd); null leaves a section empty. */
    static void row(Calendar day, String fuzhu, String juanzeng, String yigong, String shihuan, String fangsheng) {
        JiShanEntity e = new JiShanEntity();
        e.jishan_id = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        if (fuzhu != null) { e.fuzhu_wei = fuzhu; e.fuzhu_note = "扶" + fuzhu; }
        // Amounts are fixed at 50, 20 and 10 per row, so each money total is the number of rows
        // with that section times its constant.
        if (juanzeng != null) { e.juanzeng_jian = juanzeng; e.juanzeng_yuan = "50"; e.juanzeng_note = "捐" + juanzeng; }
        if (yigong != null) { e.yigong_time = yigong; e.yigong_note = "义" + yigong; }
        if (shihuan != null) { e.shihuan_jian = shihuan; e.shihuan_yuan = "20"; e.shihuan_note = "拾" + shihuan; }
        if (fangsheng != null) { e.fangsheng_wei = fangsheng; e.fangsheng_yuan = "10"; e.fangsheng_note = "放" + fangsheng; }
        JiShanDbController.getInstance(getApplication()).insertJiShan(e);
    }

    /**
     * Shifts the current date by the given months, then sets the day of month; Calendar.add clamps
     * an overflowing day (the 31st into a 30-day month), and the set that follows overrides it
     * anyway.
     */
    static Calendar day(int months, int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    static String title(int months) {
        Calendar c = day(months, 1);
        // Calendar.MONTH is zero-based, hence the +1, so the title reads year, 年, month 1 to 12,
        // 月.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
    }

    /** Taps the day and gives the ten popup lines joined by "|". */
    static String popup(View card, int day) {
        ((View) cell(card, day).getParent()).performClick();
        // The popup is read from the application shadow's latest PopupWindow, so it must be taken
        // right after the tap.
        PopupWindow pop = shadowOf(getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The lines are the children of the content view's first child, in display order.
        ViewGroup lines = (ViewGroup) ((ViewGroup) pop.getContentView()).getChildAt(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lines.getChildCount(); i++) s.append(((TextView) lines.getChildAt(i)).getText()).append('|');
        // Dismissing keeps each popup check separate from the next tap.
        pop.dismiss();
        return s.toString();
    }

    static String text(JiShanCalendarActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void marksTotalsPopupAndMonths() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today's row has every section filled, and the two rows last month fill only some
        // sections.
        row(Calendar.getInstance(), "2", "1", "4", "3", "6");
        row(day(-1, 3), "5", null, null, null, null);
        row(day(-1, 9), null, "2", "1", null, "1");

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.jishan_calendar_iv).performClick();
        JiShanCalendarActivity cal = follow(main, JiShanCalendarActivity.class);
        // Fuzhu 2 + 5 = 7; below, donation is 1 + 2 = 3 items and 2 × 50 = 100 yuan, volunteering
        // 4 + 1 = 5 hours, return 3 items and 1 × 20 yuan, and release 6 + 1 = 7 with 2 × 10 = 20
        // yuan.
        assertEquals("年度累计：7 位", text(cal, R.id.jishan_calendar_tv_fuzhu));
        assertEquals("年度累计：3 件    100 元", text(cal, R.id.jishan_calendar_tv_juanzeng));
        assertEquals("年度累计：5 小时", text(cal, R.id.jishan_calendar_tv_yigong));
        assertEquals("年度累计：3 件    20 元", text(cal, R.id.jishan_calendar_tv_shihuan));
        assertEquals("年度累计：7 位    20 元", text(cal, R.id.jishan_calendar_tv_fangsheng));

        View card = cal.findViewById(R.id.jishan_calendarCard);
        TextView title = card.findViewById(com.wt.calendar_card.R.id.cardTitle);
        assertEquals(DONE, colour(card, today));
        assertEquals("扶助：2位|备注：扶2|捐赠：1件|备注：捐1|义工：4小时|备注：义4|拾还：3件|备注：拾3|放生：6位|备注：放6|",
                popup(card, today));

        cal.findViewById(R.id.jishan_calendar_iv_last_month).performClick();
        assertEquals(title(-1), title.getText().toString());
        assertEquals(DONE, colour(card, 3));
        assertEquals(NONE, colour(card, 4));
        assertEquals(DONE, colour(card, 9));
        // Empty sections show 0 and "暂无" as their note.
        assertEquals("扶助：5位|备注：扶5|捐赠：0件|备注：暂无|义工：0小时|备注：暂无|拾还：0件|备注：暂无|放生：0位|备注：暂无|",
                popup(card, 3));
        assertEquals("扶助：0位|备注：暂无|捐赠：0件|备注：暂无|义工：0小时|备注：暂无|拾还：0件|备注：暂无|放生：0位|备注：暂无|",
                popup(card, 4));

        // Two taps move from last month to next month.
        cal.findViewById(R.id.jishan_calendar_iv_next_month).performClick();
        cal.findViewById(R.id.jishan_calendar_iv_next_month).performClick();
        assertEquals(title(1), title.getText().toString());
        // The popup showing before the tap is kept, so assertSame can prove that tapping a future
        // day opened no new one.
        PopupWindow shown = shadowOf(getApplication()).getLatestPopupWindow();
        ((View) cell(card, 1).getParent()).performClick();
        assertEquals("只能查看当前日期之前的天数", lastToast());
        assertSame(shown, shadowOf(getApplication()).getLatestPopupWindow());
    }
}
