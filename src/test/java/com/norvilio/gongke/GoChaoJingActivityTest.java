/*
 * Exercises the screen where each saved piece of text counts toward the day's ChaoJing target. It
 * checks the remaining count on screen, the finish sound once nothing is left, and the single
 * record kept for today. That record's content, copied total and remaining count change with each
 * save. It also checks that blank text, and saves after the day is done, are refused without
 * touching the record.
 */
package com.norvilio.gongke;

import static com.norvilio.gongke.GongKeMainActivityTest.chaoJing;
import static com.norvilio.gongke.GongKeMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.EditText;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.utils.Utils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GoChaoJingActivityTest extends AppTestCase {

    /**
     * Types the text and presses save in one step.
     */
    private static void save(GoChaoJingActivity a, String content) {
        ((EditText) a.findViewById(R.id.input_name_et)).setText(content);
        a.findViewById(R.id.save_tv).performClick();
    }

    private static ChaoJingRecordEntity today(GoChaoJingActivity a) {
        // Looks up today's record by the current date string from Utils.
        return ChaoJingDbRecordController.getInstance(a).queryChaoJingInfoByCurrentDate(Utils.getCurrentDate());
    }

    @Test
    public void eachSavedTextUsesOnePieceAndIsStoredForToday() {
        chaoJing(-1, 7, "2");
        GongKeMainActivity main = start(GongKeMainActivity.class);
        main.findViewById(R.id.go_chaojing_tv).performClick();
        GoChaoJingActivity a = follow(main, GoChaoJingActivity.class);
        assertEquals("今天功课剩余:2篇", text(a, R.id.left_time_tv));

        save(a, "第一篇");
        assertEquals("今天功课剩余:1篇", text(a, R.id.left_time_tv));
        assertEquals("", text(a, R.id.input_name_et));
        // The finish sound player is read from a private field by name, so renaming that field
        // breaks this test.
        MediaPlayer sound = ReflectionHelpers.getField(a, "finishMp3Player");
        assertFalse(sound.isPlaying());
        // Surrounding spaces are trimmed before storing, as the content assertion below shows.
        save(a, " 第二篇 ");
        assertEquals("今天功课剩余:0篇", text(a, R.id.left_time_tv));
        assertTrue(sound.isPlaying());
        ChaoJingRecordEntity r = today(a);
        // Pieces are joined with "<>". totalCiShu counts the saved pieces and meiriCiShu holds
        // what is left: 2 - 2 = 0.
        assertEquals("第一篇<>第二篇", r.content);
        assertEquals("2", r.totalCiShu);
        assertEquals("0", r.meiriCiShu);
        assertEquals(Utils.getCurrentDateWithWeek(), r.currentTimeWithWeek);
    }

    @Test
    public void emptyTextAndAFinishedDayAreRefused() {
        chaoJing(-1, 7, "1");
        GoChaoJingActivity a = start(GoChaoJingActivity.class);
        // Whitespace-only text is refused with a toast and leaves the remaining count at 1.
        save(a, "  ");
        assertEquals("请输入经文内容", lastToast());
        assertEquals("今天功课剩余:1篇", text(a, R.id.left_time_tv));
        save(a, "第一篇");

        // Reopened the same day, the record's meiriCiShu is what is left.
        a = start(GoChaoJingActivity.class);
        assertEquals("今天功课剩余:0篇", text(a, R.id.left_time_tv));
        save(a, "第二篇");
        // With nothing left, the save is refused, and today's record keeps one piece and a total
        // of 1.
        assertEquals("今日抄经任务已经完成", lastToast());
        assertEquals("第一篇", today(a).content);
        assertEquals("1", today(a).totalCiShu);
    }
}
