/*
 * Covers the main screen: its launcher entry, the daily status line, navigation and touch targets,
 * exiting with two back presses, the daily database backup, and the start-up location report. The
 * status line is built from three plan kinds and their records for today. Plans and records are
 * written straight into the local databases, and status() starts a fresh MainActivity so every
 * check reads the data as it is now. Backend work is judged through BackendServer's recorded
 * request bodies and through values the app saves in SharedPrefer, such as the upload date and the
 * address. For the location test a Robolectric shadow takes the place of Geocoder.
 */
package com.norvilio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.NorviLioApplication;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.gongke.GongKeCalendarActivity;
import com.norvilio.gongke.GongKeMainActivity;
import com.norvilio.jishan.JiShanActivity;
import com.norvilio.jishan.JiShanCalendarActivity;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.Utils;
import com.norvilio.weizhu.WeiZhuQuanActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MainActivityTest extends ServerTestCase {

    /**
     * A new activity on each call, so the status is recomputed from what is stored now instead of
     * being read from an earlier start.
     */
    private static String status() {
        MainActivity main = start(MainActivity.class);
        return ((TextView) main.findViewById(R.id.gongke_status_tv)).getText().toString();
    }

    /** Saves the only plan of a kind (0 chanting, 1 sitting, 2 copying), or with done its record of today. */
    private static void plan(int kind, int from, int to, boolean done) {
        Context c = RuntimeEnvironment.getApplication();
        // Kind 0 uses plan id 1; a record dated today with leftCiShu 0 and the plan's meiriCiShu
        // of 2 is what marks today's chanting as done.
        if (kind == 0 && done) {
            SongJingRecordEntity r = new SongJingRecordEntity();
            r.id = "1";
            r.currentTime = Utils.getCurrentDate();
            r.meiriCiShu = "2";
            r.leftCiShu = "0";
            SongJingRecordDbController.getInstance(c).insertSongJingRecord(r);
        } else if (kind == 0) {
            SongJingEntity e = new SongJingEntity();
            e.id = "1";
            e.content = "心经";
            e.beginTime = day(from);
            e.endTime = day(to);
            e.meiriCiShu = "2";
            SongJingDbController.getInstance(c).insertSongJing(e);
        } else if (kind == 1 && done) {
            DaZuoRecordEntity r = new DaZuoRecordEntity();
            r.currentTime = Utils.getCurrentDate();
            r.meiriCiShu = "30";
            r.leftCiShu = "0";
            DaZuoDbRecordController.getInstance(c).insertDaZuo(r);
        } else if (kind == 1) {
            DaZuoEntity e = new DaZuoEntity();
            e.beginTime = day(from);
            e.endTime = day(to);
            e.meiriCiShu = "30";
            // The existing sitting plan is deleted before inserting, matching the single-plan rule
            // in the doc comment.
            DaZuoDbController.getInstance(c).deleteDaZuo();
            DaZuoDbController.getInstance(c).insertDaZuo(e);
        } else if (done) {
            ChaoJingRecordEntity r = new ChaoJingRecordEntity();
            r.currentTime = Utils.getCurrentDate();
            // The copying record for today carries a totalCiShu of 1 against the plan's daily
            // meiriCiShu of 1.
            r.meiriCiShu = "0";
            r.totalCiShu = "1";
            ChaoJingDbRecordController.getInstance(c).insertChaoJingRecord(r);
        } else {
            ChaoJingEntity e = new ChaoJingEntity();
            e.beginTime = day(from);
            e.endTime = day(to);
            e.meiriCiShu = "1";
            ChaoJingDbController.getInstance(c).deleteChaoJing();
            ChaoJingDbController.getInstance(c).insertChaoJing(e);
        }
    }

    @Test
    public void launcherShowsTodayAndStatus() {
        // The launcher intent must resolve to MainActivity, and the application must already have
        // set up the image loader before any screen starts.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvilio");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof NorviLioApplication);
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity main = start(MainActivity.class, launch);
        TextView date = (TextView) main.findViewById(R.id.current_date_tv);
        // With nothing stored, the date line shows today with its weekday and the status shows not
        // set.
        assertEquals(Utils.getCurrentDateWithWeek(), date.getText().toString());
        assertEquals("未设置", ((TextView) main.findViewById(R.id.gongke_status_tv)).getText().toString());
        System.out.println("main screen: " + date.getText() + " / "
                + ((TextView) main.findViewById(R.id.gongke_status_tv)).getText());
    }

    @Test
    public void eachKindOfPlanCountsFromItsBeginDayUntilItsEndDay() {
        // Traced for each kind: yesterday to today gives not set, tomorrow to five days ahead
        // gives not set, today to tomorrow gives not finished, and adding today's record gives
        // done. So the begin day counts and the end day does not.
        for (int kind = 0; kind < 3; kind++) {
            plan(kind, -1, 0, false);
            assertEquals("kind " + kind, "未设置", status());
            plan(kind, 1, 5, false);
            assertEquals("kind " + kind, "未设置", status());
            plan(kind, 0, 1, false);
            assertEquals("kind " + kind, "未完成", status());
            plan(kind, 0, 0, true);
            assertEquals("kind " + kind, "已完成", status());
            // An ended plan, from two days ago to yesterday, is saved so that the next kind's
            // checks start from not set.
            plan(kind, -2, -1, false);
        }
        // A sitting plan ending today owes nothing beside a running copying plan done today.
        plan(1, -1, 0, false);
        DaZuoDbRecordController.getInstance(RuntimeEnvironment.getApplication()).deleteDaZuoRecordByTime(Utils.getCurrentDate());
        plan(2, 0, 1, false);
        assertEquals("已完成", status());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        // gongke_iv appears twice on purpose. With no plan covering today it opens
        // SettingActivity; after a copying plan from today to tomorrow is saved, it opens
        // GongKeMainActivity.
        int[] buttons = {R.id.main_head_civ, R.id.setting_iv, R.id.gongke_calendar_iv,
                R.id.jishan_calendar_iv, R.id.gongke_iv, R.id.jishan_iv, R.id.weizhu_iv, R.id.gongke_iv};
        Class<?>[] screens = {AboutActivity.class, SettingActivity.class, GongKeCalendarActivity.class,
                JiShanCalendarActivity.class, SettingActivity.class, JiShanActivity.class,
                WeiZhuQuanActivity.class, GongKeMainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            if (i == 7) {
                plan(2, 0, 1, false);
            }
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aTapOnAnIconsWordReachesTheIcon() {
        MainActivity main = start(MainActivity.class);
        View root = main.getWindow().getDecorView();
        View setting = main.findViewById(R.id.setting_iv);
        ViewGroup bar = (ViewGroup) setting.getParent();
        // The label is the sibling right after the icon in the same parent, and it is laid out as
        // wide as the icon.
        TextView word = (TextView) bar.getChildAt(bar.indexOfChild(setting) + 1);
        assertEquals("设置", word.getText().toString());
        assertEquals(laidOutWidth(root, setting), word.getWidth());

        int[] at = new int[2];
        setting.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Touches go through the decor view at a point 5 px inside the icon's top-left corner,
            // so normal hit-testing decides which view receives them, unlike performClick.
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        idle();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = start(MainActivity.class);
        // The first back press only shows the toast; the second one finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static long todayStart() throws Exception {
        // Parses today's date string, whose month and day are not zero-padded, to midnight in the
        // default time zone, the value the saved upload date is compared with.
        return new SimpleDateFormat("yyyy-M-d").parse(Utils.getCurrentDate()).getTime();
    }

    @Test
    public void loggedInStartBacksUpTheDatabase() throws Exception {
        SharedPrefer.saveUserId("1");
        MainActivity main = start(MainActivity.class);
        // The server takes the backup only when its file was uploaded; then the day is saved.
        waitFor("backup", () -> SharedPrefer.getUploadDbDate() > 0);
        // The saved upload date is today's midnight in milliseconds, not the moment the backup
        // ran.
        assertEquals(todayStart(), SharedPrefer.getUploadDbDate());
        List<String> calls = BackendServer.calls("appRecord/dbBackup");
        JSONObject backup = new JSONObject(calls.get(calls.size() - 1));
        assertEquals("1", backup.getString("userId"));
        // The uri is "1_db_" for user 1, then twelve digits, then ".db", and fileSize must equal
        // the length of the local norvilio.db file.
        assertTrue(backup.getString("uri"), backup.getString("uri").matches("1_db_\\d{12}\\.db"));
        assertEquals(main.getDatabasePath("norvilio.db").length(), backup.getLong("fileSize"));
    }

    @Test
    public void backupOnlyOnceADayAndNotForGuestOrAfterLogin() throws Exception {
        long today = todayStart();
        int tokens = BackendServer.calls("appInit/uploadToken").size();
        int backups = BackendServer.calls("appRecord/dbBackup").size();
        // Of these four starts only the last backs up: the first is a guest, the second is marked
        // isFromLogin, and the third already has today saved as its upload date.
        start(MainActivity.class); // a guest
        SharedPrefer.saveUserId("2");
        start(MainActivity.class, new Intent().putExtra("isFromLogin", true));
        SharedPrefer.saveUploadDbDate(today); // backed up today already
        start(MainActivity.class);
        // Backed up yesterday: this start backs up again.
        SharedPrefer.saveUploadDbDate(today - 24 * 3600 * 1000L);
        start(MainActivity.class);
        waitFor("backup", () -> SharedPrefer.getUploadDbDate() == today);

        // Exactly one token request and one backup call were added, both from the last start.
        assertEquals(tokens + 1, BackendServer.calls("appInit/uploadToken").size());
        assertEquals(backups + 1, BackendServer.calls("appRecord/dbBackup").size());
    }

    /** Robolectric's Geocoder gives its address per instance; the location stand-in makes its own. */
    @Implements(Geocoder.class)
    public static class ShadowWestLakeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "浙江省杭州市西湖区北山街");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowWestLakeGeocoder.class)
    public void startReportsTheLastKnownLocation() throws Exception {
        int reports = BackendServer.calls("appRecord/startup").size();
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.15);
        // The GPS provider must be enabled and must have a last known location for the start-up
        // report to carry coordinates.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        start(MainActivity.class);
        waitFor("start-up report", () -> BackendServer.calls("appRecord/startup").size() > reports);

        // The geocoded address is saved, and the report carries userId "0" because this test saves
        // no user id.
        assertEquals("浙江省杭州市西湖区北山街", SharedPrefer.getAddress());
        // Index reports is the first report recorded after the baseline, so it belongs to this
        // start.
        JSONObject report = new JSONObject(BackendServer.calls("appRecord/startup").get(reports));
        assertEquals("0", report.getString("userId"));
        assertEquals(30.25, report.getDouble("lat"), 1e-9);
        assertEquals(120.15, report.getDouble("lng"), 1e-9);
    }
}
