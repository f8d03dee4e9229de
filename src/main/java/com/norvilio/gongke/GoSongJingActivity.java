/*
 * Counts down a number of remaining repetitions for the record named by the "uid" extra, and
 * displays the "content" extra as text. Each tap on begin_songjing_rl lowers the count by one,
 * refreshes the label and writes the new count with today's date through
 * SongJingRecordDbController. When the count reaches zero, the overlay is hidden and a bundled
 * sound plays. The back button and overlay toggle behave the same way as on the countdown screen.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.R;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.utils.Utils;

public class GoSongJingActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "GoSongJingActivity";
    private TextView mLeftCiShuTv;
    private TextView mGuanDengTv;
    private MediaPlayer finishMp3Player;

    private int mLeftCishu;
    private String mUid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "VERBOSE");
        setContentView(R.layout.activity_go_songjing);
        mUid = getIntent().getStringExtra("uid");
        // The extra must be a decimal integer string; a missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        mLeftCishu = Integer.valueOf(getIntent().getStringExtra("leftCiShu"));
        initSongJingView();
    }

    private void initSongJingView() {
        ImageView backIv = (ImageView)findViewById(R.id.back_iv);
        backIv.setOnClickListener(this);

        mGuanDengTv = (TextView)findViewById(R.id.guandeng_tv);
        mGuanDengTv.setOnClickListener(this);

        TextView contentTv = (TextView)findViewById(R.id.content_tv);
        contentTv.setText(getIntent().getStringExtra("content"));

        mLeftCiShuTv = (TextView)findViewById(R.id.left_cishu_tv);
        mLeftCiShuTv.setText("今天剩余功课：" + mLeftCishu + "次");

        RelativeLayout beginSongJingRl = (RelativeLayout)findViewById(R.id.begin_songjing_rl);
        beginSongJingRl.setOnClickListener(this);

        // The player is reused for the completion sound and released in onDestroy.
        finishMp3Player = MediaPlayer.create(GoSongJingActivity.this, R.raw.finish_music);
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (finishMp3Player != null) {
            finishMp3Player.release();
            finishMp3Player = null;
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
            case R.id.begin_songjing_rl:
                // Taps at zero are ignored, so the count never goes negative. If the screen opens
                // with zero remaining, the sound never plays.
                if (mLeftCishu > 0) {
                    mLeftCishu --;
                    mLeftCiShuTv.setText("今天剩余功课：" + mLeftCishu + "次");
                    // The count is saved on every tap, so leaving mid-way keeps the progress made
                    // so far.
                    SongJingRecordDbController.getInstance(GoSongJingActivity.this).updateLeftCishuByUid(mUid, mLeftCishu, Utils.getCurrentDate());
                    // With a count of 1, one tap stores 0, hides the overlay and plays the sound.
                    // Later taps are ignored by the check above.
                    if (mLeftCishu <= 0) {
                        RelativeLayout guandengRl1 = (RelativeLayout)findViewById(R.id.guandeng_rl);
                        mGuanDengTv.setText("关灯");
                        guandengRl1.setVisibility(View.GONE);
                        finishMp3Player.start();
                    }
                }
                break;
            default:
                break;
        }
    }
}
