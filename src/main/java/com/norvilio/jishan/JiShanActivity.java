/*
 * Records one day's entries in five categories, each shown as a form section with one or two
 * number fields, a note field and a button, and stores them per day through JiShanDbController.
 * onCreate runs initMainView first, because againEnterJiShanPage reads the view fields it assigns.
 * againEnterJiShanPage then loads the record keyed by today's date and locks every section that
 * already has values. Each button goes through onClick to a save method. The save method checks
 * the inputs, locks the section, re-reads today's record, sets only its own fields and passes the
 * whole record to insertJiShan, so other sections' values travel along.
 */
package com.norvilio.jishan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvilio.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 积善  ---  页面
 */
public class JiShanActivity extends Activity implements OnClickListener{
	/**
	 * Log tag shared by the lifecycle and click logging below.
	 */
	private static final String TAG = "JiShanActivity";
	
	/**
	 * jishan_iv_back closes this screen; jishan_iv_share opens PunnaActivity. Both get their own
	 * anonymous listeners rather than the shared onClick.
	 */
	private ImageView jishan_iv_back, jishan_iv_share;
	
	/**
	 * Each section group below holds the number field or fields that a save requires, a button,
	 * and an optional note field. All are assigned in initMainView and are null before it runs.
	 */
	private EditText jishan_fuzhu_et_number;// 福祝
	private Button jishan_fuzhu_button;
	private EditText jishan_fuzhu_et_content;
	
	private EditText jishan_juanzeng_et_number_1;// 捐赠
	private EditText jishan_juanzeng_et_number_2;
	private Button jishan_juanzeng_button;
	private EditText jishan_juanzeng_et_content;
	
	private EditText jishan_yigong_et_number;// 义工
	private Button jishan_yigong_button;
	private EditText jishan_yigong_et_content;
	
	private EditText jishan_shihuan_et_number_1;// 拾还
	private EditText jishan_shihuan_et_number_2;
	private Button jishan_shihuan_button;
	private EditText jishan_shihuan_et_content;
	
	private EditText jishan_fangsheng_et_number_1;// 放生
	private EditText jishan_fangsheng_et_number_2;
	private Button jishan_fangsheng_button;
	private EditText jishan_fangsheng_et_content;
	
