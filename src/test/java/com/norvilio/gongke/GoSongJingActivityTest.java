/*
 * Tests the tap-counting SongJing session opened from a GongKeMainActivity row. Each tap on the
 * session area lowers the remaining count, both on screen and in today's record. The last tap
 * plays the finish sound and closes the overlay, and taps after that change nothing.
 */
package com.norvilio.gongke;

import static com.norvilio.gongke.GongKeMainActivityTest.row;
import static com.norvilio.gongke.GongKeMainActivityTest.shown;
import static com.norvilio.gongke.GongKeMainActivityTest.songJing;
import static com.norvilio.gongke.GongKeMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GoSongJingActivityTest extends AppTestCase {

    /**
     * Reads leftCiShu of the first record stored for today's date. The test seeds a single plan,
     * so that record belongs to this plan.
     */
    private static String storedLeft(GoSongJingActivity a) {
        List<SongJingRecordEntity> today = new ArrayList<SongJingRecordEntity>();
        SongJingRecordDbController.getInstance(a).queryAllSongJingRecordListByCurrentDate(today, Utils.getCurrentDate());
        return today.get(0).leftCiShu;
    }

    @Test
    public void tapsCountDownAreStoredAndTheLastPlaysTheFinishSound() {
        // Plan id 7 runs from yesterday to a week ahead with 2 taps a day, so it is listed today.
        songJing("7", "大悲咒", -1, 7, "2");
        GongKeMainActivity main = start(GongKeMainActivity.class);
        row(main, 0).findViewById(R.id.go_songjing_tv).performClick();
        GoSongJingActivity a = follow(main, GoSongJingActivity.class);
        assertEquals("大悲咒", text(a, R.id.content_tv));
        // The remaining count comes from the row that opened the session, which is 2 on a fresh
        // day.
        assertEquals("今天剩余功课：2次", text(a, R.id.left_cishu_tv));

        a.findViewById(R.id.guandeng_tv).performClick();
        assertEquals("开灯", text(a, R.id.guandeng_tv));
        assertEquals(View.VISIBLE, shown(a, R.id.guandeng_rl));
        a.findViewById(R.id.begin_songjing_rl).performClick();
        assertEquals("今天剩余功课：1次", text(a, R.id.left_cishu_tv));
        assertEquals("1", storedLeft(a));
        // The finish sound player is read by its private field name, and it stays silent until the
        // count reaches 0.
        MediaPlayer sound = ReflectionHelpers.getField(a, "finishMp3Player");
        assertFalse(sound.isPlaying());

        a.findViewById(R.id.begin_songjing_rl).performClick();
        assertEquals("今天剩余功课：0次", text(a, R.id.left_cishu_tv));
        assertEquals("0", storedLeft(a));
        assertTrue(sound.isPlaying());
        assertEquals("关灯", text(a, R.id.guandeng_tv));
        assertEquals(View.GONE, shown(a, R.id.guandeng_rl));

        // A tap at 0 keeps both the label and the stored remainder at 0 rather than going
        // negative.
        a.findViewById(R.id.begin_songjing_rl).performClick();
        assertEquals("今天剩余功课：0次", text(a, R.id.left_cishu_tv));
        assertEquals("0", storedLeft(a));
    }
}
