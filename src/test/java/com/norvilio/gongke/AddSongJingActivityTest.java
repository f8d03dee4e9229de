/*
 * Covers adding a SongJing plan, where the user enters a yearly count and the screen derives the
 * daily count. It also holds the dialog and text helpers that the ChaoJing and DaZuo tests import.
 * One test walks from MainActivity through SettingActivity and saves a full plan with an alarm.
 * The other fills the form one field at a time and checks that each save attempt stops at the next
 * unmet check, with that check's own toast.
 */
package com.norvilio.gongke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.SongJingDbController;
import com.norvilio.main.MainActivity;
import com.norvilio.main.SettingActivity;
import com.norvilio.model.SongJingEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AddSongJingActivityTest extends AppTestCase {

    /**
     * Reads a TextView's text by id; the cast fails if the id names another kind of view.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks a date field and sets today plus offset days in its dialog. */
    static void pickDate(Activity a, int field, int offset) {
        a.findViewById(field).performClick();
        // The click is expected to have just opened a DatePickerDialog, so the latest shown dialog
        // is taken as that picker.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar months are zero-based like DatePickerDialog's, so the value passes through
        // unchanged. Adding the offset to a Calendar rolls over month and year ends.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so that the field text, and any label derived from the
        // date, are updated before the caller asserts.
        idle();
    }

    /**
     * Reads every stored SongJing plan and requires exactly one, so each test must save a single
     * plan into a fresh database.
     */
    private static SongJingEntity saved(Activity a) {
        List<SongJingEntity> plans = new ArrayList<>();
        SongJingDbController.getInstance(a).queryAllSongJingList(plans);
        assertEquals(1, plans.size());
        return plans.get(0);
    }

    /**
     * Asserts that a save is refused: the expected text is the latest toast, and the activity has
     * not started finishing.
     */
    private static void saveSays(Activity add, String toast) {
        add.findViewById(R.id.save_tv).performClick();
        assertEquals(toast, lastToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void addedFromSettingWithDailyCountAndAlarm() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.gongke_iv).performClick();
        SettingActivity setting = follow(main, SettingActivity.class);
        setting.findViewById(R.id.add_songjing_tv).performClick();
        AddSongJingActivity add = follow(setting, AddSongJingActivity.class);
        ((EditText) add.findViewById(R.id.input_jing_et)).setText("心经");
        ((EditText) add.findViewById(R.id.year_gongke_et)).setText("362");
        pickDate(add, R.id.select_begin_time_tv, 0);
        pickDate(add, R.id.select_end_time_tv, 10);
        assertEquals(day(10), text(add, R.id.select_end_time_tv));
        // The daily count is the yearly count spread over the 10 days and rounded up: 362 / 10 =
        // 36.2, shown as 37.
        assertEquals("* 每日功课诵经次数：37次", text(add, R.id.every_gongke_cishu_tv));
        add.findViewById(R.id.naoling_cb).performClick();
        add.findViewById(R.id.naoling_time_tv).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The alarm is stored as hour and minute joined by a colon with no zero padding, so 7 and
        // 5 become "7:5".
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        add.findViewById(R.id.save_tv).performClick();
        assertTrue(add.isFinishing());
        SongJingEntity plan = saved(add);
        assertEquals("心经", plan.content);
        assertEquals(day(0), plan.beginTime);
        assertEquals(day(10), plan.endTime);
        assertEquals("37", plan.meiriCiShu);
        assertEquals("362", plan.nianduCiShu);
        assertEquals("7:5", plan.alarmTime);
    }

    @Test
    public void eachCheckStopsTheSaveWithItsToast() {
        AddSongJingActivity add = start(AddSongJingActivity.class);
        // Each step below fills in only what the previous toast asked for, so the toasts fix the
        // order of the checks. The order is: content, begin date, begin not before today, end
        // date, begin before end, yearly count, and then alarm time when the alarm box is checked.
        saveSays(add, "内容为空");
        ((EditText) add.findViewById(R.id.input_jing_et)).setText("大悲咒");
        saveSays(add, "开始时间为空");
        pickDate(add, R.id.select_begin_time_tv, -1);
        saveSays(add, "开始时间需大于今天");
        pickDate(add, R.id.select_begin_time_tv, 0);
        saveSays(add, "结束时间为空");
        pickDate(add, R.id.select_end_time_tv, 0);
        // An end date equal to the begin date is refused by the same check as an earlier end date.
        saveSays(add, "开始时间大于或者等于结束时间");
        pickDate(add, R.id.select_end_time_tv, 3);
        saveSays(add, "年度诵经次数为空");
        ((EditText) add.findViewById(R.id.year_gongke_et)).setText("10");
        // 10 spread over the 3-day span is 3.33, which is rounded up to 4.
        assertEquals("* 每日功课诵经次数：4次", text(add, R.id.every_gongke_cishu_tv));
        add.findViewById(R.id.naoling_cb).performClick();
        saveSays(add, "闹铃时间为空");
        // Unchecking the alarm box drops the alarm-time check, and the plan is then saved with no
        // alarm time.
        add.findViewById(R.id.naoling_cb).performClick();
        add.findViewById(R.id.save_tv).performClick();
        assertTrue(add.isFinishing());
        assertNull(saved(add).alarmTime);
    }
}
