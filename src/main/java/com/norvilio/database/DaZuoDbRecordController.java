/*
 * Keeps one row per day in a SQLite table keyed by the day string, with two more text fields and a
 * left_time column. One shared instance from getInstance creates the table on first use. A day's
 * row can be written so that it overwrites (insertDaZuo) or only when the day is new
 * (insertDaZuoConflictIgnore). updateLeftTimeByCurrentDate then changes just left_time on an
 * existing day. Reads fetch one day by exact key or every row.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.DaZuoRecordEntity;

import java.util.List;

public class DaZuoDbRecordController {
    private static final String TAG = "DaZuoDbRecordController";
    public static final String TABLE_NAME_DAZUO = "dazuo_record_list";

    public static final String COLUMN_DAZUO_CURRENT_TIME = "cur_time";
    public static final String COLUMN_DAZUO_NIANDU_CISHU = "niandu_cishu";
    public static final String COLUMN_DAZUO_MEIRI_CISHU = "meiri_cishu";
    public static final String COLUMN_DAZUO_LEFT_TIME = "left_time";

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private static DaZuoDbRecordController mInstance = null;

    /**
     * cur_time is the primary key, compared as text, so each exact day string has at most one row.
     */
    private static final String CREATE_TABLE_DAZUO_LIST = "create table if not exists " +
            TABLE_NAME_DAZUO + "(" +
            COLUMN_DAZUO_CURRENT_TIME + " TEXT PRIMARY KEY" + ","
            + COLUMN_DAZUO_NIANDU_CISHU + " TEXT" + ","
            + COLUMN_DAZUO_MEIRI_CISHU + " TEXT" + ","
            + COLUMN_DAZUO_LEFT_TIME + " TEXT" + ")" + ";";

    protected DaZuoDbRecordController(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_DAZUO_LIST);
    }

    /**
     * Synchronized lazy creation: only the first call's context is used.
     */
    public static synchronized DaZuoDbRecordController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DaZuoDbRecordController(context);
        }
        return mInstance;
    }

    public synchronized void insertDaZuo(DaZuoRecordEntity entity) {
        Log.d(TAG, "kbg, insertSongJingByType");
        ContentValues values = new ContentValues();
        values.put(COLUMN_DAZUO_CURRENT_TIME, entity.currentTime);
        values.put(COLUMN_DAZUO_NIANDU_CISHU, entity.nianduCiShu);
        values.put(COLUMN_DAZUO_MEIRI_CISHU, entity.meiriCiShu);
        values.put(COLUMN_DAZUO_LEFT_TIME, entity.leftCiShu);
        // REPLACE removes an existing row for the same day before writing, so a left_time already
        // stored for that day is overwritten by the entity's leftCiShu.
        mDbHelper.insertWithOnConflict(TABLE_NAME_DAZUO, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void insertDaZuoConflictIgnore(DaZuoRecordEntity entity) {
        Log.d(TAG, "kbg, insertSongJingByType");
        ContentValues values = new ContentValues();
        values.put(COLUMN_DAZUO_CURRENT_TIME, entity.currentTime);
        values.put(COLUMN_DAZUO_NIANDU_CISHU, entity.nianduCiShu);
        values.put(COLUMN_DAZUO_MEIRI_CISHU, entity.meiriCiShu);
        values.put(COLUMN_DAZUO_LEFT_TIME, entity.leftCiShu);
        // IGNORE keeps an existing row for the day untouched and drops this one, so the call can
        // seed a day without resetting a left_time updated earlier.
        mDbHelper.insertWithOnConflict(TABLE_NAME_DAZUO, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized DaZuoRecordEntity queryDaZuoInfoByCurrentDate(String currentDate) {
        Log.d(TAG, "kbg, querySongJingInfoByCurrentDate");
        // A null date becomes the text "null" through String.valueOf and matches only a row with
        // that literal key.
        Cursor cursor = mDbHelper.query(TABLE_NAME_DAZUO, null, COLUMN_DAZUO_CURRENT_TIME + "=?", new String[]{String.valueOf(currentDate)}, null, null, null);
        DaZuoRecordEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new DaZuoRecordEntity();
            entity.currentTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_CURRENT_TIME));
            entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_NIANDU_CISHU));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_MEIRI_CISHU));
            entity.leftCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_LEFT_TIME));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Changes left_time on the row whose key equals currentDate and leaves the other columns as
     * they were. An update inserts nothing, so a day with no row stays absent until an insert
     * method writes it.
     */
    public synchronized void updateLeftTimeByCurrentDate(String currentDate, int leftTime) {
        Log.d(TAG, "kbg, updateLeftTimeByCurrentDate, currentDate:" + currentDate);
        Log.d(TAG, "kbg, updateLeftTimeByCurrentDate, leftTime:" + leftTime);
        ContentValues values = new ContentValues();
        values.put(COLUMN_DAZUO_CURRENT_TIME, currentDate);
        // The int goes into a TEXT column, so a leftTime of 5 reads back from
        // queryDaZuoInfoByCurrentDate as the string "5".
        values.put(COLUMN_DAZUO_LEFT_TIME, leftTime);
        // cur_time is set to the same value it is matched on, so the key does not change and the
        // replace policy has no other row to collide with.
        mDbHelper.updateWithOnConflict(TABLE_NAME_DAZUO, values, COLUMN_DAZUO_CURRENT_TIME + "=?",
                new String[]{String.valueOf(currentDate)}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Appends every row to the given list without clearing it first. There is no order clause, so
     * the row order is not set by this query.
     */
    public synchronized void queryAllDaZuoInfoList(List<DaZuoRecordEntity> entitys) {
        Log.d(TAG, "kbg, queryAllChaoJingInfo");
        Cursor cursor = mDbHelper.query(TABLE_NAME_DAZUO, null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                DaZuoRecordEntity entity = new DaZuoRecordEntity();
                entity.currentTime = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_CURRENT_TIME));
                entity.nianduCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_NIANDU_CISHU));
                entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_MEIRI_CISHU));
                entity.leftCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_DAZUO_LEFT_TIME));

                entitys.add(entity);
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public synchronized void deleteDaZuoRecordByTime(String date) {
        Log.d(TAG, "kbg, deleteDaZuo");
        // Deletes only the row whose key matches the given text exactly.
        mDbHelper.delete(TABLE_NAME_DAZUO, COLUMN_DAZUO_CURRENT_TIME + "=?", new String[]{String.valueOf(date)});
    }
}
