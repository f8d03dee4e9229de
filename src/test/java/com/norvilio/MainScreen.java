package com.norvilio;

import android.content.Intent;
import android.widget.TextView;

import com.norvilio.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the test run: the README's way to start the launcher in Robolectric against a
 * running backend stand-in (system property norvilio.server) and print the main screen.
 */
public class MainScreen extends AppTestCase {

    @Test
    public void show() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norvilio");
        MainActivity main = start(MainActivity.class, launch);
        Thread.sleep(1000);
        idle();
        System.out.println("server:  " + System.getProperty("norvilio.server"));
        System.out.println("date:    " + ((TextView) main.findViewById(R.id.current_date_tv)).getText());
        System.out.println("status:  " + ((TextView) main.findViewById(R.id.gongke_status_tv)).getText());
        System.out.println("user id: " + com.norvilio.utils.SharedPrefer.getUserId());
    }
}
