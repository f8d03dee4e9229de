package com.norvilio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvilio.main.MainActivity;
import com.norvilio.utils.SharedPrefer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the test run: the README's way to start the launcher in Robolectric against a
 * running backend stand-in (system property norvilio.server) and print the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

    @Test
    public void show() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norvilio");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("server:  " + System.getProperty("norvilio.server"));
        System.out.println("date:    " + ((TextView) main.findViewById(R.id.current_date_tv)).getText());
        System.out.println("status:  " + ((TextView) main.findViewById(R.id.gongke_status_tv)).getText());
        System.out.println("user id: " + SharedPrefer.getUserId());
    }
}
