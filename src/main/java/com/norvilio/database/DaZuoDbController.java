/*
 * Stores a plan as a begin date, an end date and three more text fields in one SQLite table, and
 * returns it either unconditionally or only while a given day lies inside its range. A single
 * synchronized instance from getInstance creates the table on first use and routes all access
 * through a DatabaseHelper. The table has no key, so repeated inserts accumulate rows, while both
 * queries read only the first row returned and deleteDaZuo clears every row.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.DaZuoEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DaZuoDbController {
    private static final String TAG = "DaZuoDbController";
    public static final String TABLE_NAME_DAZUO = "dazuo_list";

    public static final String COLUMN_DAZUO_BEGIN_TIME = "begin_time";
    public static final String COLUMN_DAZUO_END_TIME = "end_time";
    public static final String COLUMN_DAZUO_NIANDU_CISHU = "niandu_cishu";
    public static final String COLUMN_DAZUO_MEIRI_CISHU = "meiri_cishu";
    public static final String COLUMN_DAZUO_ALARM_TIME = "alarm_time";

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private static DaZuoDbController mInstance = null;

    /**
     * All five columns are TEXT and none is a key or unique, so nothing stops several plans from
     * being stored side by side.
     */
    private static final String CREATE_TABLE_DAZUO_LIST = "create table if not exists " +
            TABLE_NAME_DAZUO + "(" +
            COLUMN_DAZUO_BEGIN_TIME + " TEXT" + ","
            + COLUMN_DAZUO_END_TIME + " TEXT" + ","
            + COLUMN_DAZUO_NIANDU_CISHU + " TEXT" + ","
            + COLUMN_DAZUO_MEIRI_CISHU + " TEXT" + ","
            + COLUMN_DAZUO_ALARM_TIME + " TEXT" + ")" + ";";

    /**
     * Issues the create statement on every construction. "if not exists" keeps any table already
     * present, together with its rows.
     */
    protected DaZuoDbController(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_DAZUO_LIST);
    }

    /**
     * The synchronized check means at most one instance is built. Later calls get that instance
     * whatever context they pass.
     */
    public static synchronized DaZuoDbController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DaZuoDbController(context);
        }
        return mInstance;
    }

    public synchronized void insertDaZuo(DaZuoEntity entity) {
        Log.d(TAG, "kbg, insertSongJingByType");
        ContentValues values = new ContentValues();
        values.put(COLUMN_DAZUO_BEGIN_TIME, entity.beginTime);
        values.put(COLUMN_DAZUO_END_TIME, entity.endTime);
        values.put(COLUMN_DAZUO_NIANDU_CISHU, entity.nianduCiShu);
        values.put(COLUMN_DAZUO_MEIRI_CISHU, entity.meiriCiShu);
        values.put(COLUMN_DAZUO_ALARM_TIME, entity.alarmTime);
        // With no key or unique column there is never a conflict to resolve, so the replace policy
        // never removes a row and each call appends one.
        mDbHelper.insertWithOnConflict(TABLE_NAME_DAZUO, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteDaZuo() {
        Log.d(TAG, "kbg, deleteDaZuo");
        mDbHelper.delete(TABLE_NAME_DAZUO, null, null);
    }

    /**
     * Yields null for an empty table and otherwise the first row alone. The cursor is closed
     * whichever branch runs.
     */
    public synchronized DaZuoEntity queryDaZuoInfoByContent() {
        Log.d(TAG, "kbg, queryDaZuoInfoByContent");
        Cursor cursor = mDbHelper.query(TABLE_NAME_DAZUO, null, null, null, null, null, null);
        DaZuoEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new DaZuoEntity();
            entity.beginTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_BEGIN_TIME));
            entity.endTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_END_TIME));
            entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_NIANDU_CISHU));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_MEIRI_CISHU));
            entity.alarmTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_ALARM_TIME));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    public synchronized DaZuoEntity queryDaZuoInfoByContentByTime(String currentTime) {
        Log.d(TAG, "kbg, queryDaZuoInfoByContentByTime");
        Cursor cursor = mDbHelper.query(TABLE_NAME_DAZUO, null, null, null, null, null, null);
        DaZuoEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new DaZuoEntity();
            entity.beginTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_BEGIN_TIME));
            entity.endTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_END_TIME));
            entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_NIANDU_CISHU));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_MEIRI_CISHU));
            entity.alarmTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_ALARM_TIME));
            cursor.close();
            // Each check is true when the stored date is strictly after the current day. A begin
            // date equal to today therefore keeps the plan, but an end date equal to today makes
            // isBeforeEndTime false and drops it, so the range includes its first day and excludes
            // its last.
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
        // Month and day written as single letters accept one or two digits when parsing. If either
        // parse fails, that value stays 0: an unparsable stored date compares as not later, and an
        // unparsable current day makes any post-epoch date later. A null string throws
        // NullPointerException, which is not caught here.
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
