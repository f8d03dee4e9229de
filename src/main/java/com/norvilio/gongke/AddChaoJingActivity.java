/*
 * Collects a date range, a daily count and an optional alarm time, shows a live yearly total, and
 * inserts a ChaoJingEntity through ChaoJingDbController once Save passes validation. Clicks on the
 * begin, end and alarm text views open picker dialogs by id through showDialog. The picker
 * listeners write each choice into those text views as text. updateYearGongKeCiShu and
 * saveChaoJing read the text back instead of keeping separate date fields, so the "yyyy-M-d"
 * pattern they parse must match what the listeners write.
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
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddChaoJingActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "AddChaoJingActivity";
	
	private TextView mBeginTime;
	private TextView mEndTime;
	private TextView mNaoLingTime;
	private TextView mYearGongKeTv;
	private EditText mMeiRiGongKeEt;
	private CheckBox mNaoLingCb;
	private TextView mSaveChaoJing;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so
	 * each must stay distinct.
	 */
	private static final int TIME_DIALOG_ID =1;
	private static final int BEGIN_DATE_DIALOG_ID = 2;
	private static final int END_DATE_DIALOG_ID = 3;
	
	/**
	 * Seed values for the pickers, taken from the current time in initAddChaoJingView. The date
	 * fields are never changed later, so both date pickers reopen on today. mHour and mMinute are
	 * overwritten by mTimeSetListener, so the time picker reopens on the last chosen time.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "VERBOSE");
        setContentView(R.layout.activity_add_chaojing);
        
        initAddChaoJingView();
    }
	
	private void initAddChaoJingView() {
    	ImageView backIv = (ImageView) findViewById(R.id.back_iv);
    	backIv.setOnClickListener(this);
    	
    	final Calendar c = Calendar.getInstance();
    	mYear = c.get(Calendar.YEAR);
    	mMonth = c.get(Calendar.MONTH);
    	mDay = c.get(Calendar.DAY_OF_MONTH);
    	mHour = c.get(Calendar.HOUR_OF_DAY);
    	mMinute = c.get(Calendar.MINUTE);
    	
    	mMeiRiGongKeEt = (EditText) findViewById(R.id.meiri_gongke_et);
    	// Recomputes after every edit, so clearing the field drops the shown total back to 0.
    	mMeiRiGongKeEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.e(TAG, "kbg, afterTextChanged, s:" + s.toString().trim());
				updateYearGongKeCiShu();
			}
		});
    	
    	mBeginTime = (TextView) findViewById(R.id.select_begin_time_tv);
    	mBeginTime.setOnClickListener(this);
    	
    	mEndTime = (TextView) findViewById(R.id.select_end_time_tv);
    	mEndTime.setOnClickListener(this);
    	
    	mNaoLingTime = (TextView) findViewById(R.id.naoling_time_tv);
    	mNaoLingTime.setOnClickListener(this);
    	
    	mNaoLingCb = (CheckBox) findViewById(R.id.naoling_cb);
    	
    	mYearGongKeTv = (TextView) findViewById(R.id.year_gongke_cishu_tv);
    	
    	mSaveChaoJing = (TextView) findViewById(R.id.save_tv);
    	mSaveChaoJing.setOnClickListener(this);
	}
	
	/**
	 * DatePicker months are zero-based, hence the +1: March arrives as 2 and is written as 3.
	 * Nothing is zero-padded, which is why the parser uses single M and d.
	 */
	private DatePickerDialog.OnDateSetListener mBeginDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mBeginTime.setText((year) + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			updateYearGongKeCiShu();
		}
	};
	
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mEndTime.setText((year) + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
			updateYearGongKeCiShu();
		}
	};
	
	/**
	 * Shows the time without padding, so hour 9 and minute 5 appear as "9:5".
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mHour = hourOfDay;
            mMinute = minute;
            mNaoLingTime.setText(hourOfDay + ":" + minute);
        }
    };

    /**
     * Called the first time each id is shown, after which the dialog is reused. Unknown ids give
     * null, and the final true selects 24-hour mode.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case TIME_DIALOG_ID:
            return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
        case BEGIN_DATE_DIALOG_ID:
        	return new DatePickerDialog(this, mBeginDateSetListener, mYear, mMonth, mDay);
        case END_DATE_DIALOG_ID:
        	return new DatePickerDialog(this, mEndDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }

    /**
     * Runs before every showing of a reused dialog and resets its picker to the stored fields
     * rather than its last scrolled value.
     */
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
        }
    }
    
    /**
     * Shows 0 when the daily count, begin or end is empty, or when begin is not before end.
     * Otherwise it shows the daily count times the whole days between the dates. For example,
     * dates 10 days apart give 864,000,000 / 86,400,000 = 10 days, and a daily count of 3 shows
     * 30.
     */
    private void updateYearGongKeCiShu() {
    	String meiriGongKe = mMeiRiGongKeEt.getText().toString().trim();
    	if (meiriGongKe.length() <= 0) {
    		mYearGongKeTv.setText("* 年度功课抄经篇数：0次");
    		
    	} else {
    		String beginTime = mBeginTime.getText().toString().trim();
    		if (beginTime.length() <= 0) {
    			mYearGongKeTv.setText("* 年度功课抄经篇数：0次");
    		} else {
    			String endTime = mEndTime.getText().toString().trim();
    			if (endTime.length() <= 0) {
        			mYearGongKeTv.setText("* 年度功课抄经篇数：0次");
        		} else {
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        			long millionBeginSeconds = 0;
        			long millionEndSeconds = 0;
    				// A parse failure is only printed. If begin fails, both values stay 0; if end
    				// fails, only end stays 0. Either way the check below shows 0.
    				try {
    					millionBeginSeconds = sdf.parse(beginTime).getTime();
    					millionEndSeconds = sdf.parse(endTime).getTime();
    				} catch (ParseException e) {
    					e.printStackTrace();
    				}
    				
    				if (millionBeginSeconds >= millionEndSeconds) {
    					mYearGongKeTv.setText("* 年度功课抄经篇数：0次");
    				} else {
    					// Integer division drops any part day, so a span a few hours short of
    					// whole days counts one day less.
    					long xDay = (millionEndSeconds - millionBeginSeconds) / (24 * 60 * 60 * 1000);
    					Log.e(TAG, "kbg, x day:" + xDay);

    					// Long.valueOf throws NumberFormatException when the text is not a whole
    					// number, and nothing here catches it.
    					double nianduTotalGongKeNum = Math.ceil(Long.valueOf(meiriGongKe) * xDay);
    					Log.e(TAG, "kbg, meiriGongKe:" + nianduTotalGongKeNum);
    					mYearGongKeTv.setText("* 年度功课抄经篇数：" + (long)nianduTotalGongKeNum + "次");
    				}
        		}
    		}
    	}
    }
    
    /**
     * Validates in a fixed order and stops at the first failure with a toast. The order is: begin
     * set, begin accepted by Utils.compareTimeWithCurrentTime, end set, begin before end, daily
     * count set, and an alarm time set if the box is ticked. Only then does it insert and close
     * the screen.
     */
    private void saveChaoJing() {
    	String beginTime = mBeginTime.getText().toString().trim();
		if (beginTime.length() <= 0) {
			Toast.makeText(AddChaoJingActivity.this, "开始时间为空", Toast.LENGTH_SHORT).show();
		} else {
			// Only a false result stops the save; true falls through to the end-date check.
			if (Utils.compareTimeWithCurrentTime(beginTime, Utils.getCurrentDate())) {
				
			} else {
				Toast.makeText(AddChaoJingActivity.this, "开始时间需大于今天", Toast.LENGTH_SHORT).show();
				return;
			}
			String endTime = mEndTime.getText().toString().trim();
			if (endTime.length() <= 0) {
				Toast.makeText(AddChaoJingActivity.this, "结束时间为空", Toast.LENGTH_SHORT).show();
			} else {
				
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
					Toast.makeText(AddChaoJingActivity.this, "开始时间大于或者等于结束时间", Toast.LENGTH_SHORT).show();
				} else {
				
					String meiriGongKe = mMeiRiGongKeEt.getText().toString().trim();
					if (meiriGongKe.length() <= 0) {
						Toast.makeText(AddChaoJingActivity.this, "每日抄经篇数为空", Toast.LENGTH_SHORT).show();
					} else {
						String alarmTime = mNaoLingTime.getText().toString().trim();
						if (mNaoLingCb.isChecked()) {
							if (alarmTime.length() <= 0) {
								Toast.makeText(AddChaoJingActivity.this, "闹铃时间为空", Toast.LENGTH_SHORT).show();
								return;
							}
						}
    					
    					// Repeats the day count and total from updateYearGongKeCiShu, so the
    					// stored yearly value matches the one on screen.
    					long xDay = (millionEndSeconds - millionBeginSeconds) / (24 * 60 * 60 * 1000);
    					Log.e(TAG, "kbg, x day:" + xDay);
    					double nianduTotalGongKeNum = Math.ceil(Long.valueOf(meiriGongKe) * xDay);
						Log.e(TAG, "kbg, nianduTotalGongKeNum:" + nianduTotalGongKeNum);
						Log.e(TAG, "kbg, beginTime:" + beginTime);
						Log.e(TAG, "kbg, endTime:" + endTime);
						Log.e(TAG, "kbg, alarmTime:" + alarmTime);
						ChaoJingEntity entity = new ChaoJingEntity();
						entity.beginTime = beginTime;
						entity.endTime = endTime;
						entity.meiriCiShu = meiriGongKe;
						entity.nianduCiShu = String.valueOf((int)nianduTotalGongKeNum);
						// With the box unticked, alarmTime is left unassigned even if the text
						// view holds a time.
						if (mNaoLingCb.isChecked()) {
							entity.alarmTime = alarmTime;
						}
						ChaoJingDbController.getInstance(AddChaoJingActivity.this).insertChaoJing(entity);
						finish();
					}
				}
			}
		}
    }
    
    /**
     * Single click handler for the back arrow, the three picker text views and Save, routed by
     * view id.
     */
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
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
    		saveChaoJing();
    		break;
    	}
    }
}
