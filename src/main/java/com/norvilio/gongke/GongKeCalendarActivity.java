/*
 * Builds a month calendar and summary totals for three daily task types, songjing, dazuo and
 * chaojing, from plans and per-day records read once from the database controllers. onCreate runs
 * initCalendarView, which loads the lists, fills the per-day maps for the month held in mCd,
 * writes yearly, current-period and finished totals into nine text views, and wires up the
 * calendar card and its popup. updateTaskDayMap turns plans and records into one EveryDayData per
 * day, plus a status string per day that the card uses for backgrounds. Tapping a day looks up its
 * data by date key and shows it in the popup, while the month arrows move mCd and rebuild both
 * maps before passing them to the card.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.OnCellItemClick;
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
import com.norvilio.model.EveryDayData;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the back arrow and the two month arrows; calendar cell taps
 * go to a separate anonymous listener set in initCalendarView.
 */
public class GongKeCalendarActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CalendarActivity";
    /**
     * Month the calendar shows; it starts at now and onClick moves it one month at a time, so
     * updateTaskDayMap reads its year and month on every rebuild.
     */
    private Calendar mCd;
    /**
     * Day-detail popup, built at the end of initCalendarView and shown by popCalendarInfoView.
     */
    private PopupWindow mCalendarHitPopupWindow;
    private CalendarCard mCalendarCardView;
    private TextView mCalendarPopTitleTv;
    private TextView mCalendarPopSongJingTv;
    private TextView mCalendarPopDaZuoTv;
    private TextView mCalendarPopChaoJingTv;
    /**
     * Per-day data for the shown month only, keyed as year-month-day without zero padding;
     * updateTaskDayMap clears and refills it, and the cell-click listener builds its lookup key
     * the same way.
     */
    private Map<String, EveryDayData> mEveryDayDatas = new HashMap<String, EveryDayData>();
    /**
     * Same keys as mEveryDayDatas, each mapped to "0", "1" or "2" for the calendar card's day
     * backgrounds.
     */
    private Map<String, String> mEveryDayBg = new HashMap<String, String>();
    /**
     * Nine summary views, three per task type (yearly total, current-period goal and finished
     * amount); they are written once in initCalendarView and are not updated when the month
     * changes.
     */
    private TextView gongke_calendar_songjing_niandu_tv;
    private TextView gongke_calendar_songjing_benduan_tv;
    private TextView gongke_calendar_songjing_finish_tv;
    private TextView gongke_calendar_dazuo_niandu_tv;
    private TextView gongke_calendar_dazuo_benduan_tv;
    private TextView gongke_calendar_dazuo_finish_tv;
    private TextView gongke_calendar_chaojing_niandu_tv;
    private TextView gongke_calendar_chaojing_benduan_tv;
    private TextView gongke_calendar_chaojing_finish_tv;

    /**
     * Plans and records are loaded once by initListFromDb and are not reloaded on month change;
     * the single dazuo and chaojing plans may be null, and each use checks for that before reading
     * them.
     */
    private List<SongJingEntity> mSongJingItemList = new ArrayList<SongJingEntity>();
    private List<SongJingRecordEntity> mSongJingRecordItemList = new ArrayList<SongJingRecordEntity>();
    private DaZuoEntity mDaZuoInfo;
    private List<DaZuoRecordEntity> mDaZuoRecordItemList = new ArrayList<DaZuoRecordEntity>();
    private ChaoJingEntity mChaoJingEntity;
    private List<ChaoJingRecordEntity> mChaoJingRecordItemList = new ArrayList<ChaoJingRecordEntity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "VERBOSE");
        setContentView(R.layout.activity_calendar);
        // initCalendarView must run after setContentView because it looks up views in the inflated
        // layout.
        initCalendarView();
    }

    /**
     * Order matters here: mCd is set before updateTaskDayMap reads it, and the lists are loaded
     * before both the maps and the totals below are computed from them.
     */
    private void initCalendarView() {
        mCd = Calendar.getInstance();
        initListFromDb();
        updateTaskDayMap();

        ImageView backIv = (ImageView) findViewById(R.id.back_iv);
        backIv.setOnClickListener(this);

        gongke_calendar_songjing_niandu_tv = (TextView) findViewById(R.id.gongke_calendar_songjing_niandu_tv);
        gongke_calendar_songjing_benduan_tv = (TextView) findViewById(R.id.gongke_calendar_songjing_benduan_tv);
        gongke_calendar_songjing_finish_tv = (TextView) findViewById(R.id.gongke_calendar_songjing_finish_tv);

        gongke_calendar_dazuo_niandu_tv = (TextView) findViewById(R.id.gongke_calendar_dazuo_niandu_tv);
        gongke_calendar_dazuo_benduan_tv = (TextView) findViewById(R.id.gongke_calendar_dazuo_benduan_tv);
        gongke_calendar_dazuo_finish_tv = (TextView) findViewById(R.id.gongke_calendar_dazuo_finish_tv);

        gongke_calendar_chaojing_niandu_tv = (TextView) findViewById(R.id.gongke_calendar_chaojing_niandu_tv);
        gongke_calendar_chaojing_benduan_tv = (TextView) findViewById(R.id.gongke_calendar_chaojing_benduan_tv);
        gongke_calendar_chaojing_finish_tv = (TextView) findViewById(R.id.gongke_calendar_chaojing_finish_tv);

        // Yearly total sums the done count of every songjing record, which is meiriCiShu minus
        // leftCiShu, so a record with 10 and 3 adds 7. The counts are strings parsed with
        // Integer.valueOf, so a non-numeric value throws NumberFormatException out of onCreate.
        int SongJingNianDu = 0;
        for (int i = 0; i < mSongJingRecordItemList.size(); i++) {
            SongJingNianDu += Integer.valueOf(mSongJingRecordItemList.get(i).meiriCiShu)
                    - Integer.valueOf(mSongJingRecordItemList.get(i).leftCiShu);
        }
        gongke_calendar_songjing_niandu_tv.setText("年度累计：" + SongJingNianDu + "次");

        // Current-period goal adds nianduCiShu of each plan whose range covers today, with both
        // ends inclusive under the local compare method.
        int songjingTotal = 0;
        for (int i = 0; i < mSongJingItemList.size(); i++) {
            if (compareTimeWithCurrentTime(mSongJingItemList.get(i).beginTime, Utils.getCurrentDate())
                    && compareTimeWithCurrentTime(Utils.getCurrentDate(), mSongJingItemList.get(i).endTime)) {
                songjingTotal += Integer.valueOf(mSongJingItemList.get(i).nianduCiShu);
            }
        }
        gongke_calendar_songjing_benduan_tv.setText("本段功课：" + songjingTotal + "次");

        // Finished count pairs records with plans by id and counts a record only when its plan's
        // range covers today; records whose id matches no current plan are skipped.
        int songjingFinishCiShu = 0;
        for (int i = 0; i < mSongJingItemList.size(); i++) {
            for (int j = 0; j < mSongJingRecordItemList.size(); j++) {
                if (mSongJingItemList.get(i).id.equals(mSongJingRecordItemList.get(j).id)
                        && compareTimeWithCurrentTime(mSongJingItemList.get(i).beginTime, Utils.getCurrentDate())
                        && compareTimeWithCurrentTime(Utils.getCurrentDate(), mSongJingItemList.get(i).endTime)) {
                    songjingFinishCiShu += Integer.valueOf(mSongJingRecordItemList.get(j).meiriCiShu)
                            - Integer.valueOf(mSongJingRecordItemList.get(j).leftCiShu);
                }
            }
        }
        gongke_calendar_songjing_finish_tv.setText("已  完  成：" + songjingFinishCiShu + "次");

        // Same done-count sum as for songjing, measured in minutes.
        int daZuoNianDu = 0;
        for (int i = 0; i < mDaZuoRecordItemList.size(); i++) {
            daZuoNianDu += Integer.valueOf(mDaZuoRecordItemList.get(i).meiriCiShu)
                    - Integer.valueOf(mDaZuoRecordItemList.get(i).leftCiShu);
        }
        gongke_calendar_dazuo_niandu_tv.setText("年度累计：" + daZuoNianDu + "分钟");

        // A null dazuo plan shows zero for both the period and the finished value.
        if (mDaZuoInfo == null) {
            gongke_calendar_dazuo_benduan_tv.setText("本段功课：0分钟");
        } else {
            if (compareTimeWithCurrentTime(mDaZuoInfo.beginTime, Utils.getCurrentDate())
                    && compareTimeWithCurrentTime(Utils.getCurrentDate(), mDaZuoInfo.endTime)) {
                gongke_calendar_dazuo_benduan_tv.setText("本段功课：" + mDaZuoInfo.nianduCiShu + "分钟");
            }
        }

        if (mDaZuoInfo == null) {
            gongke_calendar_dazuo_finish_tv.setText("已  完  成：0分钟");
        } else {
            // Unlike songjing, finished minutes are matched by date: a record counts when its
            // currentTime lies between the plan's begin and end dates inclusive, whatever today
            // is.
            int finishCiShu = 0;
            for (int i = 0; i < mDaZuoRecordItemList.size(); i++) {
                if (compareTimeWithCurrentTime(mDaZuoInfo.beginTime, mDaZuoRecordItemList.get(i).currentTime)
                        && compareTimeWithCurrentTime(mDaZuoRecordItemList.get(i).currentTime, mDaZuoInfo.endTime)) {
                    finishCiShu += Integer.valueOf(mDaZuoRecordItemList.get(i).meiriCiShu)
                            - Integer.valueOf(mDaZuoRecordItemList.get(i).leftCiShu);
                }
            }
            gongke_calendar_dazuo_finish_tv.setText("已  完  成：" + finishCiShu + "分钟");
        }

        // Chaojing yearly total adds totalCiShu directly instead of taking a difference.
        int chaoJingNianDu = 0;
        for (int i = 0; i < mChaoJingRecordItemList.size(); i++) {
            chaoJingNianDu += Integer.valueOf(mChaoJingRecordItemList.get(i).totalCiShu);
        }
        gongke_calendar_chaojing_niandu_tv.setText("年度累计：" + chaoJingNianDu + "篇");

        if (mChaoJingEntity == null) {
            gongke_calendar_chaojing_benduan_tv.setText("本段功课：0篇");
        } else {
            if (compareTimeWithCurrentTime(mChaoJingEntity.beginTime, Utils.getCurrentDate())
                    && compareTimeWithCurrentTime(Utils.getCurrentDate(), mChaoJingEntity.endTime)) {
                gongke_calendar_chaojing_benduan_tv.setText("本段功课：" + (mChaoJingEntity.nianduCiShu) + "篇");
            }
        }

        if (mChaoJingEntity == null) {
            gongke_calendar_chaojing_finish_tv.setText("已  完  成：0篇");
        } else {
            int finishCiShu = 0;
            for (int i = 0; i < mChaoJingRecordItemList.size(); i++) {
                if (compareTimeWithCurrentTime(mChaoJingEntity.beginTime, mChaoJingRecordItemList.get(i).currentTime)
                        && compareTimeWithCurrentTime(mChaoJingRecordItemList.get(i).currentTime, mChaoJingEntity.endTime)) {
                    // A chaojing record's totalCiShu is the count copied that day; its meiriCiShu
                    // is what was left, as leftCiShu is for the other two types.
                    finishCiShu += Integer.valueOf(mChaoJingRecordItemList.get(i).totalCiShu);
                }
            }
            gongke_calendar_chaojing_finish_tv.setText("已  完  成：" + finishCiShu + "篇");
        }

        ImageView lastMonthIv = (ImageView) findViewById(R.id.last_month_iv);
        lastMonthIv.setOnClickListener(this);
        ImageView nextMonthIv = (ImageView) findViewById(R.id.next_month_iv);
        nextMonthIv.setOnClickListener(this);
        // The popup text views this listener writes to are assigned at the end of this method,
        // before any tap can be delivered.
        mCalendarCardView = (CalendarCard) findViewById(R.id.calendarCard);
        mCalendarCardView.setOnCellItemClick(new OnCellItemClick() {

            @Override
            public void onCellClick(View v, CardGridItem item) {
                Log.e(TAG, "kbg, item:" + item.getDate().get(Calendar.YEAR));
                Log.e(TAG, "kbg, item:" + item.getDate().get(Calendar.MONTH));
                Log.e(TAG, "kbg, item:" + item.getDate().get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH is zero-based, so month + 1 is used for both the title and the
                // map key, matching the key built in updateTaskDayMap.
                int year = item.getDate().get(Calendar.YEAR);
                int month = item.getDate().get(Calendar.MONTH);
                int day = item.getDate().get(Calendar.DAY_OF_MONTH);
                String curDate = Utils.getCurrentDate();
                // The popup opens only when the Utils comparison of today against the tapped date
                // returns true; otherwise a toast is shown and no data is looked up.
                boolean isLessCurrDate = Utils.compareTimeWithCurrentTime(curDate, year + "-" + (month + 1) + "-" + day);
                if (isLessCurrDate) {
                    mCalendarPopTitleTv.setText(year + "年" + (month + 1) + "月" + day + "日功课");
                    // A date missing from the map, such as one outside mCd's month, gets the
                    // no-task text for all three types.
                    EveryDayData everyDayData = mEveryDayDatas.get(year + "-" + (month + 1) + "-" + day);
                    if (everyDayData == null) {
                        mCalendarPopSongJingTv.setText("诵经                    无功课");
                        mCalendarPopDaZuoTv.setText("打坐                    无功课");
                        mCalendarPopChaoJingTv.setText("抄经                    无功课");
                    } else {
                        // Each type shows done when its left count is zero or below and a
                        // remaining count otherwise; when its task flag is false it shows no task
                        // whatever the count.
                        if (everyDayData.songJingTask) {
                            if (everyDayData.leftSongJing <= 0) {
                                mCalendarPopSongJingTv.setText("诵经                    已完成功课");
                            } else {
                                mCalendarPopSongJingTv.setText("诵经                    未完成功课" + everyDayData.leftSongJing
                                        + "次");
                            }
                        } else {
                            mCalendarPopSongJingTv.setText("诵经                    无功课");
                        }

                        if (everyDayData.daZuoTask) {
                            if (everyDayData.leftDaZuo <= 0) {
                                mCalendarPopDaZuoTv.setText("打坐                    已完成功课");
                            } else {
                                mCalendarPopDaZuoTv.setText("打坐                    未完成功课" + everyDayData.leftDaZuo + "分钟");
                            }
                        } else {
                            mCalendarPopDaZuoTv.setText("打坐                    无功课");
                        }

                        if (everyDayData.chaoJingTask) {
                            if (everyDayData.leftChaoJing <= 0) {
                                mCalendarPopChaoJingTv.setText("抄经                    已完成功课");
                            } else {
                                mCalendarPopChaoJingTv.setText("抄经                    未完成功课" + everyDayData.leftChaoJing + "篇");
                            }
                        } else {
                            mCalendarPopChaoJingTv.setText("抄经                    无功课");
                        }
                    }
                    popCalendarInfoView();
                } else {
                    Toast.makeText(GongKeCalendarActivity.this, "只能查看当前日期之前的天数", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The card receives the status map built by updateTaskDayMap earlier in this method.
        mCalendarCardView.setBackGroundisplay(mEveryDayBg);
        mCalendarCardView.notifyChanges();

        // The popup is inflated without a parent and spans the full width. A background drawable
        // is set so that, with outside touch and focus enabled, a touch outside the popup
        // dismisses it.
        View view = LayoutInflater.from(this).inflate(R.layout.calendar_hit_view, null);
        mCalendarHitPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mCalendarHitPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mCalendarHitPopupWindow.setOutsideTouchable(true);
        mCalendarHitPopupWindow.setFocusable(true);
        mCalendarPopTitleTv = (TextView) view.findViewById(R.id.title_info_tv);
        mCalendarPopSongJingTv = (TextView) view.findViewById(R.id.songjing_info_tv);
        mCalendarPopDaZuoTv = (TextView) view.findViewById(R.id.dazuo_info_tv);
        mCalendarPopChaoJingTv = (TextView) view.findViewById(R.id.chaojing_info_tv);

    }

    /**
     * @return time1 <= time2 :true
     *         time1 > time2 : false
     */
    private boolean compareTimeWithCurrentTime(String time1, String time2) {
        // Both strings are parsed with the pattern yyyy-M-d, which accepts padded and unpadded
        // months and days, and equal dates return true. If either parse fails, the trace is
        // printed and both millisecond values stay 0, so a malformed date makes the method return
        // true.
        long millionTime1Seconds = 0;
        long millionTime2Seconds = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        try {
            Date dateOfTime1 = sdf.parse(time1);
            Date dateOfTime2 = sdf.parse(time2);

            millionTime1Seconds = dateOfTime1.getTime();
            millionTime2Seconds = dateOfTime2.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (millionTime1Seconds <= millionTime2Seconds) {
            return true;
        }
        return false;
    }

    /**
     * Each list is passed to its controller's query to be filled; each plan query returns a single
     * entity, and a null result is handled by every later reader.
     */
    private void initListFromDb() {
        SongJingDbController.getInstance(this).queryAllSongJingList(mSongJingItemList);
        SongJingRecordDbController.getInstance(this).queryAllSongJingRecordList(mSongJingRecordItemList);

        mDaZuoInfo = DaZuoDbController.getInstance(this).queryDaZuoInfoByContent();
        DaZuoDbRecordController.getInstance(this).queryAllDaZuoInfoList(mDaZuoRecordItemList);

        mChaoJingEntity = ChaoJingDbController.getInstance(this).queryChaoJingInfoByContent();
        ChaoJingDbRecordController.getInstance(this).queryAllChaoJingInfoList(mChaoJingRecordItemList);
    }

    /**
     * Rebuilds both maps for every day of mCd's month, with getActualMaximum giving the month
     * length, so February in a leap year gets 29 keys.
     */
    private void updateTaskDayMap() {
        mEveryDayDatas.clear();
        mEveryDayBg.clear();

        int year = mCd.get(Calendar.YEAR);
        int month = mCd.get(Calendar.MONTH) + 1;
        int endday = mCd.getActualMaximum(Calendar.DATE);
        Log.e(TAG, "kbg, updateTaskDayMap, year:" + year);
        Log.e(TAG, "kbg, updateTaskDayMap, month:" + month);
        Log.e(TAG, "kbg, updateTaskDayMap, day:" + endday);

        String curDate = Utils.getCurrentDate();
        for (int xx = 1; xx < endday + 1; xx++) {
            Log.e(TAG, "kbg, updateTaskDayMap, xxxxxxxxxxxxx:" + xx);
            EveryDayData everyDayData = new EveryDayData();
            // Records are matched to this key by String.equals on currentTime, so they must store
            // dates in the same unpadded form; a record with a zero-padded month would never
            // match.
            String keyDay = year + "-" + month + "-" + xx;
            everyDayData.currentDay = keyDay;
            boolean isHaveRecord = false;

            // Songjing remaining count: if any records exist for the day, their leftCiShu values
            // are summed, so two records with 2 and 5 left give 7. With no record, the meiriCiShu
            // of each plan passing the two Utils checks is summed instead.
            int tmpLeft = 0;
            for (int j = 0; j < mSongJingRecordItemList.size(); j++) {
                if (mSongJingRecordItemList.get(j).currentTime.equals(keyDay)) {
                    tmpLeft += Integer.valueOf(mSongJingRecordItemList.get(j).leftCiShu);
                    isHaveRecord = true;
                }
            }
            if (isHaveRecord) {
                everyDayData.leftSongJing = tmpLeft;
            } else {
                if (mSongJingItemList.size() <= 0) {
                    everyDayData.leftSongJing = 0;
                } else {
                    int tmpTotal = 0;
                    for (int j = 0; j < mSongJingItemList.size(); j++) {
                        if (Utils.compareTimeWithCurrentTime(keyDay, mSongJingItemList.get(j).beginTime)
                                && Utils.compareTimeWithCurrentTime(mSongJingItemList.get(j).endTime, keyDay)) {
                            tmpTotal += Integer.valueOf(mSongJingItemList.get(j).meiriCiShu);
                        }
                    }
                    everyDayData.leftSongJing = tmpTotal;
                }
            }

            // The task flag is true if a record exists for the day or, failing that, if any plan
            // passes the same Utils checks used for the remaining count.
            for (int j = 0; j < mSongJingRecordItemList.size(); j++) {
                if (mSongJingRecordItemList.get(j).currentTime.equals(keyDay)) {
                    everyDayData.songJingTask = true;
                    break;
                }
            }
            if (!everyDayData.songJingTask) {
                for (int j = 0; j < mSongJingItemList.size(); j++) {
                    if (Utils.compareTimeWithCurrentTime(keyDay, mSongJingItemList.get(j).beginTime)
                            && Utils.compareTimeWithCurrentTime(mSongJingItemList.get(j).endTime, keyDay)) {
                        everyDayData.songJingTask = true;
                        break;
                    }
                }
            }

            // Only one dazuo record per day is used; when several share the key, the last one in
            // list order wins.
            DaZuoRecordEntity daZuoRecordEntity = null;
            for (int j = 0; j < mDaZuoRecordItemList.size(); j++) {
                if (mDaZuoRecordItemList.get(j).currentTime.equals(keyDay)) {
                    daZuoRecordEntity = mDaZuoRecordItemList.get(j);
                }
            }
            // Without a record, the remaining minutes fall back to the plan's daily meiriCiShu
            // when the plan covers the day, and to 0 outside its range or with no plan.
            if (daZuoRecordEntity == null) {
                if (mDaZuoInfo == null) {
                    everyDayData.leftDaZuo = 0;
                } else {
                    if (Utils.compareTimeWithCurrentTime(keyDay, mDaZuoInfo.beginTime)
                            && Utils.compareTimeWithCurrentTime(mDaZuoInfo.endTime, keyDay)) {
                        everyDayData.leftDaZuo = Integer.valueOf(mDaZuoInfo.meiriCiShu);
                    } else {
                        everyDayData.leftDaZuo = 0;
                    }
                }
            } else {
                everyDayData.leftDaZuo = Integer.valueOf(daZuoRecordEntity.leftCiShu);
            }

            // The flag follows the branch above: a record or a plan covering the day sets it.
            if (daZuoRecordEntity != null) {
                everyDayData.daZuoTask = true;
            } else {
                if (mDaZuoInfo == null) {
                    everyDayData.daZuoTask = false;
                } else {
                    if (Utils.compareTimeWithCurrentTime(keyDay, mDaZuoInfo.beginTime)
                            && Utils.compareTimeWithCurrentTime(mDaZuoInfo.endTime, keyDay)) {
                        everyDayData.daZuoTask = true;
                    } else {
                        everyDayData.daZuoTask = false;
                    }
                }
            }

            // Chaojing follows the same pattern as dazuo, and the last matching record wins.
            ChaoJingRecordEntity chaojingRecordEntity = null;
            for (int j = 0; j < mChaoJingRecordItemList.size(); j++) {
                if (mChaoJingRecordItemList.get(j).currentTime.equals(keyDay)) {
                    chaojingRecordEntity = mChaoJingRecordItemList.get(j);
                }
            }
            if (chaojingRecordEntity == null) {
                if (mChaoJingEntity == null) {
                    everyDayData.leftChaoJing = 0;
                } else {
                    if (Utils.compareTimeWithCurrentTime(keyDay, mChaoJingEntity.beginTime)
                            && Utils.compareTimeWithCurrentTime(mChaoJingEntity.endTime, keyDay)) {
                        everyDayData.leftChaoJing = Integer.valueOf(mChaoJingEntity.meiriCiShu);
                    } else {
                        everyDayData.leftChaoJing = 0;
                    }
                }
            } else {
                // A chaojing record's meiriCiShu is used as its remaining count.
                everyDayData.leftChaoJing = Integer.valueOf(chaojingRecordEntity.meiriCiShu);
            }

            if (chaojingRecordEntity != null) {
                everyDayData.chaoJingTask = true;
            } else {
                if (mChaoJingEntity == null) {
                    everyDayData.chaoJingTask = false;
                } else {
                    if (Utils.compareTimeWithCurrentTime(keyDay, mChaoJingEntity.beginTime)
                            && Utils.compareTimeWithCurrentTime(mChaoJingEntity.endTime, keyDay)) {
                        everyDayData.chaoJingTask = true;
                    } else {
                        everyDayData.chaoJingTask = false;
                    }
                }
            }

            // 0：无功课，1：功课已完成，2：功课未完成
            if (everyDayData.songJingTask || everyDayData.daZuoTask || everyDayData.chaoJingTask) {
                // A type without a task always ends with a left count of 0 from the branches
                // above, so status 1 needs every tasked type at zero or below; songjing with 3
                // left and dazuo with 0 left gives 2.
                if (everyDayData.leftSongJing <= 0 && everyDayData.leftDaZuo <= 0 && everyDayData.leftChaoJing <= 0) {
                    everyDayData.isFinish = 1;
                } else {
                    everyDayData.isFinish = 2;
                }
            } else {
                everyDayData.isFinish = 0;
            }

            Log.e(TAG, "kbg, 0:" + everyDayData.currentDay);
            Log.e(TAG, "kbg, 1:" + everyDayData.leftSongJing + ", 2:" + everyDayData.leftDaZuo + ", 3:"
                    + everyDayData.leftChaoJing);
            Log.e(TAG, "kbg, 4:" + everyDayData.songJingTask + ", 5:" + everyDayData.daZuoTask + ", 6:"
                    + everyDayData.chaoJingTask);
            Log.e(TAG, "kbg, 7:" + everyDayData.isFinish);

            mEveryDayDatas.put(keyDay, everyDayData);
            // Days that fail the Utils check against today are forced to "0", so the card shows no
            // status for them.
            if (Utils.compareTimeWithCurrentTime(curDate, keyDay)) {
                mEveryDayBg.put(keyDay, String.valueOf(everyDayData.isFinish));
            } else {
                mEveryDayBg.put(keyDay, "0");
            }
        }
    }

    private void logMap() {
        for (Iterator iterator = mEveryDayDatas.keySet().iterator(); iterator.hasNext();) {
            Log.e(TAG, "kbg, current day:" + mEveryDayDatas.get(iterator.next()).currentDay);
            Log.e(TAG, "kbg, 1:" + mEveryDayDatas.get(iterator.next()).leftSongJing);
            Log.e(TAG, "kbg, 2:" + mEveryDayDatas.get(iterator.next()).leftDaZuo);
            Log.e(TAG, "kbg, 3:" + mEveryDayDatas.get(iterator.next()).leftChaoJing);

            Log.e(TAG, "kbg, 4:" + mEveryDayDatas.get(iterator.next()).songJingTask);
            Log.e(TAG, "kbg, 5:" + mEveryDayDatas.get(iterator.next()).daZuoTask);
            Log.e(TAG, "kbg, 6:" + mEveryDayDatas.get(iterator.next()).chaoJingTask);

            Log.e(TAG, "kbg, 7:" + mEveryDayDatas.get(iterator.next()).isFinish);
        }
    }

    /**
     * The popup drops down from the last-month arrow with no offset.
     */
    private void popCalendarInfoView() {
        mCalendarHitPopupWindow.showAsDropDown(findViewById(R.id.last_month_iv), 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                // Closes this screen; no state is saved.
                finish();
                break;
            case R.id.last_month_iv:
                // Calendar.add rolls the year over at month boundaries. The maps are cleared and
                // refilled in place, so the card must be given the rebuilt status map and told to
                // redraw after setDateDisplay.
                mCd.add(Calendar.MONTH, -1);
                updateTaskDayMap();
                mCalendarCardView.setDateDisplay(mCd);
                mCalendarCardView.setBackGroundisplay(mEveryDayBg);
                mCalendarCardView.notifyChanges();
                break;
            case R.id.next_month_iv:
                // Same sequence as the previous-month case, one month forward.
                mCd.add(Calendar.MONTH, 1);
                updateTaskDayMap();
                mCalendarCardView.setDateDisplay(mCd);
                mCalendarCardView.setBackGroundisplay(mEveryDayBg);
                mCalendarCardView.notifyChanges();
                break;
            default:
                break;
        }
    }
}
