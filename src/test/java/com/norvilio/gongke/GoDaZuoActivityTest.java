/*
 * Tests the timed DaZuo session opened from GongKeMainActivity. The remaining minutes come from
 * the plan's daily count, and a running timer lowers the stored remainder once per minute of
 * main-looper time. Pausing stops that countdown. Reaching zero plays the finish sound and removes
 * the overlay opened by the guandeng button.
 */
package com.norvilio.gongke;

import static com.norvilio.gongke.GongKeMainActivityTest.daZuo;
import static com.norvilio.gongke.GongKeMainActivityTest.shown;
import static com.norvilio.gongke.GongKeMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GoDaZuoActivityTest extends AppTestCase {

    /**
     * Reads leftCiShu from today's DaZuo record, which the running timer updates.
     */
    private static String storedLeft(GoDaZuoActivity a) {
        return DaZuoDbRecordController.getInstance(a).queryDaZuoInfoByCurrentDate(Utils.getCurrentDate()).leftCiShu;
    }

    /**
     * Advances Robolectric's paused main looper by n minutes, running each delayed task that falls
     * due within that time.
     */
    private static void minutes(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
    }

    @Test
    public void countsDownMinutesPausesResumesAndFinishes() {
        daZuo(-1, 7, "3");
        GongKeMainActivity main = start(GongKeMainActivity.class);
        main.findViewById(R.id.go_dazuo_tv).performClick();
        GoDaZuoActivity a = follow(main, GoDaZuoActivity.class);
        assertEquals("3分钟", text(a, R.id.left_time_tv));
        a.findViewById(R.id.guandeng_tv).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.guandeng_rl));

        a.findViewById(R.id.begin_dazuo_tv).performClick();
        assertEquals("暂停打坐", text(a, R.id.begin_dazuo_tv));
        minutes(1);
        // After one minute the stored remainder is 2 while the label still reads 3, so the label
        // and the record are checked separately.
        assertEquals("3分钟", text(a, R.id.left_time_tv));
        assertEquals("2", storedLeft(a));

        a.findViewById(R.id.begin_dazuo_tv).performClick();
        assertEquals("开始打坐", text(a, R.id.begin_dazuo_tv));
        // While paused, five minutes of looper time leave the stored remainder unchanged and play
        // no sound.
        minutes(5);
        assertEquals("2", storedLeft(a));
        MediaPlayer sound = ReflectionHelpers.getField(a, "finishMp3Player");
        assertFalse(sound.isPlaying());

        // Resuming continues from the stored 2, and two more minutes reach 0.
        a.findViewById(R.id.begin_dazuo_tv).performClick();
        minutes(1);
        assertEquals("1", storedLeft(a));
        minutes(1);
        assertEquals("0分钟", text(a, R.id.left_time_tv));
        assertEquals("0", storedLeft(a));
        assertTrue(sound.isPlaying());
        // Finishing restores the guandeng button text and hides the overlay.
        assertEquals("关灯", text(a, R.id.guandeng_tv));
        assertEquals(View.GONE, shown(a, R.id.guandeng_rl));
    }
}
