/*
 * Runs a countdown measured in whole minutes, taking its starting length from the launching
 * intent's "dazuoTime" extra. It shows the minutes left and lets the user start or pause the
 * countdown, toggle the guandeng_rl overlay, or leave the screen. Each onTick and the final
 * onFinish write the remaining minutes to today's row through DaZuoDbRecordController. Pausing
 * cancels the timer, and the next start builds a new one from the last stored mLeftTime. onDestroy
 * cancels the timer before it releases the sound player.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.R;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.utils.Utils;

public class GoDaZuoActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "GoDaZuoActivity";
    private int mLeftTime;
    private TextView mGuanDengTv;
    private TextView mLeftTimeTv;
    private TextView mBeginDaZuoTv;
    private CountDownTimer mCountDownTimer;
    private MediaPlayer finishMp3Player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "VERBOSE");
        setContentView(R.layout.activity_go_dazuo);
        // The extra must be a decimal integer string; a missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException here, before any view is set up.
        mLeftTime = Integer.valueOf(getIntent().getStringExtra("dazuoTime"));
        initDaZuoView();
    }

    private void initDaZuoView() {
        ImageView backIv = (ImageView)findViewById(R.id.back_iv);
        backIv.setOnClickListener(this);

        mGuanDengTv = (TextView)findViewById(R.id.guandeng_tv);
        mGuanDengTv.setOnClickListener(this);

        mLeftTimeTv = (TextView)findViewById(R.id.left_time_tv);
        mLeftTimeTv.setText(mLeftTime + "分钟");

        mBeginDaZuoTv = (TextView)findViewById(R.id.begin_dazuo_tv);
        mBeginDaZuoTv.setOnClickListener(this);

        // The player is created once per screen and reused by onFinish, then released in
        // onDestroy.
        finishMp3Player = MediaPlayer.create(GoDaZuoActivity.this, R.raw.finish_music);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops any later tick or finish callback from touching views, the
        // database or the released player.
        stopCountDown();
        if (finishMp3Player != null) {
            finishMp3Player.release();
            finishMp3Player = null;
        }
    }

    private void beginCountDown(final int totalMinute) {
        // Cancelling the old timer first keeps two timers from writing mLeftTime and the database
        // at the same time.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // The total is in milliseconds and the tick interval is one minute, so totalMinute 10
        // gives 600000 ms with a tick every 60000 ms.
        mCountDownTimer = new CountDownTimer(1000 * 60 * totalMinute, 1000 * 60) {
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time. For example, 599990 ms gives
                // mLeftTime 9 but displays 10, while the database gets the floored 9, which is
                // also what a resume restarts from.
                mLeftTime = (int)(millisUntilFinished / (1000 * 60));
                mLeftTimeTv.setText((mLeftTime + 1) + "分钟");
                Log.e(TAG, "kbg, left time:" + mLeftTime);
                DaZuoDbRecordController.getInstance(GoDaZuoActivity.this).updateLeftTimeByCurrentDate(Utils.getCurrentDate(), mLeftTime);
            }

            public void onFinish() {
                mLeftTime = 0;
                mLeftTimeTv.setText(mLeftTime + "分钟");
                Log.e(TAG, "kbg, left time, onFinish():" + mLeftTime);
                DaZuoDbRecordController.getInstance(GoDaZuoActivity.this).updateLeftTimeByCurrentDate(Utils.getCurrentDate(), mLeftTime);
                RelativeLayout guandengRl = (RelativeLayout)findViewById(R.id.guandeng_rl);
                // Resetting the label to 关灯 matches the now-hidden overlay, so the next tap on it
                // shows the overlay again.
                mGuanDengTv.setText("关灯");
                guandengRl.setVisibility(View.GONE);
                finishMp3Player.start();
            }
         };
         mCountDownTimer.start();
    }

    private void stopCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.guandeng_tv:
                RelativeLayout guandengRl = (RelativeLayout)findViewById(R.id.guandeng_rl);
                // click button of "guan deng"
                if (mGuanDengTv.getText().toString().trim().equals("关灯")) {
                    mGuanDengTv.setText("开灯");
                    guandengRl.setVisibility(View.VISIBLE);
                } else {
                    mGuanDengTv.setText("关灯");
                    guandengRl.setVisibility(View.GONE);
                }
                break;
            case R.id.begin_dazuo_tv:
                // The button text records whether the timer runs: 开始打坐 means stopped, and any
                // other text means running.
                if (mBeginDaZuoTv.getText().toString().trim().equals("开始打坐")) {
                    mBeginDaZuoTv.setText("暂停打坐"); 
                    beginCountDown(mLeftTime);
                } else {
                    mBeginDaZuoTv.setText("开始打坐"); 
                    // stopCountDown leaves mLeftTime untouched, so the next start resumes from the
                    // minutes recorded at the last tick.
                    stopCountDown();
                }
                break;
            default:
                break;
        }
    }
}
