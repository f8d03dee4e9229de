/*
 * Stores records in a SQLite table named jishan_list and converts its rows to and from
 * JiShanEntity objects. All fourteen columns, including the uid primary key, are TEXT. One shared
 * instance, obtained through getInstance, creates the table when it is constructed, so the table
 * exists before any insert or query runs. insertJiShan writes a whole entity.
 * queryJiShanInfoByDate reads one row back by its key, and queryAllJiShanList reads every row. All
 * SQL goes through the DatabaseHelper owned by that instance.
 */
package com.norvilio.jishan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvilio.database.DatabaseHelper;

import java.util.List;

public class JiShanDbController {

	/**
	 * Holds the shared instance; it is created on the first getInstance call and reused by every
	 * later call.
	 */
	private static JiShanDbController mJiShanDbController;

	private Context mContext;

	private DatabaseHelper databaseHelper;

	private static final String TAG = "JiShanDbController";

	/**
	 * Opens a writable database through the helper and runs the create statement. Because the
	 * statement uses "if not exists", running it again against an existing database leaves the
	 * stored rows untouched.
	 */
	protected JiShanDbController(Context context) {
		mContext = context;
		databaseHelper = new DatabaseHelper(mContext);
		Log.e(TAG,"CREATE_TABLE_JISHAN_LIST====="+CREATE_TABLE_JISHAN_LIST);
		databaseHelper.getWritableDatabase().execSQL(CREATE_TABLE_JISHAN_LIST);

	}

	/**
	 * Only the context passed on the first call is used; the context argument of every later call
	 * is ignored.
	 */
	public static JiShanDbController getInstance(Context context) {
		if (mJiShanDbController == null) {
			mJiShanDbController = new JiShanDbController(context);
		}

		return mJiShanDbController;
	}

	// jishan_list table name
	public static final String TABLE_NAME_JISHAN = "jishan_list";
	// jishan_list table ID
	public static final String JISHAN_ID = "uid";
	/**
	 * Each column constant below is paired with the JiShanEntity field of the same name, in the
	 * order the create statement lists them.
	 */
	public static final String COLUMN_FUZHU_WEI = "fuzhu_wei";
	public static final String COLUMN_FUZHU_NOTE = "fuzhu_note";

	public static final String COLUMN_JUANZENG_JIAN = "juanzeng_jian";
	public static final String COLUMN_JUANZENG_YUAN = "juanzeng_yuan";
	public static final String COLUMN_JUANZENG_NOTE = "juanzeng_note";

	public static final String COLUMN_YIGONG_TIME = "yigong_time";
	public static final String COLUMN_YIGONG_NOTE = "yigong_note";

	public static final String COLUMN_SHIHUAN_JIAN = "shihuan_jian";
	public static final String COLUMN_SHIHUAN_YUAN = "shihuan_yuan";
	public static final String COLUMN_SHIHUAN_NOTE = "shihuan_note";

	public static final String COLUMN_FANGSHENG_WEI = "fangsheng_wei";
	public static final String COLUMN_FANGSHENG_YUAN = "fangsheng_yuan";
	public static final String COLUMN_FANGSHENG_NOTE = "fangsheng_note";

	// jishan_list table create statement
	public static final String CREATE_TABLE_JISHAN_LIST = "create table if not exists "
			+ TABLE_NAME_JISHAN + "(" + JISHAN_ID + " TEXT PRIMARY KEY,"
			+ COLUMN_FUZHU_WEI + " TEXT," + COLUMN_FUZHU_NOTE + " TEXT,"
			+ COLUMN_JUANZENG_JIAN + " TEXT," + COLUMN_JUANZENG_YUAN + " TEXT,"
			+ COLUMN_JUANZENG_NOTE + " TEXT," + COLUMN_YIGONG_TIME + " TEXT,"
			+ COLUMN_YIGONG_NOTE + " TEXT," + COLUMN_SHIHUAN_JIAN + " TEXT,"
			+ COLUMN_SHIHUAN_YUAN + " TEXT," + COLUMN_SHIHUAN_NOTE + " TEXT,"
			+ COLUMN_FANGSHENG_WEI + " TEXT," + COLUMN_FANGSHENG_YUAN + " TEXT,"
			+ COLUMN_FANGSHENG_NOTE + " TEXT" +

