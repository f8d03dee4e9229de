/*
 * Drives the add flow for a ChaoJing plan opened from SettingActivity, using the date and text
 * helpers of AddSongJingActivityTest. A begin date before today is refused with a toast while the
 * screen stays open. A valid form saves one plan whose yearly count is the daily count times the
 * day span.
 */
package com.norvilio.gongke;

import static com.norvilio.gongke.AddSongJingActivityTest.pickDate;
import static com.norvilio.gongke.AddSongJingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.main.SettingActivity;
import com.norvilio.model.ChaoJingEntity;

import org.junit.Test;

public class AddChaoJingActivityTest extends AppTestCase {

    @Test
    public void addedFromSettingWithPiecesTimesDays() {
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.add_chaojing_tv).performClick();
        AddChaoJingActivity add = follow(setting, AddChaoJingActivity.class);
        // Yesterday is picked first so the save below stops at the begin-date check, even though
        // the end date and the daily count are already valid.
        pickDate(add, R.id.select_begin_time_tv, -1);
        pickDate(add, R.id.select_end_time_tv, 10);
        ((EditText) add.findViewById(R.id.meiri_gongke_et)).setText("3");
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("开始时间需大于今天", lastToast());
        assertFalse(add.isFinishing());
        // Picking today clears the check and recomputes the yearly label: 3 pieces a day over the
        // 10 days from today to the end date gives 30.
        pickDate(add, R.id.select_begin_time_tv, 0);
        assertEquals("* 年度功课抄经篇数：30次", text(add, R.id.year_gongke_cishu_tv));
        add.findViewById(R.id.save_tv).performClick();
        assertTrue(add.isFinishing());
        ChaoJingEntity plan = ChaoJingDbController.getInstance(add).queryChaoJingInfoByContent();
        assertEquals(day(0), plan.beginTime);
        assertEquals(day(10), plan.endTime);
        assertEquals("3", plan.meiriCiShu);
        assertEquals("30", plan.nianduCiShu);
        // This flow never touches the alarm fields, so the stored alarm time stays null.
        assertNull(plan.alarmTime);
    }
}
