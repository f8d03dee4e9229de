/*
 * Tests the daily good-deeds entry screen, whose five sections each have a save button, one or two
 * number fields and a note field. SECTIONS drives every helper: save fills and submits a section,
 * assertLocked checks that its fields are disabled and hold what was saved, and todaysRow reads
 * the database row keyed by today's date. The first test saves sections across two launches and
 * checks that they merge into one row and reload locked. The second checks that a blank number is
 * always refused with a toast and that no row is written.
 */
package com.norvilio.jishan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.widget.EditText;

import com.norvilio.AppTestCase;
import com.norvilio.R;
import com.norvilio.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class JiShanActivityTest extends AppTestCase {
    /** Each section: its save button, then its number fields and its note field. */
    static final int[][] SECTIONS = {
            {R.id.jishan_fuzhu_button, R.id.jishan_fuzhu_et_number, R.id.jishan_fuzhu_et_content},
            {R.id.jishan_juanzeng_button, R.id.jishan_juanzeng_et_number_1, R.id.jishan_juanzeng_et_number_2,
                    R.id.jishan_juanzeng_et_content},
            {R.id.jishan_yigong_button, R.id.jishan_yigong_et_number, R.id.jishan_yigong_et_content},
            {R.id.jishan_shihuan_button, R.id.jishan_shihuan_et_number_1, R.id.jishan_shihuan_et_number_2,
                    R.id.jishan_shihuan_et_content},
            {R.id.jishan_fangsheng_button, R.id.jishan_fangsheng_et_number_1, R.id.jishan_fangsheng_et_number_2,
                    R.id.jishan_fangsheng_et_content}};

    static EditText field(JiShanActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Fills section s with numbers s+1, s+2 and note "备s", then saves it. */
    static void save(JiShanActivity a, int s) {
        // Example for s = 1 (donation): ids has four entries, so the two number fields get "2" and
        // "3" and the note gets "备1".
        int[] ids = SECTIONS[s];
        for (int i = 1; i < ids.length - 1; i++) field(a, ids[i]).setText("" + (s + i));
        field(a, ids[ids.length - 1]).setText("备" + s);
        a.findViewById(ids[0]).performClick();
    }

    static void assertLocked(JiShanActivity a, int s) {
        int[] ids = SECTIONS[s];
        // The loop also covers the note field at the last index, which must read "备s", while each
        // number field must read s + i.
        for (int i = 1; i < ids.length; i++) {
            EditText f = field(a, ids[i]);
            assertFalse(f.isEnabled());
            assertEquals(i < ids.length - 1 ? "" + (s + i) : "备" + s, f.getText().toString());
        }
    }

    /**
     * Returns null when no row exists for today, which the refusal test relies on.
     */
    static JiShanEntity todaysRow() {
        return JiShanDbController.getInstance(getApplication())
                .queryJiShanInfoByDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    @Test
    public void sectionsSaveIntoTodaysRowAndStayLocked() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.jishan_iv).performClick();
        JiShanActivity first = follow(main, JiShanActivity.class);
        save(first, 0);
        assertLocked(first, 0);
        save(first, 1);
        assertLocked(first, 1);
        // Saving a section locks only that section, so the volunteer section stays editable.
        assertTrue(field(first, R.id.jishan_yigong_et_number).isEnabled());

        // A fresh launch must rebuild the locked state from the stored row, not from the earlier
        // screen.
        JiShanActivity again = start(JiShanActivity.class);
        assertLocked(again, 0);
        assertLocked(again, 1);
        assertTrue(field(again, R.id.jishan_shihuan_et_number_1).isEnabled());
        save(again, 2);
        save(again, 3);
        save(again, 4);

        // Sections saved in two separate launches land in one row; for example the return section
        // (s = 3) holds "4", "5" and "备3".
        JiShanEntity row = todaysRow();
        assertEquals("1", row.fuzhu_wei);
        assertEquals("备0", row.fuzhu_note);
        assertEquals("2", row.juanzeng_jian);
        assertEquals("3", row.juanzeng_yuan);
        assertEquals("备1", row.juanzeng_note);
        assertEquals("3", row.yigong_time);
        assertEquals("备2", row.yigong_note);
        assertEquals("4", row.shihuan_jian);
        assertEquals("5", row.shihuan_yuan);
        assertEquals("备3", row.shihuan_note);
        assertEquals("5", row.fangsheng_wei);
        assertEquals("6", row.fangsheng_yuan);
        assertEquals("备4", row.fangsheng_note);
        // After all five saves a new launch shows every section locked.
        JiShanActivity third = start(JiShanActivity.class);
        for (int s = 0; s < SECTIONS.length; s++) assertLocked(third, s);
    }

    @Test
    public void everyMissingNumberIsRefused() {
        JiShanActivity a = start(JiShanActivity.class);
        for (int[] ids : SECTIONS) {
            // All blank, then each number in turn left blank while the others are filled.
            for (int blank = 0; blank < ids.length - 1; blank++) {
                // With blank == 0 every number is whitespace only, and otherwise only field blank
                // is; for example, donation runs three rounds (both blank, first blank, second
                // blank), while the one-number sections run only the all-blank round.
                for (int i = 1; i < ids.length - 1; i++) field(a, ids[i]).setText(blank == 0 || i == blank ? "  " : "7");
                int toasts = ShadowToast.shownToastCount();
                a.findViewById(ids[0]).performClick();
                // Exactly one toast per refused click shows the check ran once and did not fall
                // through to a save.
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals("内容不能为空", lastToast());
                // A refused section must stay editable.
                assertTrue(field(a, ids[1]).isEnabled());
            }
        }
        // No refused save may create today's row.
        assertNull(todaysRow());
    }
}
