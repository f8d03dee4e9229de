/*
 * Collects a date range, a daily number of minutes and an optional alarm time, and shows a live
 * yearly total labelled in minutes. When Save passes validation it inserts a DaZuoEntity through
 * DaZuoDbController. Each picker dialog, opened by id from onClick, writes its result into a text
 * view. updateYearGongKeCiShu and saveDaZuo parse that text with the "yyyy-M-d" pattern, so the
 * listeners' output format and the parser must stay in step.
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
import com.norvilio.database.DaZuoDbController;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddDaZuoActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "AddDaZuoActivity";
	
	private TextView mBeginTime;
	private TextView mEndTime;
	private TextView mNaoLingTime;
	private TextView mYearGongKeTv;
	private EditText mMeiRiGongKeEt;
	private CheckBox mNaoLingCb;
	private TextView mSaveDaZuo;
	
	/**
	 * Ids shared by showDialog, onCreateDialog and onPrepareDialog; they must differ from one
	 * another.
	 */
	private static final int TIME_DIALOG_ID =1;
	private static final int BEGIN_DATE_DIALOG_ID = 2;
	private static final int END_DATE_DIALOG_ID = 3;
	
	/**
	 * Set from the current time in initAddDaZuoView and used only to seed pickers. The dates never
	 * change afterwards, so date pickers always reopen on today. The time is updated by
	 * mTimeSetListener, so the next time picker opens at the last pick.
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
        setContentView(R.layout.activity_add_dazuo);
        
        initAddDaZuoView();
    }
	
	private void initAddDaZuoView() {
    	ImageView backIv = (ImageView) findViewById(R.id.back_iv);
    	backIv.setOnClickListener(this);
    	
    	final Calendar c = Calendar.getInstance();
    	mYear = c.get(Calendar.YEAR);
    	mMonth = c.get(Calendar.MONTH);
    	mDay = c.get(Calendar.DAY_OF_MONTH);
    	mHour = c.get(Calendar.HOUR_OF_DAY);
    	mMinute = c.get(Calendar.MINUTE);
    	
    	mMeiRiGongKeEt = (EditText) findViewById(R.id.meiri_gongke_et);
    	// Each edit refreshes the yearly total, and an emptied field shows 0.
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
    	
    	mSaveDaZuo = (TextView) findViewById(R.id.save_tv);
    	mSaveDaZuo.setOnClickListener(this);
	}
	
	/**
	 * monthOfYear counts from 0, so 0 becomes 1 in the text. Values are unpadded to match the
	 * single-letter M and d of the parser.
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
	 * Keeps the pick for the next opening and displays it unpadded, so hour 7 and minute 3 read
	 * "7:3".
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
     * Invoked only on the first showDialog for an id, after which that dialog is reused. It
     * returns null for an unrecognised id, and true requests a 24-hour clock.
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
     * Resets a reused dialog to the stored fields before each showing.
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
     * Falls back to 0 when any input is empty or begin is not before end. Otherwise it multiplies
     * the daily minutes by the whole days in the span. For example, 30 minutes over dates 7 days
     * apart gives 604,800,000 / 86,400,000 = 7, so 210 is shown.
     */
    private void updateYearGongKeCiShu() {
    	String meiriGongKe = mMeiRiGongKeEt.getText().toString().trim();
    	if (meiriGongKe.length() <= 0) {
    		mYearGongKeTv.setText("* 年度功课打坐时长：0分钟");
    		
    	} else {
    		String beginTime = mBeginTime.getText().toString().trim();
    		if (beginTime.length() <= 0) {
    			mYearGongKeTv.setText("* 年度功课打坐时长：0分钟");
    		} else {
    			String endTime = mEndTime.getText().toString().trim();
    			if (endTime.length() <= 0) {
        			mYearGongKeTv.setText("* 年度功课打坐时长：0分钟");
        		} else {
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        			long millionBeginSeconds = 0;
        			long millionEndSeconds = 0;
    				// A failed parse is just printed. An unparsed begin leaves both values at 0,
    				// and an unparsed end leaves end at 0, so the branch below displays 0.
    				try {
    					millionBeginSeconds = sdf.parse(beginTime).getTime();
    					millionEndSeconds = sdf.parse(endTime).getTime();
    				} catch (ParseException e) {
    					e.printStackTrace();
    				}
    				
    				if (millionBeginSeconds >= millionEndSeconds) {
    					mYearGongKeTv.setText("* 年度功课打坐时长：0分钟");
    				} else {
    					// Truncating division: a span short of a whole final day by any amount
    					// loses that day.
    					long xDay = (millionEndSeconds - millionBeginSeconds) / (24 * 60 * 60 * 1000);
    					Log.e(TAG, "kbg, x day:" + xDay);

    					// A daily value that is not a whole number makes Long.valueOf throw
    					// NumberFormatException, which is not caught here.
    					double nianduTotalGongKeNum = Math.ceil(Long.valueOf(meiriGongKe) * xDay);
    					Log.e(TAG, "kbg, meiriGongKe:" + nianduTotalGongKeNum);
    					mYearGongKeTv.setText("* 年度功课打坐时长：" + (long)nianduTotalGongKeNum + "分钟");
    				}
        		}
    		}
    	}
    }
    
    /**
     * Each check shows a toast and stops on failure, in this order: begin present, begin accepted
     * by Utils.compareTimeWithCurrentTime, end present, begin earlier than end, daily minutes
     * present, and alarm time present if the box is checked. Passing all of them stores the entity
     * and finishes.
     */
    private void saveDaZuo() {
    	String beginTime = mBeginTime.getText().toString().trim();
		if (beginTime.length() <= 0) {
			Toast.makeText(AddDaZuoActivity.this, "开始时间为空", Toast.LENGTH_SHORT).show();
		} else {
			// The empty branch means a true result simply continues to the end-date check.
			if (Utils.compareTimeWithCurrentTime(beginTime, Utils.getCurrentDate())) {
				
			} else {
				Toast.makeText(AddDaZuoActivity.this, "开始时间需大于今天", Toast.LENGTH_SHORT).show();
				return;
			}
			String endTime = mEndTime.getText().toString().trim();
			if (endTime.length() <= 0) {
				Toast.makeText(AddDaZuoActivity.this, "结束时间为空", Toast.LENGTH_SHORT).show();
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
					Toast.makeText(AddDaZuoActivity.this, "开始时间大于或者等于结束时间", Toast.LENGTH_SHORT).show();
				} else {
				
					String meiriGongKe = mMeiRiGongKeEt.getText().toString().trim();
					if (meiriGongKe.length() <= 0) {
						Toast.makeText(AddDaZuoActivity.this, "每日打坐时间为空", Toast.LENGTH_SHORT).show();
					} else {
						String alarmTime = mNaoLingTime.getText().toString().trim();
						if (mNaoLingCb.isChecked()) {
							if (alarmTime.length() <= 0) {
								Toast.makeText(AddDaZuoActivity.this, "闹铃时间为空", Toast.LENGTH_SHORT).show();
								return;
							}
						}
    					
    					// Same arithmetic as updateYearGongKeCiShu, keeping the saved yearly value
    					// equal to the displayed one.
    					long xDay = (millionEndSeconds - millionBeginSeconds) / (24 * 60 * 60 * 1000);
    					Log.e(TAG, "kbg, x day:" + xDay);
    					double nianduTotalGongKeNum = Math.ceil(Long.valueOf(meiriGongKe) * xDay);
						Log.e(TAG, "kbg, nianduTotalGongKeNum:" + nianduTotalGongKeNum);
						Log.e(TAG, "kbg, beginTime:" + beginTime);
						Log.e(TAG, "kbg, endTime:" + endTime);
						Log.e(TAG, "kbg, alarmTime:" + alarmTime);
						DaZuoEntity entity = new DaZuoEntity();
						entity.beginTime = beginTime;
						entity.endTime = endTime;
						entity.meiriCiShu = meiriGongKe;
						entity.nianduCiShu = String.valueOf((int)nianduTotalGongKeNum);
						// An unchecked box leaves alarmTime unset whatever the text view shows.
						if (mNaoLingCb.isChecked()) {
							entity.alarmTime = alarmTime;
						}
						DaZuoDbController.getInstance(AddDaZuoActivity.this).insertDaZuo(entity);
						finish();
					}
				}
			}
		}
    }
    
    /**
     * One handler for back, the three picker text views and Save, dispatched on view id.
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
    		saveDaZuo();
    		break;
    	}
    }
}
