/*
 * Shows the day's SongJing, DaZuo and ChaoJing tasks and rebuilds the whole screen from the
 * database on every resume. refreshMainView first sets the current date, then adds a per-day
 * record for each configured item only if none exists yet, and reads the remaining counts back
 * into the views and totals. The DaZuo and ChaoJing sections appear only while today falls inside
 * their begin and end dates, as judged by compareTimeWithCurrentTime against mCurrentNianYueRi.
 * SongJingItemAdapter draws rows from mSongJingItemList, which refreshMainView refills in place
 * before notifying it.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen listing today's tasks; each "go" button opens the activity for its task, and the screen's
 * counts are rebuilt when it resumes.
 */
public class GongKeMainActivity extends Activity {

    private static final String TAG = "GongKeMainActivity";

    private ListView mSongJingListView;
    private TextView mGoDaZuoTv;
    private TextView mGoChaoJingTv;
    private TextView mDaZuoStatusTv;
    private TextView mDaZuoLeftTv;
    private TextView mChaoJingStatusTv;
    private TextView mChaoJingLeftTv;
    private RelativeLayout mDaZuoRl;
    private RelativeLayout mChaoJingRl;
    private RelativeLayout mSongjingLabelRl;
    private RelativeLayout mDaZuoLabelRl;
    private RelativeLayout mChaoJingLabelRl;

    private TextView mTotalSongJingNumTv;
    private TextView mTotalDaZuoNumTv;
    private TextView mTotalChaoJingNumTv;

    /**
     * Shared between refreshMainView, which clears and refills it, and the adapter, which reads it
     * by row position; the same list object is kept so the adapter never needs a new reference.
     */
    private List<SongJingEntity> mSongJingItemList = new ArrayList<SongJingEntity>();

    /**
     * Date as year-month-day without leading zeros, matching the "yyyy-M-d" pattern
     * compareTimeWithCurrentTime parses; set only by getCurrentDate, so it must run before any
     * date comparison.
     */
    private String mCurrentNianYueRi;

    /**
     * Shown only when no SongJing, DaZuo or ChaoJing settings exist at all.
     */
    private RelativeLayout mGoSettingGuideRl;
    /**
     * Shown only when every SongJing item and both other sections read as finished.
     */
    private RelativeLayout mFinishTaskGuideRl;

