/*
 * Lets the user copy out scripture one entry at a time while counting down today's remaining
 * quota, then saves the day's progress as one ChaoJingRecordEntity. The starting count comes from
 * today's record when one exists, otherwise from the daily count of the ChaoJing plan. Each
 * accepted save decrements mLeftTime, appends the entry to the record and passes the whole record
 * to ChaoJingDbRecordController. Reaching zero plays a finish sound. The history screen is opened
 * from here and reads the same records.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.utils.Utils;

public class GoChaoJingActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "GoChaoJingActivity";

	private TextView mLeftTimeTv;
	private long mLeftTime;
	/**
	 * Holds today's record, or null until the first save of the day; after that the same object is
	 * updated on every later save.
	 */
	private ChaoJingRecordEntity mRecordEntity;
	private EditText mInputTextEt;
	private MediaPlayer finishMp3Player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "VERBOSE");
		setContentView(R.layout.activity_go_chaojing);

		mRecordEntity = ChaoJingDbRecordController.getInstance(this).queryChaoJingInfoByCurrentDate(
				Utils.getCurrentDate());
		if (mRecordEntity == null) {
			ChaoJingEntity chaoJingEntity = ChaoJingDbController.getInstance(this).queryChaoJingInfoByContent();
			mLeftTime = Long.valueOf(chaoJingEntity.meiriCiShu);
		} else {
			// A record's meiriCiShu holds the remaining count written by the last save, not the
			// daily target, so reopening the screen resumes where the user stopped.
			mLeftTime = Long.valueOf(mRecordEntity.meiriCiShu);
		}

		initChaoJingView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player created in initChaoJingView and drops the reference.
		if (finishMp3Player != null) {
			finishMp3Player.release();
			finishMp3Player = null;
		}
	}

	private void initChaoJingView() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);

		TextView chaoJingHistoryTv = (TextView) findViewById(R.id.chaojing_history_tv);
		chaoJingHistoryTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go chaojing history");
				Intent intent = new Intent();
				intent.setClass(GoChaoJingActivity.this, ChaoJingHistoryActivity.class);
				startActivity(intent);
			}
		});

		mLeftTimeTv = (TextView) findViewById(R.id.left_time_tv);
		mLeftTimeTv.setText("今天功课剩余:" + mLeftTime + "篇");
		mInputTextEt = (EditText) findViewById(R.id.input_name_et);

		TextView saveChaoJingTv = (TextView) findViewById(R.id.save_tv);
		saveChaoJingTv.setOnClickListener(this);

		finishMp3Player = MediaPlayer.create(this, R.raw.finish_music);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.save_tv:
			if (mInputTextEt.getText().toString().trim().length() <= 0) {
				Toast.makeText(this, "请输入经文内容", Toast.LENGTH_SHORT).show();
				return;
			}

			// Once the quota is used up, further entries are refused, so saves stop at zero.
			if (mLeftTime <= 0) {
				Toast.makeText(this, "今日抄经任务已经完成", Toast.LENGTH_SHORT).show();
				return;
			}

			mLeftTime = mLeftTime - 1;
			mLeftTimeTv.setText("今天功课剩余:" + mLeftTime + "篇");

			// The sound plays on the save that takes the count from 1 to 0; the guard above then
			// blocks any later save.
			if (mLeftTime <= 0) {
				finishMp3Player.start();
			}

			if (mRecordEntity == null) {
				mRecordEntity = new ChaoJingRecordEntity();
				mRecordEntity.content = mInputTextEt.getText().toString().trim();
				mRecordEntity.currentTime = Utils.getCurrentDate();
				mRecordEntity.currentTimeWithWeek = Utils.getCurrentDateWithWeek();
				mRecordEntity.meiriCiShu = String.valueOf(mLeftTime);
				mRecordEntity.totalCiShu = String.valueOf(1);
			} else {
				// Entries are joined with "<>", which the history screen turns back into
				// paragraphs. With a quota of 3, saving "a" and then "b" leaves content "a<>b",
				// meiriCiShu "1" and totalCiShu "2".
				mRecordEntity.content = mRecordEntity.content + "<>" + mInputTextEt.getText().toString().trim();
				mRecordEntity.currentTime = Utils.getCurrentDate();
				mRecordEntity.currentTimeWithWeek = Utils.getCurrentDateWithWeek();
				mRecordEntity.meiriCiShu = String.valueOf(mLeftTime);
				int totalCishu = Integer.valueOf(mRecordEntity.totalCiShu);
				mRecordEntity.totalCiShu = String.valueOf(totalCishu + 1);
			}
			// The full record is sent on every save, whether it is the first save of the day or a
			// later one.
			ChaoJingDbRecordController.getInstance(this).insertChaoJingRecord(mRecordEntity);
			// Clearing the field means the next copy has to be typed in full before it can be
			// saved.
			mInputTextEt.setText("");
			break;
		default:
			break;
		}
	}
}
