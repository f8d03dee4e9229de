/*
 * Keeps per-date records keyed by the pair of uid and cur_time in a second SQLite table and reads
 * them back as SongJingRecordEntity objects. Like SongJingDbController, it has one shared instance
 * from getInstance that creates its table on construction, and its synchronized methods run one at
 * a time. A record is inserted either replacing or ignoring an existing row for the same pair.
 * updateLeftCishuByUid then changes that row's left_cishu, and the queries append to lists the
 * caller supplies. queryLeftTimeBySongJingList joins in memory, copying left_cishu from records
 * onto SongJingEntity objects with the same id.
 */
package com.norvilio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;

import java.util.ArrayList;
import java.util.List;

public class SongJingRecordDbController{

	private final static String TAG = "SongJingRecordDbController";

	private static SongJingRecordDbController mInstance;

	private DatabaseHelper mDbHelper;
	private Context mContext;

	/**
	 * The uid column shares its name with SongJingDbController's table, so records line up with
	 * entities by uid. The composite primary key allows one row per uid for each distinct cur_time
	 * value.
	 */
	public static final String TABLE_NAME_SONGJING = "songjing_record_list";
	public static final String COLUMN_SONGJING_ID = "uid";
	public static final String COLUMN_SONGJING_CURRENT_TIME = "cur_time";
	public static final String COLUMN_SONGJING_NIANDU_CISHU = "niandu_cishu";
	public static final String COLUMN_SONGJING_MEIRI_CISHU = "meiri_cishu";
	public static final String COLUMN_SONGJING_LEFT_CISHU = "left_cishu";
    
	private static final String CREATE_TABLE_SONGJING_LIST = "create table if not exists "
			+ TABLE_NAME_SONGJING + "(" + COLUMN_SONGJING_ID
            + " TEXT,"
            + COLUMN_SONGJING_CURRENT_TIME + " TEXT,"
            + COLUMN_SONGJING_NIANDU_CISHU + " TEXT,"
            + COLUMN_SONGJING_MEIRI_CISHU + " TEXT,"
            + COLUMN_SONGJING_LEFT_CISHU + " TEXT,"
            + " PRIMARY KEY(" + COLUMN_SONGJING_ID + "," + COLUMN_SONGJING_CURRENT_TIME + "));";

	/** Use getInstance() to obtain the shared instance */
	protected SongJingRecordDbController(Context context) {
		mContext = context;
		mDbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL(CREATE_TABLE_SONGJING_LIST);
	}