	/**
	 * Today's record as loaded once in againEnterJiShanPage. The save methods do not update it;
	 * they query the controller again instead.
	 */
	private JiShanEntity jiShanEntity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "VERBOSE");
		// The layout must be set before initMainView, since findViewById searches the content
		// view.
		setContentView(R.layout.activity_ji_shan);
		// Order matters: againEnterJiShanPage calls setText and setEnabled on fields that
		// initMainView assigns.
		initMainView();
		againEnterJiShanPage();
	}
	
	/** 初始化Main的View
	 */
	private void initMainView() {
		// Each cast must match the widget type in activity_ji_shan, or a ClassCastException is
		// thrown at startup.
		jishan_iv_back = (ImageView) findViewById(R.id.jishan_iv_back);
		jishan_iv_share = (ImageView) findViewById(R.id.jishan_iv_share);
		
		jishan_fuzhu_et_number = (EditText) findViewById(R.id.jishan_fuzhu_et_number);
		jishan_fuzhu_button = (Button) findViewById(R.id.jishan_fuzhu_button);
		jishan_fuzhu_et_content = (EditText) findViewById(R.id.jishan_fuzhu_et_content);
		
		jishan_juanzeng_et_number_1 = (EditText) findViewById(R.id.jishan_juanzeng_et_number_1);
		jishan_juanzeng_et_number_2 = (EditText) findViewById(R.id.jishan_juanzeng_et_number_2);
		jishan_juanzeng_button = (Button) findViewById(R.id.jishan_juanzeng_button);
		jishan_juanzeng_et_content = (EditText) findViewById(R.id.jishan_juanzeng_et_content);
		
		jishan_yigong_et_number = (EditText) findViewById(R.id.jishan_yigong_et_number);
		jishan_yigong_button = (Button) findViewById(R.id.jishan_yigong_button);
		jishan_yigong_et_content = (EditText) findViewById(R.id.jishan_yigong_et_content);
		
		jishan_shihuan_et_number_1 = (EditText) findViewById(R.id.jishan_shihuan_et_number_1);
		jishan_shihuan_et_number_2 = (EditText) findViewById(R.id.jishan_shihuan_et_number_2);
		jishan_shihuan_button = (Button) findViewById(R.id.jishan_shihuan_button);
		jishan_shihuan_et_content = (EditText) findViewById(R.id.jishan_shihuan_et_content);
		
		jishan_fangsheng_et_number_1 = (EditText) findViewById(R.id.jishan_fangsheng_et_number_1);
		jishan_fangsheng_et_number_2 = (EditText) findViewById(R.id.jishan_fangsheng_et_number_2);
		jishan_fangsheng_button = (Button) findViewById(R.id.jishan_fangsheng_button);
		jishan_fangsheng_et_content = (EditText) findViewById(R.id.jishan_fangsheng_et_content);
		
		// The five section buttons share this activity's onClick, which dispatches on the view id.
		jishan_fuzhu_button.setOnClickListener(this);
		jishan_juanzeng_button.setOnClickListener(this);
		jishan_yigong_button.setOnClickListener(this);
		jishan_shihuan_button.setOnClickListener(this);
		jishan_fangsheng_button.setOnClickListener(this);
		
		//返回 ---  页面
		jishan_iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing pops this screen and returns to whatever started it.
				JiShanActivity.this.finish();
			}
		});
		
		//跳转到 PunnaActivity ---  页面
		jishan_iv_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An explicit intent naming the target class, so no intent filter is needed.
				Intent intent = new Intent();
				intent.setClass(JiShanActivity.this, PunnaActivity.class);
				JiShanActivity.this.startActivity(intent);
			}
		});
	}

	/** 再次进入积善 ！
	 */
	private void againEnterJiShanPage() {
		// The day key is a year-month-day string from the device's default time zone, so a new
		// record starts at local midnight. The save methods build the same key, and it must stay
		// in the same format for lookups to match.
		Date date = new Date();
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = sdf.format(date);
		
		// A null result means nothing was saved today, and every section stays editable with empty
		// fields.
		jiShanEntity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(currentDate);
		if (jiShanEntity != null) {
			
			//福祝
			if (jiShanEntity.fuzhu_wei != null && jiShanEntity.fuzhu_wei.length() > 0) {
				jishan_fuzhu_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_fuzhu_et_number.setText(jiShanEntity.fuzhu_wei);
				// Disabling stops editing but keeps the restored text visible.
				jishan_fuzhu_et_number.setEnabled(false);
				jishan_fuzhu_et_content.setText(jiShanEntity.fuzhu_note);
				jishan_fuzhu_et_content.setEnabled(false);
			}
			
			//捐赠
			if (jiShanEntity.juanzeng_jian != null && jiShanEntity.juanzeng_jian.length() > 0
					&& jiShanEntity.juanzeng_yuan != null && jiShanEntity.juanzeng_yuan.length() > 0) {
				jishan_juanzeng_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_juanzeng_et_number_1.setText(jiShanEntity.juanzeng_jian);
				jishan_juanzeng_et_number_1.setEnabled(false);
				jishan_juanzeng_et_number_2.setText(jiShanEntity.juanzeng_yuan);
				jishan_juanzeng_et_number_2.setEnabled(false);
				jishan_juanzeng_et_content.setText(jiShanEntity.juanzeng_note);
				jishan_juanzeng_et_content.setEnabled(false);
			}
			
			//义工
			if (jiShanEntity.yigong_time != null && jiShanEntity.yigong_time.length() > 0) {
				jishan_yigong_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_yigong_et_number.setText(jiShanEntity.yigong_time);
				jishan_yigong_et_number.setEnabled(false);
				jishan_yigong_et_content.setText(jiShanEntity.yigong_note);
				jishan_yigong_et_content.setEnabled(false);
			}
			
			//拾还
			if (jiShanEntity.shihuan_jian != null && jiShanEntity.shihuan_jian.length() > 0
				&& jiShanEntity.shihuan_yuan != null && jiShanEntity.shihuan_yuan.length() > 0) {
				jishan_shihuan_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_shihuan_et_number_1.setText(jiShanEntity.shihuan_jian);
				jishan_shihuan_et_number_1.setEnabled(false);
				jishan_shihuan_et_number_2.setText(jiShanEntity.shihuan_yuan);
				jishan_shihuan_et_number_2.setEnabled(false);
				jishan_shihuan_et_content.setText(jiShanEntity.shihuan_note);
				jishan_shihuan_et_content.setEnabled(false);
			}
			
			//放生
			if (jiShanEntity.fangsheng_wei != null && jiShanEntity.fangsheng_wei.length() > 0
					&& jiShanEntity.fangsheng_yuan != null && jiShanEntity.fangsheng_yuan.length() > 0) {
				jishan_fangsheng_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_fangsheng_et_number_1.setText(jiShanEntity.fangsheng_wei);
				jishan_fangsheng_et_number_1.setEnabled(false);
				jishan_fangsheng_et_number_2.setText(jiShanEntity.fangsheng_yuan);
				jishan_fangsheng_et_number_2.setEnabled(false);
				jishan_fangsheng_et_content.setText(jiShanEntity.fangsheng_note);
				jishan_fangsheng_et_content.setEnabled(false);
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		// The five section buttons are the only views registered with this listener, so the
		// default branch is not reached from them.
		switch (v.getId()) {
			case R.id.jishan_fuzhu_button:// 福祝  --- button
				Log.e(TAG, "jishan_fuzhu_button1111111111111111" + jishan_fuzhu_button);
				saveFuZhu();
				break;
				
			case R.id.jishan_juanzeng_button:// 捐赠  --- button
				Log.e(TAG, "jishan_juanzeng_button2222222222222" + jishan_juanzeng_button);
				saveJuanZeng();
				break;
		
			case R.id.jishan_yigong_button:// 义工  --- button
				Log.e(TAG, "jishan_yigong_button33333333333" + jishan_yigong_button);
				saveYiGong();
				break;
				
			case R.id.jishan_shihuan_button:// 拾还  --- button
				Log.e(TAG, "jishan_shihuan_button4444444444444" + jishan_shihuan_button);
				saveShiHuan();
				break;
		
			case R.id.jishan_fangsheng_button:// 放生  --- button
				Log.e(TAG, "jishan_fangsheng_button585555555555555" + jishan_fangsheng_button);
				saveFangSheng();
				break;

			default:
				break;
		}
	}

	/** 福祝 --- 保存
	 */
	private void saveFuZhu() {
		// trim makes whitespace-only input count as empty. For example, "  " becomes "", the toast
		// is shown, and nothing is locked or saved.
		String fuzhu_wei = jishan_fuzhu_et_number.getText().toString().trim();
		if (fuzhu_wei.length() <= 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			
			String fuzhu_note = jishan_fuzhu_et_content.getText().toString().trim();
			
			// The section is locked before the database call. Clearing the listener means a second
			// tap on this button does nothing in this activity instance.
			jishan_fuzhu_et_number.setEnabled(false);
			jishan_fuzhu_et_content.setEnabled(false);
			jishan_fuzhu_button.setBackgroundResource(R.drawable.button_finish_bg);
			jishan_fuzhu_button.setOnClickListener(null);
			
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			// Same day-key format as in againEnterJiShanPage, so both read and write the same
			// record.
			String jishan_id = sdf.format(date);
			
			// This re-queries instead of using jiShanEntity, which is loaded once at start. That
			// way the record passed to insertJiShan includes whatever the controller returns for
			// today, such as another section saved earlier in this session.
			JiShanEntity entity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(jishan_id);
			if (entity == null) {
				entity = new JiShanEntity();
			}
			// The key is set even on a fetched record, so a new entity gets one before it is
			// stored.
			entity.jishan_id = jishan_id;
			entity.fuzhu_wei = fuzhu_wei;
			entity.fuzhu_note = fuzhu_note;
			// The whole entity is passed, so fields of other sections from the query go in
			// unchanged alongside the new values.
			JiShanDbController.getInstance(this).insertJiShan(entity);
		}
	}

	/** 捐赠  保存
	 */
	private void saveJuanZeng() {
		// Two-step check: the second field is read only after the first passes, and either being
		// empty shows the same toast with nothing locked or saved.
		String juanzeng_jian = jishan_juanzeng_et_number_1.getText().toString().trim();
		if (juanzeng_jian.length() <= 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			String juanzeng_yuan = jishan_juanzeng_et_number_2.getText().toString().trim();
			if (juanzeng_yuan.length() <= 0) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			}else {
				
				// All three fields are locked before the note is read. Disabling a field does not
				// clear its text, so the note is still read correctly afterward.
				jishan_juanzeng_et_number_1.setEnabled(false);
				jishan_juanzeng_et_number_2.setEnabled(false);
				jishan_juanzeng_et_content.setEnabled(false);
				
				// Same locking as the other sections: a finished background, and no further clicks
				// handled until the page is reopened.
				jishan_juanzeng_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_juanzeng_button.setOnClickListener(null);
				
				String juanzeng_note = jishan_juanzeng_et_content.getText().toString().trim();
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				String jishan_id = sdf.format(date);
				
				// Re-reads today's record so that earlier saves from other sections are kept in
				// the entity passed on below.
				JiShanEntity entity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(jishan_id);
				if (entity == null) {
					entity = new JiShanEntity();
				}
				entity.jishan_id = jishan_id;
				entity.juanzeng_jian = juanzeng_jian;
				entity.juanzeng_yuan = juanzeng_yuan;
				entity.juanzeng_note = juanzeng_note;
				JiShanDbController.getInstance(this).insertJiShan(entity);
			}
			
		}
	}

	/** 义工  保存
	 */
	private void saveYiGong() {
		// Single required field, checked the same way as in saveFuZhu. A whitespace-only value is
		// rejected after trim.
		String yigong_time = jishan_yigong_et_number.getText().toString().trim();
		if (yigong_time.length() <= 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			
			jishan_yigong_et_number.setEnabled(false);
			jishan_yigong_et_content.setEnabled(false);
			
			jishan_yigong_button.setBackgroundResource(R.drawable.button_finish_bg);
			jishan_yigong_button.setOnClickListener(null);
			
			// The note may be empty; only the time field is required for the section to count as
			// done on reload.
			String yigong_note = jishan_yigong_et_content.getText().toString().trim();
			
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String jishan_id = sdf.format(date);
			
			// Fetches or creates today's record, then overwrites only the two fields that belong
			// to this section.
			JiShanEntity entity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(jishan_id);
			if (entity == null) {
				entity = new JiShanEntity();
			}
			entity.jishan_id = jishan_id;
			entity.yigong_time = yigong_time;
			entity.yigong_note = yigong_note;
			JiShanDbController.getInstance(this).insertJiShan(entity);
		}
	}

	/** 拾还  保存
	 */
	private void saveShiHuan() {
		// Both fields are required here, matching the two-field check in againEnterJiShanPage that
		// decides whether this section reloads as done.
		String shihuan_jian = jishan_shihuan_et_number_1.getText().toString().trim();
		if (shihuan_jian.length() <= 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			String shihuan_yuan = jishan_shihuan_et_number_2.getText().toString().trim();
			if (shihuan_yuan.length() <= 0) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			}else {
				
				jishan_shihuan_et_number_1.setEnabled(false);
				jishan_shihuan_et_number_2.setEnabled(false);
				jishan_shihuan_et_content.setEnabled(false);
				
				jishan_shihuan_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_shihuan_button.setOnClickListener(null);
				
				// Read after the fields are disabled; the text is unaffected by setEnabled.
				String shihuan_note = jishan_shihuan_et_content.getText().toString().trim();
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				String jishan_id = sdf.format(date);
				
				// Another section's fields saved today come back with this query and are written
				// again unchanged.
				JiShanEntity entity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(jishan_id);
				if (entity == null) {
					entity = new JiShanEntity();
				}
				entity.jishan_id = jishan_id;
				entity.shihuan_jian = shihuan_jian;
				entity.shihuan_yuan = shihuan_yuan;
				entity.shihuan_note = shihuan_note;
				JiShanDbController.getInstance(this).insertJiShan(entity);
			}
		}
	}

	/** 放生  保存
	 */
	private void saveFangSheng() {
		// Same two-step check as saveJuanZeng. The first field is validated before the second is
		// read.
		String fangsheng_wei = jishan_fangsheng_et_number_1.getText().toString().trim();
		if (fangsheng_wei.length() <= 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}else {
			String fangsheng_yuan = jishan_fangsheng_et_number_2.getText().toString().trim();
			if (fangsheng_yuan.length() <= 0) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			}else {
				
				jishan_fangsheng_et_number_1.setEnabled(false);
				jishan_fangsheng_et_number_2.setEnabled(false);
				jishan_fangsheng_et_content.setEnabled(false);
				
				jishan_fangsheng_button.setBackgroundResource(R.drawable.button_finish_bg);
				jishan_fangsheng_button.setOnClickListener(null);
				
				// An empty note is stored as "", since trim of empty text gives an empty string,
				// not null.
				String fangsheng_note = jishan_fangsheng_et_content.getText().toString().trim();
				
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				String jishan_id = sdf.format(date);
				
				// Fetches or creates today's record so that only this section's three fields
				// change before the call below.
				JiShanEntity entity = JiShanDbController.getInstance(this).queryJiShanInfoByDate(jishan_id);
				if (entity == null) {
					entity = new JiShanEntity();
				}
				entity.jishan_id = jishan_id;
				entity.fangsheng_wei = fangsheng_wei;
				entity.fangsheng_yuan = fangsheng_yuan;
				entity.fangsheng_note = fangsheng_note;
				JiShanDbController.getInstance(this).insertJiShan(entity);
			}
		}
	}
	
}
