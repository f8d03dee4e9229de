/*
 * Keeps one row per uid in a SQLite table of text columns and reads the rows back as
 * SongJingEntity objects. getInstance creates one shared instance, which builds a DatabaseHelper
 * and creates the table before any insert, delete or query goes through that helper. Inserts
 * replace any row with the same uid. Both queries append rows to a list the caller passes in, and
 * the second keeps only rows whose begin and end dates, parsed as yyyy-M-d, bracket a given date.
 * Every public instance method is synchronized, so calls on the shared instance run one at a time.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.SongJingEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class SongJingDbController{

	private final static String TAG = "SongJingDbController";

	private static SongJingDbController mInstance;

	private DatabaseHelper mDbHelper;
	private Context mContext;
	/**
	 * These names serve both as SQL identifiers and as keys in ContentValues and cursor lookups.
	 * Every column is TEXT, and uid is the primary key, so the table holds at most one row per
	 * uid.
	 */
	public static final String TABLE_NAME_SONGJING = "songjing_list";
	public static final String COLUMN_SONGJING_ID = "uid";
	public static final String COLUMN_SONGJING_CONTENT = "content";
	public static final String COLUMN_SONGJING_BEGIN_TIME = "begin_time";
	public static final String COLUMN_SONGJING_END_TIME = "end_time";
	public static final String COLUMN_SONGJING_NIANDU_CISHU = "niandu_cishu";
	public static final String COLUMN_SONGJING_MEIRI_CISHU = "meiri_cishu";
	public static final String COLUMN_SONGJING_ALARM_TIME = "alarm_time";

	// create table sql
    private static final String CREATE_TABLE_SONGJING_LIST = "create table if not exists "
            + TABLE_NAME_SONGJING + "(" + COLUMN_SONGJING_ID
            + " TEXT PRIMARY KEY,"
            + COLUMN_SONGJING_CONTENT + " TEXT,"
            + COLUMN_SONGJING_BEGIN_TIME + " TEXT,"
            + COLUMN_SONGJING_END_TIME + " TEXT,"
            + COLUMN_SONGJING_NIANDU_CISHU + " TEXT,"
            + COLUMN_SONGJING_MEIRI_CISHU + " TEXT,"
            + COLUMN_SONGJING_ALARM_TIME + " TEXT);";

	/** Use getInstance() to obtain the shared instance */
	protected SongJingDbController(Context context) {
		mContext = context;
		mDbHelper = new DatabaseHelper(context);
		// Because the table is created here, it exists before any method uses it, and "if not
		// exists" leaves an existing table and its rows as they are.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL(CREATE_TABLE_SONGJING_LIST);
	}

	/**
	 * Only the first call builds the instance, so the context passed on that call is the one kept
	 * and later contexts are ignored. The class-level lock stops two threads from each building an
	 * instance.
	 */
	public static synchronized SongJingDbController getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new SongJingDbController(context);
		}

		return mInstance;
	}

    public synchronized void insertSongJing(SongJingEntity song_jing) {
    	Log.d(TAG, "kbg, insertSongJingByType");
    	
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONGJING_ID, song_jing.id);
        cv.put(COLUMN_SONGJING_CONTENT, song_jing.content);
        cv.put(COLUMN_SONGJING_BEGIN_TIME, song_jing.beginTime);
        cv.put(COLUMN_SONGJING_END_TIME, song_jing.endTime);
        cv.put(COLUMN_SONGJING_NIANDU_CISHU, song_jing.nianduCiShu);
        cv.put(COLUMN_SONGJING_MEIRI_CISHU, song_jing.meiriCiShu);
        cv.put(COLUMN_SONGJING_ALARM_TIME, song_jing.alarmTime);
        
        // uid is the primary key, so with CONFLICT_REPLACE an entity whose id already exists
        // overwrites that whole row instead of failing.
        mDbHelper.insertWithOnConflict(TABLE_NAME_SONGJING, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteSongJingByUid(String id) {
    	Log.d(TAG, "kbg, deleteSongJingByUid");
    	
    	mDbHelper.delete(TABLE_NAME_SONGJING, COLUMN_SONGJING_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Appends every row to the caller's list without clearing it, so two calls with the same list
     * add each row twice. An empty table leaves the list unchanged, and the cursor is closed on
     * both branches.
     */
    public synchronized void queryAllSongJingList(List<SongJingEntity> songJingList) {
        Log.d(TAG, "kbg, queryAllSongJingListByType");
        Cursor c = mDbHelper.query(
                TABLE_NAME_SONGJING,
                null,
                null,
                null, null, null, null);
        if (null != c && c.moveToFirst()) {
            do {
            	SongJingEntity song_jing = new SongJingEntity();
            	song_jing.id = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_ID));
                song_jing.content = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_CONTENT));
                song_jing.beginTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_BEGIN_TIME));
                song_jing.endTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_END_TIME));
                song_jing.nianduCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_NIANDU_CISHU));
                song_jing.meiriCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_MEIRI_CISHU));
                song_jing.alarmTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_ALARM_TIME));
                
                songJingList.add(song_jing);
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
    }
    
    /**
     * Reads every row the same way as queryAllSongJingList but appends only the rows active on
     * currentDate.
     */
    public synchronized void queryAllSongJingListByTime(List<SongJingEntity> songJingList, String currentDate) {
        Log.d(TAG, "kbg, queryAllSongJingListByType");
        Cursor c = mDbHelper.query(
                TABLE_NAME_SONGJING,
                null,
                null,
                null, null, null, null);
        if (null != c && c.moveToFirst()) {
            do {
            	SongJingEntity song_jing = new SongJingEntity();
            	song_jing.id = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_ID));
                song_jing.content = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_CONTENT));
                song_jing.beginTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_BEGIN_TIME));
                song_jing.endTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_END_TIME));
                song_jing.nianduCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_NIANDU_CISHU));
                song_jing.meiriCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_MEIRI_CISHU));
                song_jing.alarmTime = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_ALARM_TIME));
                
                // A row is kept when its begin date is not after currentDate and its end date is
                // strictly after it. For example, with currentDate as day D, a row beginning on D
                // and ending on D+1 is kept, while a row ending on D is dropped.
                if(!compareTimeWithCurrentTime(song_jing.beginTime, currentDate)
                		&&compareTimeWithCurrentTime(song_jing.endTime, currentDate)){
                	songJingList.add(song_jing);
                }
                
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
    }
    
    /**
     * Returns true only when configTime falls on a later day than systemTime, so the same day
     * gives false. The yyyy-M-d pattern accepts both one- and two-digit months and days. If
     * configTime fails to parse, neither value is set and the result is false. If only systemTime
     * fails, it stays 0, so any configTime after the epoch counts as later.
     */
    private boolean compareTimeWithCurrentTime(String configTime, String systemTime){
    	long dateSeconds = 0;
		long currentSeconds = 0;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
		try {
			dateSeconds = simpleDateFormat.parse(configTime).getTime();
			currentSeconds = simpleDateFormat.parse(systemTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		return dateSeconds > currentSeconds;
    }
}