	/**
	 * Only the first call constructs the instance, and the context from that call is the one
	 * retained.
	 */
	public static synchronized SongJingRecordDbController getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new SongJingRecordDbController(context);
		}

		return mInstance;
	}

    /**
     * With CONFLICT_REPLACE, a record whose uid and cur_time already exist overwrites that row,
     * including any left_cishu that was stored.
     */
    public synchronized void insertSongJingRecord(SongJingRecordEntity song_jing_record) {
    	Log.d(TAG, "kbg, insertSongJingByType");
    	
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONGJING_ID, song_jing_record.id);
        cv.put(COLUMN_SONGJING_CURRENT_TIME, song_jing_record.currentTime);
        cv.put(COLUMN_SONGJING_NIANDU_CISHU, song_jing_record.nianduCiShu);
        cv.put(COLUMN_SONGJING_MEIRI_CISHU, song_jing_record.meiriCiShu);
        cv.put(COLUMN_SONGJING_LEFT_CISHU, song_jing_record.leftCiShu);
        
        mDbHelper.insertWithOnConflict(TABLE_NAME_SONGJING, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Writes the same columns as insertSongJingRecord, but CONFLICT_IGNORE leaves an existing row
     * for the same uid and cur_time untouched. A left_cishu already written for that pair
     * therefore survives a repeated call.
     */
    public synchronized void insertSongJingRecordConflictIgnore(SongJingRecordEntity song_jing_record) {
    	Log.d(TAG, "kbg, insertSongJingByType");
    	
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONGJING_ID, song_jing_record.id);
        cv.put(COLUMN_SONGJING_CURRENT_TIME, song_jing_record.currentTime);
        cv.put(COLUMN_SONGJING_NIANDU_CISHU, song_jing_record.nianduCiShu);
        cv.put(COLUMN_SONGJING_MEIRI_CISHU, song_jing_record.meiriCiShu);
        cv.put(COLUMN_SONGJING_LEFT_CISHU, song_jing_record.leftCiShu);
        
        mDbHelper.insertWithOnConflict(TABLE_NAME_SONGJING, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void deleteSongJingByUidAndDate(String id, String currentTime) {
    	Log.d(TAG, "kbg, deleteSongJingByContent");
    	
    	// Both values must match, so only the row for that uid on that cur_time is removed, and
    	// rows for the same uid on other dates remain.
    	mDbHelper.delete(TABLE_NAME_SONGJING, COLUMN_SONGJING_ID + "=?"
    			+ " AND " + COLUMN_SONGJING_CURRENT_TIME + "=?",
    			new String[]{String.valueOf(id), String.valueOf(currentTime)});
    }

    /**
     * Appends rows from every date to the given list without clearing it, and an empty table
     * leaves the list unchanged.
     */
    public synchronized void queryAllSongJingRecordList(List<SongJingRecordEntity> song_jing_record_list) {
        Log.d(TAG, "kbg, queryAllSongJingListByType");
        Cursor c = mDbHelper.query(
                TABLE_NAME_SONGJING,
                null,
                null,
                null, null, null, null);
        if (null != c && c.moveToFirst()) {
            do {
            	SongJingRecordEntity song_jing_record = new SongJingRecordEntity();
            	song_jing_record.id = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_ID));
            	song_jing_record.currentTime = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_CURRENT_TIME));
            	song_jing_record.nianduCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_NIANDU_CISHU));
            	song_jing_record.meiriCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_MEIRI_CISHU));
            	song_jing_record.leftCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_LEFT_CISHU));
                song_jing_record_list.add(song_jing_record);
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
    }
    
    public synchronized void queryLeftTimeBySongJingList(List<SongJingEntity> songJingList) {
        Log.d(TAG, "kbg, queryLeftTimeBySongJingList");
        
        // An empty entity list skips the query entirely and changes nothing.
        if(songJingList.size()>0){
        	List<SongJingRecordEntity> tmp_song_jing_record_list = new ArrayList<SongJingRecordEntity>();
        	
        	// Loads the records for every cur_time, not only one date, into a temporary list
        	// before matching.
        	Cursor c = mDbHelper.query(
                    TABLE_NAME_SONGJING,
                    null,
                    null,
                    null, null, null, null);
            if (null != c && c.moveToFirst()) {
                do {
                	SongJingRecordEntity song_jing_record = new SongJingRecordEntity();
                	song_jing_record.id = c.getString(
                            c.getColumnIndex(COLUMN_SONGJING_ID));
                	song_jing_record.currentTime = c.getString(
                            c.getColumnIndex(COLUMN_SONGJING_CURRENT_TIME));
                	song_jing_record.nianduCiShu = c.getString(
                    		c.getColumnIndex(COLUMN_SONGJING_NIANDU_CISHU));
                	song_jing_record.meiriCiShu = c.getString(
                    		c.getColumnIndex(COLUMN_SONGJING_MEIRI_CISHU));
                	song_jing_record.leftCiShu = c.getString(
                    		c.getColumnIndex(COLUMN_SONGJING_LEFT_CISHU));
                    tmp_song_jing_record_list.add(song_jing_record);
                } while (c.moveToNext());
                c.close();
            } else if (c != null) {
                c.close();
            }
           
            // Compares every entity with every record, and each record with a matching id is
            // assigned in turn. When one uid has records on several dates, the one read last wins;
            // for example, records (A, 5) then (A, 3) leave entity A with 3. Entities that have no
            // record keep whatever leftCiShu they already held.
            for(int i=0; i<songJingList.size(); i++){
            	for(int j=0; j<tmp_song_jing_record_list.size(); j++){
            		if(songJingList.get(i).id.equals(
            				tmp_song_jing_record_list.get(j).id)){
            			songJingList.get(i).leftCiShu = 
            					tmp_song_jing_record_list.get(j).leftCiShu;
            		}
            	}
            }
        }
    }
    
    /**
     * Changes left_cishu only on the row whose uid and cur_time equal uid and date. No row is
     * created when that pair is missing, so the record for that date must have been inserted
     * first. uid is rewritten with its own value, so the key does not change. The int goes into a
     * TEXT column and is stored as text, so 4 reads back through getString as "4".
     */
    public synchronized void updateLeftCishuByUid(String uid, int leftCishu, String date){
    	Log.d(TAG, "kbg, updateLeftCishuByUid");
    	
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SONGJING_ID, uid);
        cv.put(COLUMN_SONGJING_LEFT_CISHU, leftCishu);
        
        mDbHelper.updateWithOnConflict(TABLE_NAME_SONGJING, cv, 
        		COLUMN_SONGJING_ID + "=?"
        		+" AND " + COLUMN_SONGJING_CURRENT_TIME + "=?",
        		new String[]{String.valueOf(uid), String.valueOf(date)}, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    /**
     * Matches cur_time by exact text, so date must be spelled the same way as the stored value,
     * and a zero-padded and an unpadded form of the same day do not match. Results are appended to
     * the caller's list.
     */
    public synchronized void queryAllSongJingRecordListByCurrentDate(
    		List<SongJingRecordEntity> song_jing_record_list, String date) {
        Log.d(TAG, "kbg, queryAllSongJingRecordListByCurrentDate");
        Cursor c = mDbHelper.query(
                TABLE_NAME_SONGJING,
                null,
                COLUMN_SONGJING_CURRENT_TIME + "=?",
                new String[]{String.valueOf(date)}, null, null, null);
        if (null != c && c.moveToFirst()) {
            do {
            	SongJingRecordEntity song_jing_record = new SongJingRecordEntity();
            	song_jing_record.id = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_ID));
            	song_jing_record.currentTime = c.getString(
                        c.getColumnIndex(COLUMN_SONGJING_CURRENT_TIME));
            	song_jing_record.nianduCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_NIANDU_CISHU));
            	song_jing_record.meiriCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_MEIRI_CISHU));
            	song_jing_record.leftCiShu = c.getString(
                		c.getColumnIndex(COLUMN_SONGJING_LEFT_CISHU));
                song_jing_record_list.add(song_jing_record);
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
    }
}
