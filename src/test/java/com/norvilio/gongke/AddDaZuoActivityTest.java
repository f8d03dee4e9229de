/*
 * Drives the add flow for a DaZuo plan opened from SettingActivity. A begin date before today is
 * refused with a toast and the screen stays open. A valid form saves a plan whose yearly minutes
 * are the daily minutes times the days between begin and end.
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
import com.norvilio.database.DaZuoDbController;
import com.norvilio.main.SettingActivity;
import com.norvilio.model.DaZuoEntity;

import org.junit.Test;

public class AddDaZuoActivityTest extends AppTestCase {

    @Test
    public void addedFromSettingWithMinutesTimesDays() {
        SettingActivity setting = start(SettingActivity.class);
        setting.findViewById(R.id.add_dazuo_tv).performClick();
        AddDaZuoActivity add = follow(setting, AddDaZuoActivity.class);
        // The begin date is first set to yesterday so that saving hits the begin-date check before
        // anything else is wrong.
        pickDate(add, R.id.select_begin_time_tv, -1);
        pickDate(add, R.id.select_end_time_tv, 10);
        ((EditText) add.findViewById(R.id.meiri_gongke_et)).setText("30");
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("开始时间需大于今天", lastToast());
        assertFalse(add.isFinishing());
        pickDate(add, R.id.select_begin_time_tv, 0);
        // 30 minutes a day times the 10 days between today and the end date gives 300. The label
        // is read only after the begin date is valid again.
        assertEquals("* 年度功课打坐时长：300分钟", text(add, R.id.year_gongke_cishu_tv));
        add.findViewById(R.id.save_tv).performClick();
        assertTrue(add.isFinishing());
        DaZuoEntity plan = DaZuoDbController.getInstance(add).queryDaZuoInfoByContent();
        assertEquals(day(0), plan.beginTime);
        assertEquals(day(10), plan.endTime);
        assertEquals("30", plan.meiriCiShu);
        assertEquals("300", plan.nianduCiShu);
        // No alarm was chosen, so the saved plan has a null alarm time.
        assertNull(plan.alarmTime);
    }
}
