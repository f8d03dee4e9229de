package com.norvilio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;


import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvilio.AppTestCase;
import com.norvilio.BackendServer;
import com.norvilio.NorviLioApplication;
import com.norvilio.R;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MainActivityTest extends AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void launcherShowsTodayAndStatus() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norvilio");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof NorviLioApplication);
        assertTrue(ImageLoader.getInstance().isInited());

        MainActivity main = start(MainActivity.class, launch);
        TextView date = (TextView) main.findViewById(R.id.current_date_tv);
        assertEquals(Utils.getCurrentDateWithWeek(), date.getText().toString());
        assertEquals("未设置", ((TextView) main.findViewById(R.id.gongke_status_tv)).getText().toString());
        System.out.println("main screen: " + date.getText() + " / "
                + ((TextView) main.findViewById(R.id.gongke_status_tv)).getText());
    }

    private static long todayStart() throws Exception {
        return new SimpleDateFormat("yyyy-M-d").parse(Utils.getCurrentDate()).getTime();
    }

    @Test
    public void loggedInStartBacksUpTheDatabase() throws Exception {
        SharedPrefer.saveUserId("1");
        MainActivity main = start(MainActivity.class);
        // The server takes the backup only when its file was uploaded; then the day is saved.
        waitFor("backup", () -> SharedPrefer.getUploadDbDate() > 0);
        assertEquals(todayStart(), SharedPrefer.getUploadDbDate());
        List<String> calls = BackendServer.calls("appRecord/dbBackup");
        JSONObject backup = new JSONObject(calls.get(calls.size() - 1));
        assertEquals("1", backup.getString("userId"));
        assertTrue(backup.getString("uri"), backup.getString("uri").matches("1_db_\\d{12}\\.db"));
        assertEquals(main.getDatabasePath("norvilio.db").length(), backup.getLong("fileSize"));
    }

    @Test
    public void backupOnlyOnceADayAndNotForGuestOrAfterLogin() throws Exception {
        long today = todayStart();
        int tokens = BackendServer.calls("appInit/uploadToken").size();
        int backups = BackendServer.calls("appRecord/dbBackup").size();
        start(MainActivity.class); // a guest
        SharedPrefer.saveUserId("2");
        start(MainActivity.class, new Intent().putExtra("isFromLogin", true));
        SharedPrefer.saveUploadDbDate(today); // backed up today already
        start(MainActivity.class);
        // Backed up yesterday: this start backs up again.
        SharedPrefer.saveUploadDbDate(today - 24 * 3600 * 1000L);
        start(MainActivity.class);
        waitFor("backup", () -> SharedPrefer.getUploadDbDate() == today);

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
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        start(MainActivity.class);
        waitFor("start-up report", () -> BackendServer.calls("appRecord/startup").size() > reports);

        assertEquals("浙江省杭州市西湖区北山街", SharedPrefer.getAddress());
        JSONObject report = new JSONObject(BackendServer.calls("appRecord/startup").get(reports));
        assertEquals("0", report.getString("userId"));
        assertEquals(30.25, report.getDouble("lat"), 1e-9);
        assertEquals(120.15, report.getDouble("lng"), 1e-9);
    }
}
