/*
 * Stores a plan as a begin date, an end date and three more text fields in one SQLite table, and
 * reads it back, optionally only while a given day falls inside the plan's date range. One shared
 * instance from getInstance creates the table on first use and sends every read and write through
 * a DatabaseHelper. Each public method is synchronized on that instance, so calls do not
 * interleave. The table has no key and can hold several rows, but both queries read only the first
 * row the cursor returns, and deleteChaoJing empties the whole table.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.ChaoJingEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChaoJingDbController {
    private static final String TAG = "ChaoJingDbController";
    public static final String TABLE_NAME_CHAOJING = "chaojing_list";

    public static final String COLUMN_CHAOJING_BEGIN_TIME = "begin_time";
    public static final String COLUMN_CHAOJING_END_TIME = "end_time";
    public static final String COLUMN_CHAOJING_NIANDU_CISHU = "niandu_cishu";
    public static final String COLUMN_CHAOJING_MEIRI_CISHU = "meiri_cishu";
    public static final String COLUMN_CHAOJING_ALARM_TIME = "alarm_time";

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private static ChaoJingDbController mInstance = null;

    /**
     * Every column is TEXT, so dates come back as strings and callers do any numeric conversion.
     * No column is a key or unique.
     */
    private static final String CREATE_TABLE_CHAOJING_LIST = "create table if not exists " +
            TABLE_NAME_CHAOJING + "(" +
            COLUMN_CHAOJING_BEGIN_TIME + " TEXT" + ","
            + COLUMN_CHAOJING_END_TIME + " TEXT" + ","
            + COLUMN_CHAOJING_NIANDU_CISHU + " TEXT" + ","
            + COLUMN_CHAOJING_MEIRI_CISHU + " TEXT" + ","
            + COLUMN_CHAOJING_ALARM_TIME + " TEXT" + ")" + ";";

    /**
     * Runs the create statement whenever an instance is built. Because of "if not exists", an
     * existing table and its rows are left as they are.
     */
    protected ChaoJingDbController(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_CHAOJING_LIST);
    }

    /**
     * Synchronized so two threads cannot each build an instance. The first caller's context is
     * kept, and context arguments on later calls are ignored.
     */
    public static synchronized ChaoJingDbController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChaoJingDbController(context);
        }
        return mInstance;
    }

    public synchronized void insertChaoJing(ChaoJingEntity entity) {
        Log.d(TAG, "kbg, insertSongJingByType");
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHAOJING_BEGIN_TIME, entity.beginTime);
        values.put(COLUMN_CHAOJING_END_TIME, entity.endTime);
        values.put(COLUMN_CHAOJING_NIANDU_CISHU, entity.nianduCiShu);
        values.put(COLUMN_CHAOJING_MEIRI_CISHU, entity.meiriCiShu);
        values.put(COLUMN_CHAOJING_ALARM_TIME, entity.alarmTime);
        // The table declares no key or unique column, so the replace policy has nothing to
        // conflict with and each call adds another row instead of overwriting an earlier one.
        mDbHelper.insertWithOnConflict(TABLE_NAME_CHAOJING, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteChaoJing() {
        Log.d(TAG, "kbg, deleteDaZuo");
        mDbHelper.delete(TABLE_NAME_CHAOJING, null, null);
    }

    /**
     * Returns null when the table is empty; otherwise it returns the first row only. The cursor is
     * closed on both paths.
     */
    public synchronized ChaoJingEntity queryChaoJingInfoByContent() {
        Log.d(TAG, "kbg, queryChaoJingInfoByContent");
        Cursor cursor = mDbHelper.query(TABLE_NAME_CHAOJING, null, null, null, null, null, null);
        ChaoJingEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new ChaoJingEntity();
            entity.beginTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_BEGIN_TIME));
            entity.endTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_END_TIME));
            entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_NIANDU_CISHU));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_MEIRI_CISHU));
            entity.alarmTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_ALARM_TIME));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    public synchronized ChaoJingEntity queryChaoJingInfoByContentByTime(String currentTime) {
        Log.d(TAG, "kbg, queryChaoJingInfoByContentByTime");
        Cursor cursor = mDbHelper.query(TABLE_NAME_CHAOJING, null, null, null, null, null, null);
        ChaoJingEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new ChaoJingEntity();
            entity.beginTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_BEGIN_TIME));
            entity.endTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_END_TIME));
            entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_NIANDU_CISHU));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_MEIRI_CISHU));
            entity.alarmTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_ALARM_TIME));
            cursor.close();
            // compareTimeWithCurrentTime is true when its first date is strictly later than the
            // current day. A plan that begins today gives false and is kept. A plan that ends
            // today also gives false for the end check and is dropped, so the end day itself
            // counts as outside the range.
            boolean isBeforeBeginTime = compareTimeWithCurrentTime(entity.beginTime, currentTime), isBeforeEndTime = compareTimeWithCurrentTime(entity.endTime, currentTime);
            // only keep the entry while the current date lies within its begin/end range
            if (isBeforeBeginTime || !isBeforeEndTime) {
                entity = null;
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    private boolean compareTimeWithCurrentTime(String time, String currentTime) {
        // The single-letter month and day fields parse both one- and two-digit values. A date that
        // fails to parse leaves its value at 0, so if only the current day fails, any parsed date
        // after the epoch compares as later. A null string raises NullPointerException, which this
        // catch does not handle.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        long millionCompareSeconds = 0, millionCurrentSeconds = 0;
        try {
            /* 毫秒 */
            millionCompareSeconds = sdf.parse(time).getTime();
            millionCurrentSeconds = sdf.parse(currentTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return millionCompareSeconds > millionCurrentSeconds;
    }
}
