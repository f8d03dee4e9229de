/*
 * Collects a new chanting plan (text, yearly count, start and end dates, and an optional alarm
 * time) and stores it as a SongJingEntity. Picker dialogs write each choice into a TextView as a
 * string, and those strings are the only record of the dates. Both the live preview and the save
 * step parse them back with the same "yyyy-M-d" pattern. Any change to the yearly count or to
 * either date recomputes the daily count shown below the form. Saving checks fields in a fixed
 * order, stops at the first failure with a toast, then inserts through SongJingDbController and
 * closes the screen.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norvilio.R;
import com.norvilio.database.SongJingDbController;
import com.norvilio.model.SongJingEntity;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddSongJingActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddSongJingActivity";

	private EditText mInputTextEt;
	private EditText mNianDuGongKeEt;
	private TextView mBeginTime;
	private TextView mEndTime;
	private TextView mNaoLingTime;
	private CheckBox mNaoLingCb;
	private TextView mMeiRiGongKeTv;
	private TextView mSaveSongJing;

	/**
	 * These are set once from the current clock in initAddSongJingView. mYear, mMonth and mDay are
	 * never changed afterwards, so both date dialogs always open on the date the screen was
	 * created. mMonth is zero-based as Calendar returns it, which is what DatePickerDialog
	 * expects.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	/**
	 * These ids drive the showDialog/onCreateDialog mechanism. The Activity caches the dialog
	 * built for each id, so onCreateDialog runs once per id and onPrepareDialog runs before every
	 * showing.
	 */
	private static final int TIME_DIALOG_ID = 1;
	private static final int BEGIN_DATE_DIALOG_ID = 2;
	private static final int END_DATE_DIALOG_ID = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "VERBOSE");
		setContentView(R.layout.activity_add_songjing);
		initAddSongJingView();
	}

	private void initAddSongJingView() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);

		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		mInputTextEt = (EditText) findViewById(R.id.input_jing_et);
		mNianDuGongKeEt = (EditText) findViewById(R.id.year_gongke_et);
		// Recomputing after every edit keeps the daily count in step with the yearly count while
		// the user types.
		mNianDuGongKeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e(TAG, "kbg, afterTextChanged, s:" + s.toString().trim());
				updateMeiRiGongKeCiShu();
			}
		});
		mBeginTime = (TextView) findViewById(R.id.select_begin_time_tv);
		mBeginTime.setOnClickListener(this);
		mEndTime = (TextView) findViewById(R.id.select_end_time_tv);
		mEndTime.setOnClickListener(this);
		mNaoLingTime = (TextView) findViewById(R.id.naoling_time_tv);
		mNaoLingTime.setOnClickListener(this);
		mNaoLingCb = (CheckBox) findViewById(R.id.naoling_cb);

		mMeiRiGongKeTv = (TextView) findViewById(R.id.every_gongke_cishu_tv);

		mSaveSongJing = (TextView) findViewById(R.id.save_tv);
		mSaveSongJing.setOnClickListener(this);
	}

	private DatePickerDialog.OnDateSetListener mBeginDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months are zero-based, hence the +1. The text is not zero-padded, so
			// month index 0 and day 5 become "-1-5", which is the form the "yyyy-M-d" pattern
			// parses later.
			mBeginTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			updateMeiRiGongKeCiShu();
		}
	};

	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mEndTime.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			updateMeiRiGongKeCiShu();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Unlike the date fields, the chosen time is stored back into mHour and mMinute, so
			// the reopened time dialog shows the last pick. The label is not padded, so 9 and 5
			// show as "9:5".
			mHour = hourOfDay;
			mMinute = minute;
			mNaoLingTime.setText(hourOfDay + ":" + minute);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// The final true selects a 24-hour picker, which matches hourOfDay being written
			// straight into the label.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, true);
			break;
		case BEGIN_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mBeginDateSetListener, mYear,
					mMonth, mDay);
			break;
		case END_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mEndDateSetListener, mYear,
					mMonth, mDay);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		case BEGIN_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		case END_DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		default:
			break;
		}
	}

	/**
	 * Recomputes the preview label for times per day. Any missing input, or a begin date that is
	 * not before the end date, shows 0 instead.
	 */
	private void updateMeiRiGongKeCiShu() {
		String nianduGongKe = mNianDuGongKeEt.getText().toString().trim();
		if (nianduGongKe.length() <= 0) {
			mMeiRiGongKeTv.setText("* 每日功课诵经次数：0次");
			return;
		}

		String beginTime = mBeginTime.getText().toString().trim();
		if (beginTime.length() <= 0) {
			mMeiRiGongKeTv.setText("* 每日功课诵经次数：0次");
			return;
		}

		String endTime = mEndTime.getText().toString().trim();
		if (endTime.length() <= 0) {
			mMeiRiGongKeTv.setText("* 每日功课诵经次数：0次");
			return;
		}

		// Dates parse to local midnight in the default time zone, so the gap between two dates is
		// a whole number of days apart from a possible daylight-saving hour.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		long millionBeginSeconds = 0;
		long millionEndSeconds = 0;
		try {
			millionBeginSeconds = sdf.parse(beginTime).getTime();
			millionEndSeconds = sdf.parse(endTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (millionBeginSeconds >= millionEndSeconds) {
			mMeiRiGongKeTv.setText("* 每日功课诵经次数：0次");
			return;
		}

		// Dividing by milliseconds per day and rounding absorbs that hour, since 23 or 25 hours
		// both round to 1 day. The begin-before-end check above keeps the span at one day or more.
		long xDay = Math.round((millionEndSeconds - millionBeginSeconds) / (60 * 60 * 24 * 1000.0));
		Log.e(TAG, "kbg, x day:" + xDay);

		// Ceiling division keeps the plan from falling short. A yearly count of 100 over 30 days
		// gives 3.33, which is shown as 4 per day.
		double meiriGongKe = Math.ceil((double) Long.valueOf(nianduGongKe) / xDay);
		Log.e(TAG, "kbg, meiriGongKe:" + meiriGongKe);
		mMeiRiGongKeTv.setText("* 每日功课诵经次数：" + (long) meiriGongKe + "次");
	}

	/**
	 * Checks run in this order: content, begin date, begin against today, end date, begin before
	 * end, yearly count, then alarm time only when the checkbox is ticked. The first failure shows
	 * a toast and nothing is saved.
	 */
	private void saveSongJing() {
		String content = mInputTextEt.getText().toString().trim();
		if (content.length() <= 0) {
			Toast.makeText(this, "内容为空", Toast.LENGTH_SHORT).show();
			return;
		}

		String beginTime = mBeginTime.getText().toString().trim();
		String currentTime= Utils.getCurrentDate();
		if (beginTime.length() <= 0) {
			Toast.makeText(this, "开始时间为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Utils receives the chosen begin date and today's date from Utils.getCurrentDate, and a
		// false result blocks the save.
		if(!Utils.compareTimeWithCurrentTime(beginTime, currentTime)) {
			Toast.makeText(this, "开始时间需大于今天", Toast.LENGTH_SHORT).show();
			return;
		}


		String endTime = mEndTime.getText().toString().trim();
		if (endTime.length() <= 0) {
			Toast.makeText(this, "结束时间为空", Toast.LENGTH_SHORT).show();
			return;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		long millionBeginSeconds = 0;
		long millionEndSeconds = 0;
		try {
			millionBeginSeconds = sdf.parse(beginTime).getTime();
			millionEndSeconds = sdf.parse(endTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();

		}
		if (millionBeginSeconds >= millionEndSeconds) {
			Toast.makeText(this, "开始时间大于或者等于结束时间", Toast.LENGTH_SHORT).show();
			return;
		}

		String nianduGongKe = mNianDuGongKeEt.getText().toString().trim();
		if (nianduGongKe.length() <= 0) {
			Toast.makeText(this, "年度诵经次数为空", Toast.LENGTH_SHORT).show();
			return;
		}

		String alarmTime = mNaoLingTime.getText().toString().trim();
		if(mNaoLingCb.isChecked()&&alarmTime.length()<=0) {
			Toast.makeText(this, "闹铃时间为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Uses the same day count and ceiling as the preview, so the stored daily count matches
		// what the form showed.
		long xDay = Math.round((millionEndSeconds - millionBeginSeconds) / (60 * 60 * 24 * 1000.0));
		Log.e(TAG, "kbg, x day:" + xDay);

		double meiriGongKe = Math.ceil((double) Long.valueOf(nianduGongKe) / xDay);
		Log.e(TAG, "kbg, meiriGongKe:" + meiriGongKe);
		Log.e(TAG, "kbg, content:" + content);
		Log.e(TAG, "kbg, beginTime:" + beginTime);
		Log.e(TAG, "kbg, endTime:" + endTime);
		Log.e(TAG, "kbg, alarmTime:" + alarmTime);

		// The creation time in milliseconds, as a string, serves as the record id.
		String id = String.valueOf(System.currentTimeMillis());
		SongJingEntity entity = new SongJingEntity();
		entity.id = id;
		entity.content = content;
		entity.beginTime = beginTime;
		entity.endTime = endTime;
		// The int cast drops no value, because Math.ceil has already made the number whole.
		entity.meiriCiShu = String.valueOf((int) meiriGongKe);
		entity.nianduCiShu = nianduGongKe;

		// With the checkbox cleared, alarmTime stays unset on the entity even if a time was
		// picked.
		if (mNaoLingCb.isChecked()) {
			entity.alarmTime = alarmTime;
		}
		SongJingDbController.getInstance(this).insertSongJing(entity);

		// The screen closes only after the insert call has returned.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.select_begin_time_tv:
			showDialog(BEGIN_DATE_DIALOG_ID);
			break;
		case R.id.select_end_time_tv:
			showDialog(END_DATE_DIALOG_ID);
			break;
		case R.id.naoling_time_tv:
			showDialog(TIME_DIALOG_ID);
			break;
		case R.id.save_tv:
			saveSongJing();
			break;
		default:
			break;
		}
	}
}