			");";

	/**
	 * Copies every entity field into its column by name. A null field is stored as SQL NULL.
	 */
	public void insertJiShan(JiShanEntity mJiShanEntity) {

		ContentValues values = new ContentValues();
		values.put(JISHAN_ID, mJiShanEntity.jishan_id);
		values.put(COLUMN_FUZHU_WEI, mJiShanEntity.fuzhu_wei);
		values.put(COLUMN_FUZHU_NOTE, mJiShanEntity.fuzhu_note);
		values.put(COLUMN_JUANZENG_JIAN, mJiShanEntity.juanzeng_jian);
		values.put(COLUMN_JUANZENG_YUAN, mJiShanEntity.juanzeng_yuan);
		values.put(COLUMN_JUANZENG_NOTE, mJiShanEntity.juanzeng_note);
		values.put(COLUMN_YIGONG_TIME, mJiShanEntity.yigong_time);
		values.put(COLUMN_YIGONG_NOTE, mJiShanEntity.yigong_note);
		values.put(COLUMN_SHIHUAN_JIAN, mJiShanEntity.shihuan_jian);
		values.put(COLUMN_SHIHUAN_YUAN, mJiShanEntity.shihuan_yuan);
		values.put(COLUMN_SHIHUAN_NOTE, mJiShanEntity.shihuan_note);
		values.put(COLUMN_FANGSHENG_WEI, mJiShanEntity.fangsheng_wei);
		values.put(COLUMN_FANGSHENG_YUAN, mJiShanEntity.fangsheng_yuan);
		values.put(COLUMN_FANGSHENG_NOTE, mJiShanEntity.fangsheng_note);
		// CONFLICT_REPLACE means that inserting a uid already in the table replaces that row
		// rather than failing. For example, saving the same key twice leaves one row holding the
		// second entity's values.
		databaseHelper.insertWithOnConflict(TABLE_NAME_JISHAN, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Looks up the row whose uid primary key equals the given string and returns it as an entity,
	 * or null when no row matches. A null date becomes the literal text "null" through
	 * String.valueOf.
	 */
	public JiShanEntity queryJiShanInfoByDate(String date) {

		// date is bound as an argument rather than spliced into the SQL
		Cursor cursor = databaseHelper.query(TABLE_NAME_JISHAN, null, JISHAN_ID
				+ "=?", new String[] { String.valueOf(date) }, null, null, null);
		// Stays null unless moveToFirst finds a row, and that null is how callers detect a missing
		// record.
		JiShanEntity jishanEntity = null;
		// Since uid is the primary key, at most one row can match, so only the first row is read.
		// Columns are found by name, so their order in the table does not matter.
		if (cursor != null && cursor.moveToFirst()) {
			jishanEntity = new JiShanEntity();
			jishanEntity.jishan_id = cursor.getString(cursor
					.getColumnIndex(JISHAN_ID));
			jishanEntity.fuzhu_wei = cursor.getString(cursor
					.getColumnIndex(COLUMN_FUZHU_WEI));
			jishanEntity.fuzhu_note = cursor.getString(cursor
					.getColumnIndex(COLUMN_FUZHU_NOTE));
			jishanEntity.juanzeng_jian = cursor.getString(cursor
					.getColumnIndex(COLUMN_JUANZENG_JIAN));
			jishanEntity.juanzeng_yuan = cursor.getString(cursor
					.getColumnIndex(COLUMN_JUANZENG_YUAN));
			jishanEntity.juanzeng_note = cursor.getString(cursor
					.getColumnIndex(COLUMN_JUANZENG_NOTE));
			jishanEntity.yigong_time = cursor.getString(cursor
					.getColumnIndex(COLUMN_YIGONG_TIME));
			jishanEntity.yigong_note = cursor.getString(cursor
					.getColumnIndex(COLUMN_YIGONG_NOTE));
			jishanEntity.shihuan_jian = cursor.getString(cursor
					.getColumnIndex(COLUMN_SHIHUAN_JIAN));
			jishanEntity.shihuan_yuan = cursor.getString(cursor
					.getColumnIndex(COLUMN_SHIHUAN_YUAN));
			jishanEntity.shihuan_note = cursor.getString(cursor
					.getColumnIndex(COLUMN_SHIHUAN_NOTE));
			jishanEntity.fangsheng_wei = cursor.getString(cursor
					.getColumnIndex(COLUMN_FANGSHENG_WEI));
			jishanEntity.fangsheng_yuan = cursor.getString(cursor
					.getColumnIndex(COLUMN_FANGSHENG_YUAN));
			jishanEntity.fangsheng_note = cursor.getString(cursor
					.getColumnIndex(COLUMN_FANGSHENG_NOTE));
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return jishanEntity;
	}

	
	/**
	 * Appends one entity per table row to the caller's list without clearing it first, so any
	 * existing items stay in front. An empty table leaves the list unchanged. The query has no
	 * ORDER BY, so SQLite sets the row order.
	 */
	public void queryAllJiShanList(List<JiShanEntity> jishanList){
		Log.e(TAG, "queryAllJiShanList");
		Cursor cursor = databaseHelper.query(TABLE_NAME_JISHAN, null,
				null, null, null, null, null);
		// Each pass of the loop builds a fresh entity from the current row, and moveToNext ends
		// the loop after the last row.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				JiShanEntity jishanEntity = new JiShanEntity();
				jishanEntity.jishan_id = cursor.getString(cursor
						.getColumnIndex(JISHAN_ID));
				jishanEntity.fuzhu_wei = cursor.getString(cursor
						.getColumnIndex(COLUMN_FUZHU_WEI));
				jishanEntity.fuzhu_note = cursor.getString(cursor
						.getColumnIndex(COLUMN_FUZHU_NOTE));
				jishanEntity.juanzeng_jian = cursor.getString(cursor
						.getColumnIndex(COLUMN_JUANZENG_JIAN));
				jishanEntity.juanzeng_yuan = cursor.getString(cursor
						.getColumnIndex(COLUMN_JUANZENG_YUAN));
				jishanEntity.juanzeng_note = cursor.getString(cursor
						.getColumnIndex(COLUMN_JUANZENG_NOTE));
				jishanEntity.yigong_time = cursor.getString(cursor
						.getColumnIndex(COLUMN_YIGONG_TIME));
				jishanEntity.yigong_note = cursor.getString(cursor
						.getColumnIndex(COLUMN_YIGONG_NOTE));
				jishanEntity.shihuan_jian = cursor.getString(cursor
						.getColumnIndex(COLUMN_SHIHUAN_JIAN));
				jishanEntity.shihuan_yuan = cursor.getString(cursor
						.getColumnIndex(COLUMN_SHIHUAN_YUAN));
				jishanEntity.shihuan_note = cursor.getString(cursor
						.getColumnIndex(COLUMN_SHIHUAN_NOTE));
				jishanEntity.fangsheng_wei = cursor.getString(cursor
						.getColumnIndex(COLUMN_FANGSHENG_WEI));
				jishanEntity.fangsheng_yuan = cursor.getString(cursor
						.getColumnIndex(COLUMN_FANGSHENG_YUAN));
				jishanEntity.fangsheng_note = cursor.getString(cursor
						.getColumnIndex(COLUMN_FANGSHENG_NOTE));
				jishanList.add(jishanEntity);
			} while (cursor.moveToNext());
			// Both branches close the cursor once it has been read.
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
	}
}
