package com.norvilio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvilio.AppTestCase;
import com.norvilio.NorviLioApplication;
import com.norvilio.R;
import com.norvilio.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {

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
}
