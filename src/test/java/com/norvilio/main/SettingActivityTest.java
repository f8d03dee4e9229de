/*
 * Checks the settings screen, which lists the chanting plans and shows the single sitting plan and
 * the single copying plan, along with each section's delete flow. Plans, plus records for
 * yesterday and today, are inserted directly through the database controllers. The screen is then
 * started and its rows and labels are compared with the expected formatted text. Each delete goes
 * through a confirmation dialog. Cancelling keeps the plan, while confirming removes the plan
 * together with today's matching records and leaves yesterday's in place.
 */
package com.norvilio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingActivityTest extends AppTestCase {

    /**
     * Application context shared by the database controllers this test uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks the delete view, then the dialog's button. */
    private static void delete(View deleteView, int button) {
        deleteView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除当条记录吗?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void showsThePlansAndDeletesEachWithTodaysRecord() {
        // Each of the two chanting ids gets a record for yesterday and one for today, and the same
        // loop adds one sitting and one copying record per day per id, so every kind ends up with
        // four records.
        for (String id : new String[] {"1", "2"}) {
            SongJingEntity e = new SongJingEntity();
            e.id = id;
            e.content = "经" + id;
            e.beginTime = day(0);
            e.endTime = day(10);
            e.meiriCiShu = "37";
            e.nianduCiShu = "365";
            // The alarm time is stored unpadded, and the check below expects it shown exactly as
            // stored.
            e.alarmTime = "7:5";
            SongJingDbController.getInstance(app).insertSongJing(e);
            for (int d = -1; d <= 0; d++) {
                SongJingRecordEntity r = new SongJingRecordEntity();
                r.id = id;
                r.currentTime = day(d);
                SongJingRecordDbController.getInstance(app).insertSongJingRecord(r);
                DaZuoRecordEntity dr = new DaZuoRecordEntity();
                dr.currentTime = day(d);
                DaZuoDbRecordController.getInstance(app).insertDaZuo(dr);
                ChaoJingRecordEntity cr = new ChaoJingRecordEntity();
                cr.currentTime = day(d);
                ChaoJingDbRecordController.getInstance(app).insertChaoJingRecord(cr);
            }
        }
        // This plan has no alarm time, which the page shows as none.
        DaZuoEntity dz = new DaZuoEntity();
        dz.beginTime = day(0);
        dz.endTime = day(10);
        dz.meiriCiShu = "30";
        dz.nianduCiShu = "300";
        DaZuoDbController.getInstance(app).insertDaZuo(dz);
        ChaoJingEntity cj = new ChaoJingEntity();
        // The copying plan begins tomorrow and is still shown with its own dates.
        cj.beginTime = day(1);
        cj.endTime = day(11);
        cj.meiriCiShu = "3";
        cj.nianduCiShu = "30";
        cj.alarmTime = "21:30";
        ChaoJingDbController.getInstance(app).insertChaoJing(cj);

        SettingActivity setting = start(SettingActivity.class);
        ListView list = (ListView) setting.findViewById(R.id.songjing_list_view);
        assertEquals(2, list.getAdapter().getCount());
        View page = setting.getWindow().getDecorView();
        // Builds the row for position 1 straight from the adapter; its position label is 1-based,
        // so it reads "2". The same row object is used for both delete clicks below.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2", text(row, R.id.songjing_position_tv));
        assertEquals("经2", text(row, R.id.songjing_content_tv));
        assertEquals("每日功课：37次", text(row, R.id.meirigongke_tv));
        assertEquals("年度功课：365次", text(row, R.id.niandutime_tv));
        assertEquals("开始时间：" + day(0), text(row, R.id.begintime_tv));
        assertEquals("结束时间：" + day(10), text(row, R.id.endtime_tv));
        assertEquals("闹铃提醒：7:5", text(row, R.id.alarmtime_tv));
        assertEquals("每日功课：30分钟", text(page, R.id.dazuo_meiri_tv));
        assertEquals("年度功课：300分钟", text(page, R.id.dazuo_year_tv));
        assertEquals("闹铃提醒：无", text(page, R.id.dazuo_alarm_time_tv));
        assertEquals("每日功课：3篇", text(page, R.id.chaojing_meiri_tv));
        assertEquals("年度功课：30篇", text(page, R.id.chaojing_year_tv));
        assertEquals("开始时间：" + day(1), text(page, R.id.chaojing_begin_time_tv));
        assertEquals("结束时间：" + day(11), text(page, R.id.chaojing_end_time_tv));
        assertEquals("闹铃提醒：21:30", text(page, R.id.chaojing_alarm_time_tv));

        // Cancelling leaves both plans in the list.
        delete(row.findViewById(R.id.delete_songjing_tv), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        delete(row.findViewById(R.id.delete_songjing_tv), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("经1", text(list.getAdapter().getView(0, null, list), R.id.songjing_content_tv));
        // Only plan 1's record for today is left, and the total drops from 4 to 3, so plan 2's
        // record from yesterday is kept.
        List<SongJingRecordEntity> today = new ArrayList<>();
        SongJingRecordDbController.getInstance(app).queryAllSongJingRecordListByCurrentDate(today, day(0));
        assertEquals(1, today.size());
        assertEquals("1", today.get(0).id);
        List<SongJingRecordEntity> all = new ArrayList<>();
        SongJingRecordDbController.getInstance(app).queryAllSongJingRecordList(all);
        assertEquals(3, all.size());

        delete(setting.findViewById(R.id.dazuo_delete_tv), DialogInterface.BUTTON_POSITIVE);
        assertNull(DaZuoDbController.getInstance(app).queryDaZuoInfoByContent());
        // No sitting record for today can be found, yesterday's still can, and the section
        // switches to its empty layout.
        assertNull(DaZuoDbRecordController.getInstance(app).queryDaZuoInfoByCurrentDate(Utils.getCurrentDate()));
        assertNotNull(DaZuoDbRecordController.getInstance(app).queryDaZuoInfoByCurrentDate(day(-1)));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.dazuo_content_nothing_rl).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.dazuo_content_rl).getVisibility());

        // The copying delete follows the same rule: today's record goes, yesterday's stays, and
        // the empty layout is shown.
        delete(setting.findViewById(R.id.chaojing_delete_tv), DialogInterface.BUTTON_POSITIVE);
        assertNull(ChaoJingDbController.getInstance(app).queryChaoJingInfoByContent());
        assertNull(ChaoJingDbRecordController.getInstance(app).queryChaoJingInfoByCurrentDate(Utils.getCurrentDate()));
        assertNotNull(ChaoJingDbRecordController.getInstance(app).queryChaoJingInfoByCurrentDate(day(-1)));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.chaojing_content_nothing_rl).getVisibility());
    }
}
