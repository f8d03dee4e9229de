/*
 * Keeps one record per day in a SQLite table keyed by the day string, holding a weekday form of
 * the day and three more text fields. One shared instance from getInstance creates the table on
 * first use. An insert replaces any existing row for that day. Reads fetch one day by exact key,
 * or append every row to a caller's list, and deletion removes a single day.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.ChaoJingRecordEntity;

import java.util.List;

public class ChaoJingDbRecordController {
    private static final String TAG = "ChaoJingDbRecordController";
    public static final String TABLE_NAME_CHAOJING = "chaojing_record_list";

    public static final String COLUMN_CHAOJING_CURRENT_TIME = "cur_time";
    public static final String COLUMN_CHAOJING_CURRENT_TIME_WITH_WEEK = "cur_time_with_week";
    public static final String COLUMN_CHAOJING_MEIRI_CISHU = "meiri_cishu";
    public static final String COLUMN_CHAOJING_TOTAL_CISHU = "total_cishu";
    public static final String COLUMN_CHAOJING_CONTENT = "content";

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private static ChaoJingDbRecordController mInstance = null;

    /**
     * cur_time is the primary key, so each day string occurs at most once. Keys compare as text,
     * so the same day written with and without leading zeros becomes two separate rows.
     */
    private static final String CREATE_TABLE_CHAOJING_LIST = "create table if not exists " +
            TABLE_NAME_CHAOJING + "(" +
            COLUMN_CHAOJING_CURRENT_TIME + " TEXT PRIMARY KEY" + ","
            + COLUMN_CHAOJING_CURRENT_TIME_WITH_WEEK + " TEXT" + ","
            + COLUMN_CHAOJING_MEIRI_CISHU + " TEXT" + ","
            + COLUMN_CHAOJING_TOTAL_CISHU + " TEXT" + ","
            + COLUMN_CHAOJING_CONTENT + " TEXT" + ")" + ";";

    protected ChaoJingDbRecordController(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL(CREATE_TABLE_CHAOJING_LIST);
    }

    /**
     * Synchronized so only one instance is ever built. The context from the first call is kept for
     * every later caller.
     */
    public static synchronized ChaoJingDbRecordController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChaoJingDbRecordController(context);
        }
        return mInstance;
    }

    public synchronized void insertChaoJingRecord(ChaoJingRecordEntity entity) {
        Log.d(TAG, "kbg, insertSongJingByType");
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHAOJING_CURRENT_TIME, entity.currentTime);
        values.put(COLUMN_CHAOJING_CURRENT_TIME_WITH_WEEK, entity.currentTimeWithWeek);
        values.put(COLUMN_CHAOJING_MEIRI_CISHU, entity.meiriCiShu);
        values.put(COLUMN_CHAOJING_TOTAL_CISHU, entity.totalCiShu);
        values.put(COLUMN_CHAOJING_CONTENT, entity.content);
        // Because cur_time is the key, inserting a day that already exists removes the old row and
        // writes this one, so all five columns take the new values.
        mDbHelper.insertWithOnConflict(TABLE_NAME_CHAOJING, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ChaoJingRecordEntity queryChaoJingInfoByCurrentDate(String currentDate) {
        Log.d(TAG, "kbg, querySongJingInfoByCurrentDate, current date:" + currentDate);
        // A null date reaches String.valueOf as an Object and becomes the text "null". It then
        // matches only a row stored under that literal key instead of failing.
        Cursor cursor = mDbHelper.query(TABLE_NAME_CHAOJING, null, COLUMN_CHAOJING_CURRENT_TIME + "=?", new String[]{String.valueOf(currentDate)}, null, null, null);
        ChaoJingRecordEntity entity = null;
        if (cursor != null && cursor.moveToFirst()) {
            entity = new ChaoJingRecordEntity();
            entity.currentTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CURRENT_TIME));
            entity.currentTimeWithWeek = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CURRENT_TIME_WITH_WEEK));
            entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_MEIRI_CISHU));
            entity.totalCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_TOTAL_CISHU));
            entity.content = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CONTENT));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Appends to the given list without clearing it, so calling twice with the same list yields
     * every row twice. The query has no order clause, so row order is not fixed by it.
     */
    public synchronized void queryAllChaoJingInfoList(List<ChaoJingRecordEntity> entitys) {
        Log.d(TAG, "kbg, queryAllChaoJingInfo");
        Cursor cursor = mDbHelper.query(TABLE_NAME_CHAOJING, null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ChaoJingRecordEntity entity = new ChaoJingRecordEntity();
                entity.currentTime = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CURRENT_TIME));
                entity.currentTimeWithWeek = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CURRENT_TIME_WITH_WEEK));
                entity.meiriCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_MEIRI_CISHU));
                entity.totalCiShu = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_TOTAL_CISHU));
                entity.content = cursor.getString(cursor.getColumnIndex(COLUMN_CHAOJING_CONTENT));

                entitys.add(entity);
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    public synchronized void deleteChaoJingRecordByTime(String date) {
        Log.d(TAG, "kbg, deleteChaoJingRecordByTime");
        // Removes only the row whose key equals the given text exactly; a day with no row deletes
        // nothing.
        mDbHelper.delete(TABLE_NAME_CHAOJING, COLUMN_CHAOJING_CURRENT_TIME + "=?", new String[]{String.valueOf(date)});
    }
}
