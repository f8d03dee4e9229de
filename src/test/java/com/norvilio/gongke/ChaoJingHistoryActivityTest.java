/*
 * Checks the history screen for ChaoJing records. A plan and two day records are seeded: one
 * inserted directly for yesterday, and one created by saving text today. They appear as two list
 * rows under a header that shows the plan's yearly target and the sum of pieces copied.
 */
package com.norvilio.gongke;

import static com.norvilio.gongke.GongKeMainActivityTest.chaoJing;
import static com.norvilio.gongke.GongKeMainActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.model.ChaoJingRecordEntity;

import org.junit.Test;

public class ChaoJingHistoryActivityTest extends AppTestCase {

    /**
     * Reads one text field from an adapter row view.
     */
    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachDayWithTheYearlyTargetAndTheCopiedTotal() {
        // The shared helper sets this plan's yearly count to 700, which the header shows.
        chaoJing(-2, 7, "3");
        ChaoJingRecordEntity yesterday = new ChaoJingRecordEntity();
        yesterday.currentTime = day(-1);
        yesterday.currentTimeWithWeek = "昨天";
        yesterday.meiriCiShu = "1";
        yesterday.totalCiShu = "2";
        // Stored content separates pieces with "<>", and the row shows each separator as a blank
        // line.
        yesterday.content = "甲<>乙";
        GoChaoJingActivity copy = start(GoChaoJingActivity.class);
        ChaoJingDbRecordController.getInstance(copy).insertChaoJingRecord(yesterday);
        ((EditText) copy.findViewById(R.id.input_name_et)).setText("丙");
        copy.findViewById(R.id.save_tv).performClick();

        copy.findViewById(R.id.chaojing_history_tv).performClick();
        ChaoJingHistoryActivity a = follow(copy, ChaoJingHistoryActivity.class);
        assertEquals("   年度功课：700篇", text(a, R.id.niandugongke_tv));
        // The copied total sums totalCiShu over both records: 2 from yesterday plus 1 for the text
        // saved today.
        assertEquals("已抄：3篇", text(a, R.id.yichao_tv));
        ListView list = (ListView) a.findViewById(R.id.chaojingjing_history_list_view);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Yesterday's record comes first, and its date cell shows currentTimeWithWeek rather than
        // currentTime.
        assertEquals("昨天", cell(row, R.id.date_tv));
        assertEquals("抄经2篇", cell(row, R.id.chaojing_cishu_tv));
        assertEquals("甲\n\n乙", cell(row, R.id.content_tv));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("抄经1篇", cell(row, R.id.chaojing_cishu_tv));
        assertEquals("丙", cell(row, R.id.content_tv));
    }
}