    private SongJingItemAdapter mSongJingItemAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "VERBOSE");
        setContentView(R.layout.activity_gongke_main);
        initGongKeMainView();
    }

    /**
     * Looks up views and attaches the listeners that never change; per-state listeners on the go
     * buttons are set later in refreshMainView.
     */
    private void initGongKeMainView() {
        ImageView backIv = (ImageView) findViewById(R.id.back_iv);
        backIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GongKeMainActivity.this.finish();
            }
        });

        ImageView gongke_iv_share = (ImageView) findViewById(R.id.gongke_iv_share);
        gongke_iv_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GongKeMainActivity.this, HomeWorkActivity.class);
                startActivity(intent);
            }
        });

        mSongJingListView = (ListView) findViewById(R.id.songjing_list_view);
        // Row clicks only log; getItemId always returns 0, so the logged id is 0 for every row.
        mSongJingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.i(TAG, "kbg, onItemClick, position:" + position + ", id:" + id);
            }

        });
        mSongJingItemAdapter = new SongJingItemAdapter();
        mSongJingListView.setAdapter(mSongJingItemAdapter);
        mSongJingListView.setFocusable(false);

        mGoDaZuoTv = (TextView) findViewById(R.id.go_dazuo_tv);
        mGoChaoJingTv = (TextView) findViewById(R.id.go_chaojing_tv);

        mDaZuoRl = (RelativeLayout) findViewById(R.id.dazuo_content_rl);
        mDaZuoStatusTv = (TextView) findViewById(R.id.dazuo_status_tv);
        mDaZuoLeftTv = (TextView) findViewById(R.id.dazuo_left_tv);

        mChaoJingRl = (RelativeLayout) findViewById(R.id.chaojing_content_rl);
        mChaoJingStatusTv = (TextView) findViewById(R.id.chaojing_status_tv);
        mChaoJingLeftTv = (TextView) findViewById(R.id.chaojing_left_tv);
        mSongjingLabelRl = (RelativeLayout) findViewById(R.id.songjing_label_rl);
        mDaZuoLabelRl = (RelativeLayout) findViewById(R.id.dazuo_label_rl);
        mChaoJingLabelRl = (RelativeLayout) findViewById(R.id.chaojing_label_rl);

        mTotalSongJingNumTv = (TextView) findViewById(R.id.total_songjing_num_tv);
        mTotalDaZuoNumTv = (TextView) findViewById(R.id.total_dazuo_num_tv);
        mTotalChaoJingNumTv = (TextView) findViewById(R.id.total_chaojing_num_tv);
        
        mGoSettingGuideRl = (RelativeLayout) findViewById(R.id.task_default_rl);
        mFinishTaskGuideRl = (RelativeLayout) findViewById(R.id.task_finish_rl);
    }

    /**
     * Refreshing here rather than in onCreate means counts changed in the opened task activities
     * show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshMainView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void refreshMainView() {
        // Sets mCurrentNianYueRi, which the song-jing query and the date checks below read, anew
        // on each resume, so a screen kept past midnight shows the new day.
        getCurrentDate();
        // 刷新诵经列表
        mSongJingItemList.clear();
        // Fills the list with the SongJing settings that apply to the current date.
        SongJingDbController.getInstance(this).queryAllSongJingListByTime(mSongJingItemList, mCurrentNianYueRi);
        // Each record starts with leftCiShu equal to the daily count; the conflict-ignoring insert
        // leaves an existing record for the same key unchanged, so repeated resumes do not reset
        // progress.
        for (int i = 0; i < mSongJingItemList.size(); i++) {
            SongJingRecordEntity entity = new SongJingRecordEntity();
            entity.id = mSongJingItemList.get(i).id;
            entity.currentTime = Utils.getCurrentDate();
            entity.meiriCiShu = mSongJingItemList.get(i).meiriCiShu;
            entity.nianduCiShu = mSongJingItemList.get(i).nianduCiShu;
            entity.leftCiShu = mSongJingItemList.get(i).meiriCiShu;
            // 如果主键不存在，则添加
            SongJingRecordDbController.getInstance(this).insertSongJingRecordConflictIgnore(entity);
        }
        // Overwrites each item's leftCiShu with the value stored in its record, so the list now
        // holds today's remaining counts.
        SongJingRecordDbController.getInstance(this).queryLeftTimeBySongJingList(mSongJingItemList);

        // Done count is the sum of daily minus remaining, e.g. items (10 daily, 3 left) and (5, 5)
        // give 7 + 0 = 7; Integer.valueOf throws NumberFormatException on a non-numeric count.
        int totalSongJingCishu = 0;
        for (int i = 0; i < mSongJingItemList.size(); i++) {
            int meiriCishuTmp = Integer.valueOf(mSongJingItemList.get(i).meiriCiShu);
            int leftTimeTmp = Integer.valueOf(mSongJingItemList.get(i).leftCiShu);
            totalSongJingCishu += (meiriCishuTmp - leftTimeTmp);
        }
        mTotalSongJingNumTv.setText("今日已诵经：" + totalSongJingCishu + "次");
        // Sizes the list to fit every row at 170/720 of the screen width; multiplying before
        // dividing keeps precision, e.g. 3 rows at 1080 px wide give 3*1080*170/720 = 765 px.
        mSongJingListView.getLayoutParams().height = mSongJingItemList.size()
                * getScreenWidth() * 170 / 720;
        if (mSongJingItemList.size() <= 0) {
            mSongjingLabelRl.setVisibility(View.GONE);
        } else {
            mSongjingLabelRl.setVisibility(View.VISIBLE);
        }
        // Called after the list is refilled and resized so the adapter redraws with the new
        // counts.
        mSongJingItemAdapter.notifyDataSetChanged();

        // 刷新打坐信息
        DaZuoEntity dazuoEntity = DaZuoDbController.getInstance(this).queryDaZuoInfoByContent();
        // Adds today's DaZuo record with the full daily minutes as remaining, again ignored when
        // one already exists.
        if (dazuoEntity != null) {
            DaZuoRecordEntity entity = new DaZuoRecordEntity();
            entity.currentTime = Utils.getCurrentDate();
            entity.meiriCiShu = dazuoEntity.meiriCiShu;
            entity.nianduCiShu = dazuoEntity.nianduCiShu;
            entity.leftCiShu = dazuoEntity.meiriCiShu;
            DaZuoDbRecordController.getInstance(this).insertDaZuoConflictIgnore(entity);
        }
        DaZuoRecordEntity daZuoRecordEntity = DaZuoDbRecordController.getInstance(this)
                .queryDaZuoInfoByCurrentDate(Utils.getCurrentDate());

        // Both the setting and today's record are needed; without either the section is hidden.
        if (dazuoEntity != null && daZuoRecordEntity != null) {
            // compareTimeWithCurrentTime is true only for a date strictly after today, so the
            // section shows when beginTime is on or before today and endTime is after today; on
            // the endTime day itself it is hidden.
            if (!compareTimeWithCurrentTime(dazuoEntity.beginTime)) {
                if (compareTimeWithCurrentTime(dazuoEntity.endTime)) {
                    mDaZuoRl.setVisibility(View.VISIBLE);
                    mDaZuoLabelRl.setVisibility(View.VISIBLE);
                    // leftCiShu here is the remaining DaZuo minutes for today.
                    long leftTime = Long.valueOf(daZuoRecordEntity.leftCiShu);

                    if (leftTime <= 0) {
                        mDaZuoLeftTv.setVisibility(View.GONE);
                        mDaZuoStatusTv.setText("功课已完成");
                        // Clearing the listener makes the finished button inert while its look
                        // changes.
                        mGoDaZuoTv.setOnClickListener(null);
                        mGoDaZuoTv.setBackgroundResource(R.drawable.button_finish_bg);
                    } else {
                        mDaZuoLeftTv.setVisibility(View.VISIBLE);
                        mDaZuoLeftTv.setText("需打坐" + leftTime + "分钟");
                        mDaZuoStatusTv.setText("还未做功课");
                        mGoDaZuoTv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "kbg, click go dazuo");
                                Intent intent = new Intent();
                                intent.setClass(GongKeMainActivity.this, GoDaZuoActivity.class);
                                // The record is read again at click time so the minutes passed are
                                // current; if it is gone nothing starts.
                                DaZuoRecordEntity daZuoRecordEntity = DaZuoDbRecordController
                                        .getInstance(GongKeMainActivity.this)
                                        .queryDaZuoInfoByCurrentDate(Utils.getCurrentDate());
                                if (daZuoRecordEntity != null) {
                                    intent.putExtra("dazuoTime", daZuoRecordEntity.leftCiShu);
                                    startActivity(intent);
                                }
                            }
                        });
                        mGoDaZuoTv.setBackgroundResource(R.drawable.button_bg);
                    }
                    // Minutes done are daily minus remaining, e.g. 30 daily with 10 left shows 20.
                    long meiriTimeTmp = Long.valueOf(daZuoRecordEntity.meiriCiShu);
                    mTotalDaZuoNumTv.setText("今日已打坐：" + (meiriTimeTmp - leftTime) + "分钟");
                } else {
                    mDaZuoRl.setVisibility(View.GONE);
                    mDaZuoLabelRl.setVisibility(View.GONE);
                }
            } else {
                mDaZuoRl.setVisibility(View.GONE);
                mDaZuoLabelRl.setVisibility(View.GONE);
            }
        } else {
            mDaZuoRl.setVisibility(View.GONE);
            mDaZuoLabelRl.setVisibility(View.GONE);
        }

        // 抄经
        ChaoJingEntity chaoJingEntity = ChaoJingDbController.getInstance(this)
                .queryChaoJingInfoByContent();
        // Unlike the other two, no ChaoJing record is added here, so today's record may be absent.
        if (chaoJingEntity != null) {
            if (!compareTimeWithCurrentTime(chaoJingEntity.beginTime)) {
                if (compareTimeWithCurrentTime(chaoJingEntity.endTime)) {
                    mChaoJingRl.setVisibility(View.VISIBLE);
                    mChaoJingLabelRl.setVisibility(View.VISIBLE);
                    ChaoJingRecordEntity chaoJingRecordEntity = ChaoJingDbRecordController
                            .getInstance(this).queryChaoJingInfoByCurrentDate(Utils.getCurrentDate());
                    // With no record the full daily count from the setting is used; with a record
                    // its meiriCiShu is used, while the done count comes from its totalCiShu.
                    long leftChaoJingTimes = 0;
                    if (chaoJingRecordEntity == null) {
                        leftChaoJingTimes = Long.valueOf(chaoJingEntity.meiriCiShu);
                    } else {
                        leftChaoJingTimes = Long.valueOf(chaoJingRecordEntity.meiriCiShu);
                    }
                    if (chaoJingRecordEntity == null) {
                        mTotalChaoJingNumTv.setText("今日已抄经：0篇");
                    } else {
                        int totalChaoJingCishu = Integer.valueOf(chaoJingRecordEntity.totalCiShu);
                        mTotalChaoJingNumTv.setText("今日已抄经：" + totalChaoJingCishu + "篇");
                    }
                    if (leftChaoJingTimes <= 0) {
                        mChaoJingStatusTv.setText("功课已完成");
                        mGoChaoJingTv.setOnClickListener(null);
                        mGoChaoJingTv.setBackgroundResource(R.drawable.button_finish_bg);
                        mChaoJingLeftTv.setVisibility(View.GONE);
                    } else {
                        mChaoJingStatusTv.setText("还未做功课");
                        mGoChaoJingTv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "kbg, click go chaojing");
                                Intent intent = new Intent();
                                intent.setClass(GongKeMainActivity.this, GoChaoJingActivity.class);
                                startActivity(intent);
                            }
                        });
                        mGoChaoJingTv.setBackgroundResource(R.drawable.button_bg);
                        mChaoJingLeftTv.setVisibility(View.VISIBLE);
                    }
                    // Set in both branches, though the text stays hidden when the count is zero or
                    // less.
                    mChaoJingLeftTv.setText("需抄经" + leftChaoJingTimes + "篇");
                } else {
                    mChaoJingRl.setVisibility(View.GONE);
                    mChaoJingLabelRl.setVisibility(View.GONE);
                }
            } else {
                mChaoJingRl.setVisibility(View.GONE);
                mChaoJingLabelRl.setVisibility(View.GONE);
            }
        } else {
            mChaoJingRl.setVisibility(View.GONE);
            mChaoJingLabelRl.setVisibility(View.GONE);
        }

        // Reads every SongJing setting regardless of date, so the setup guide is hidden once any
        // item exists even if none applies today.
        List<SongJingEntity> settingSongJingItemList = new ArrayList<SongJingEntity>();
        settingSongJingItemList.clear();
        SongJingDbController.getInstance(this).queryAllSongJingList(settingSongJingItemList);
        if (settingSongJingItemList.size() <= 0 && dazuoEntity == null && chaoJingEntity == null) {
            mGoSettingGuideRl.setVisibility(View.VISIBLE);
        } else {
            mGoSettingGuideRl.setVisibility(View.GONE);
        }
        
        // 是否全部功课都已完成
        boolean finishTaskGuide = true;
        // Any SongJing item with a count left clears the flag; an empty list leaves it true.
        for (int i = 0; i < mSongJingItemList.size(); i++) {
            int leftCiShu = Integer.valueOf(mSongJingItemList.get(i).leftCiShu);
            if (leftCiShu > 0) {
                finishTaskGuide = false;
            }
        }
        if (finishTaskGuide) {
            // DaZuo and ChaoJing are judged by the status text written above, so both must have
            // reached their finished branch.
            if (mDaZuoStatusTv.getText().toString().trim().equals("功课已完成") &&
                    mChaoJingStatusTv.getText().toString().trim().equals("功课已完成")) {
                mFinishTaskGuideRl.setVisibility(View.VISIBLE);
            } else {
                mFinishTaskGuideRl.setVisibility(View.GONE);
            }
        } else {
            mFinishTaskGuideRl.setVisibility(View.GONE);
        }
    }
    
    /**
     * Parses both dates with the same pattern and compares their millisecond values; if either
     * parse fails its value stays 0, so an unparsable time yields false.
     */
    private boolean compareTimeWithCurrentTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        long millionCompareSeconds = 0;
        long millionCurrentSeconds = 0;
        try {
            millionCompareSeconds = sdf.parse(time).getTime();
            millionCurrentSeconds = sdf.parse(mCurrentNianYueRi).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        if (millionCompareSeconds > millionCurrentSeconds) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Row data comes straight from mSongJingItemList; getItem and getItemId are not used by this
     * screen's logic.
     */
    private class SongJingItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSongJingItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, so listeners and backgrounds are set from scratch
            // for its position.
            View retval = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.main_songjing_item, null);

            TextView songJingContentTv = (TextView) retval.findViewById(R.id.songjing_content_tv);
            songJingContentTv.setText(mSongJingItemList.get(position).content);

            TextView songJingTipsTv = (TextView) retval.findViewById(R.id.songjing_tips_tv);
            int leftCiShu = Integer.valueOf(mSongJingItemList.get(position).leftCiShu);
            // Zero or a negative count both read as finished.
            if (leftCiShu <= 0) {
                songJingTipsTv.setText("功课已完成");
            } else {
                songJingTipsTv.setText("剩余功课：" + leftCiShu + "次");
            }

            TextView goSongJingTv = (TextView) retval.findViewById(R.id.go_songjing_tv);
            if (leftCiShu <= 0) {
                goSongJingTv.setOnClickListener(null);
                goSongJingTv.setBackgroundResource(R.drawable.button_finish_bg);
            } else {
                // Values are read from the list when clicked, so they reflect the latest refresh
                // rather than when the row was drawn.
                goSongJingTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "kbg, click go songjing");
                        Intent intent = new Intent();
                        intent.setClass(GongKeMainActivity.this, GoSongJingActivity.class);
                        intent.putExtra("uid", mSongJingItemList.get(position).id);
                        intent.putExtra("content", mSongJingItemList.get(position).content);
                        intent.putExtra("leftCiShu", mSongJingItemList.get(position).leftCiShu);
                        startActivity(intent);
                    }
                });
                goSongJingTv.setBackgroundResource(R.drawable.button_bg);
            }
            return retval;
        }

    }

    /**
     * Reads the calendar in the GMT+8 zone, stores the unpadded date in mCurrentNianYueRi and
     * returns a display string with the weekday; refreshMainView uses only the stored field.
     */
    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = String.valueOf(c.get(Calendar.MONTH) + 1);
        String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String way = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
        // DAY_OF_WEEK counts from Sunday as 1, so 1 maps to "天" and 2 through 7 to "一" through
        // "六", e.g. 4 gives "三".
        if ("1".equals(way)) {
            way = "天";
        } else if ("2".equals(way)) {
            way = "一";
        } else if ("3".equals(way)) {
            way = "二";
        } else if ("4".equals(way)) {
            way = "三";
        } else if ("5".equals(way)) {
            way = "四";
        } else if ("6".equals(way)) {
            way = "五";
        } else if ("7".equals(way)) {
            way = "六";
        }
        mCurrentNianYueRi = year + "-" + month + "-" + day;
        return year + "年" + month + "月" + day + "日 星期" + way;
    }

    /**
     * Width in pixels of the default display, used to size the SongJing list rows.
     */
    private int getScreenWidth() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        return width;
    }
}
