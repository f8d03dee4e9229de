/*
 * Shows a month calendar of recorded good deeds, marks which days have a record, totals each deed
 * kind across the stored records, and opens a popup with one day's details when a past date is
 * tapped. onCreate builds the views, loads every record from JiShanDbController into
 * jiShanEntityList and sums the totals, then calendarBG marks each day of the shown month "1" or
 * "0" in mEveryDayBg and hands that map to the CalendarCard. The month arrows move mCalendar and
 * redo the marking. A cell tap stores the date in keyDay, and upPopCalendarInfoView looks that
 * date up in the same list. The list must be loaded before any marking or lookup, since both read
 * it and neither reloads it.
 */
package com.norvilio.jishan;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.OnCellItemClick;
import com.norvilio.R;
import com.norvilio.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener: the two month arrows route to onClick and taps on calendar cells route
 * to onCellClick.
 */
public class JiShanCalendarActivity extends Activity implements
		View.OnClickListener, OnCellItemClick {
	private static final String TAG = "JiShanCalendarActivity";
	private CalendarCard jishan_calendarCard;
	private ImageView jishan_calendar_iv_last_month, jishan_calendar_iv_next_month;
	/**年度合计*/
	private TextView jishan_calendar_tv_fuzhu, jishan_calendar_tv_juanzeng, jishan_calendar_tv_yigong,
			jishan_calendar_tv_shihuan, jishan_calendar_tv_fangsheng;
	/**popToolBar操作提示开始*/
	private TextView jishan_calendar_tv_fuzhu_content, jishan_calendar_tv_fuzhu_note,  
			jishan_calendar_tv_juanzeng_content, jishan_calendar_tv_juanzeng_note, 
			jishan_calendar_tv_yigong_content, jishan_calendar_tv_yigong_note,
			jishan_calendar_tv_shihuan_content, jishan_calendar_tv_shihuan_note,  
			jishan_calendar_tv_fangsheng_content, jishan_calendar_tv_fangsheng_note; 

	/**popToolBar操作提示结束*/
	private Calendar mCalendar;
	/**
	 * A new window is built on every accepted cell tap; this field then points only to the latest
	 * one.
	 */
	private PopupWindow mCalendarPopupWindow;
	/**
	 * Filled once by the database query during setup; the day marking and the popup lookup both
	 * read this same list.
	 */
	private List<JiShanEntity> jiShanEntityList = new ArrayList<JiShanEntity>();
	/**
	 * Maps an unpadded "yyyy-M-d" day key such as "2024-3-5" to "1" when a record exists for that
	 * day and "0" otherwise; keys from months visited earlier stay because the map is never
	 * cleared.
	 */
	private Map<String, String> mEveryDayBg = new HashMap<String, String>();
	/**
	 * Date of the last tapped cell in the same unpadded form; onCellClick sets it just before
	 * upPopCalendarInfoView reads it.
	 */
	private String keyDay;
	private JiShanEntity calendarEntity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jishan_calendar);
		initJiShanCalendarView();
	}

	private void initJiShanCalendarView() {
		// mCalendar starts at the current moment and alone records which month is shown; the
		// arrows shift it and calendarBG reads its year and month.
		mCalendar = Calendar.getInstance();
		ImageView  jishan_calender_back_iv = (ImageView) findViewById(R.id.jishan_calender_back_iv);
		jishan_calender_back_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//年度总计
		jishan_calendar_tv_fuzhu = (TextView) findViewById(R.id.jishan_calendar_tv_fuzhu);
		jishan_calendar_tv_juanzeng = (TextView) findViewById(R.id.jishan_calendar_tv_juanzeng);
		jishan_calendar_tv_yigong = (TextView) findViewById(R.id.jishan_calendar_tv_yigong);
		jishan_calendar_tv_shihuan = (TextView) findViewById(R.id.jishan_calendar_tv_shihuan);
		jishan_calendar_tv_fangsheng = (TextView) findViewById(R.id.jishan_calendar_tv_fangsheng);

		jishan_calendar_iv_last_month = (ImageView) findViewById(R.id.jishan_calendar_iv_last_month);
		jishan_calendar_iv_last_month.setOnClickListener(this);
		jishan_calendar_iv_next_month = (ImageView) findViewById(R.id.jishan_calendar_iv_next_month);
		jishan_calendar_iv_next_month.setOnClickListener(this);
		/**CalendarCard核心代码增加开始*/
		jishan_calendarCard = (CalendarCard) findViewById(R.id.jishan_calendarCard);
		jishan_calendarCard.setOnCellItemClick(this);
		// The map is still empty here, so the first draw has no day backgrounds; calendarBG fills
		// the map and applies it again below.
		jishan_calendarCard.setBackGroundisplay(mEveryDayBg);//核心代码本地化控制默认每天的显示背景
		jishan_calendarCard.notifyChanges();
		/**CalendarCard核心代码增加结束*/
		/**从数据库中抽取数据开始*/
		fromDBToJiShanCalendarPage();
	
		// Must follow the database load above, because the marking compares each day against
		// jiShanEntityList, and an empty list marks every day "0".
		calendarBG();
		/**从数据库中抽取数据结束*/
	}
	/**上月、下月变换月份时改变日历相关数据开始*/
	private void calendarBG() {
		int year = mCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to match the month numbers in stored
		// dates.
		int month = mCalendar.get(Calendar.MONTH) + 1;
		// getActualMaximum gives the real length of the shown month, e.g. 29 for February 2024 and
		// 28 for February 2023, so only real days get keys.
		int day = mCalendar.getActualMaximum(Calendar.DATE);
		Log.e(TAG, "kbg, year:" + year);
		Log.e(TAG, "kbg, month:" + month);
		Log.e(TAG, "kbg, day:" + day);

		for (int i = 1; i < day + 1; i++) {
			// Built without zero padding, e.g. "2024-3-5". This string is the map key, while the
			// match below compares parsed times, so a stored "2024-03-05" still counts.
			String time = year + "-" + month + "-" + i;
			boolean isFound = false;
			// The "yyyy-M-d" pattern accepts one- or two-digit months and days, so both strings
			// reduce to midnight of the same date before they are compared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
			// Every record is scanned for each day, so the work grows with days times records; the
			// flag only ever turns on, and one match is enough.
			for(int j = 0; j < jiShanEntityList.size(); j++){
				long millionSeconds1 = 0;
				long millionSeconds2 = 0;
				try {
					millionSeconds1 = sdf.parse(time).getTime();// 毫秒
					millionSeconds2 = sdf.parse(jiShanEntityList.get(j).jishan_id)
							.getTime();

				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.e(TAG, "millionSeconds1=========" + millionSeconds1);
				Log.e(TAG, "millionSeconds2=========++++" + millionSeconds2);
				// Equal millisecond values mean the same date, since neither string carries a time
				// of day.
				if (millionSeconds1 == millionSeconds2) {// 同一天
					isFound = true;
				}		
			}
			if(isFound){
				mEveryDayBg.put(time, "1");//核心代码本地化控制默认每天的显示背景
			}else{
				mEveryDayBg.put(time, "0");
			}

		}
		// Hands the rebuilt map to the card and redraws it.
		jishan_calendarCard.setBackGroundisplay(mEveryDayBg);
		jishan_calendarCard.notifyChanges();
	}
	/**上月、下月变换月份时改变日历相关数据结束*/
	/**从数据库中抽取数据开始*/
	private void fromDBToJiShanCalendarPage() {
		int fuzhuweiNianDuTotal = 0, juanzengjianNianDuTotal = 0, juanzengyuanNianDuTotal = 0, yigongtimeNianDuTotal = 0,
				shihuanjianNianDuTotal = 0, shihuanyuanNianDuTotal = 0, fangshengweiNianDuTotal = 0, fangshengyuanNianDuTotal = 0;
		// Fills the shared list in place; the totals below and the later day marking all work from
		// this one load.
		JiShanDbController.getInstance(this).queryAllJiShanList(jiShanEntityList);
		Log.e(TAG, "jiShanEntityList++++++++=======" + jiShanEntityList);
		/**年度累计*/
		for(int i = 0; i < jiShanEntityList.size(); i++){
			// Sums over every returned record with no date filter. A field holding non-numeric
			// text makes Integer.valueOf throw NumberFormatException.
			if(jiShanEntityList.get(i).fuzhu_wei != null){
				fuzhuweiNianDuTotal = fuzhuweiNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).fuzhu_wei);
				// The text is rewritten after each addition, so it ends with the full sum; if no
				// record has this field, the view keeps whatever text it had before.
				jishan_calendar_tv_fuzhu.setText("年度累计：" + fuzhuweiNianDuTotal + " 位");
			}if(jiShanEntityList.get(i).juanzeng_jian != null && jiShanEntityList.get(i).juanzeng_yuan != null){
				juanzengjianNianDuTotal = juanzengjianNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).juanzeng_jian);
				juanzengyuanNianDuTotal = juanzengyuanNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).juanzeng_yuan);
				jishan_calendar_tv_juanzeng.setText("年度累计：" + juanzengjianNianDuTotal 
						+ " 件    " + juanzengyuanNianDuTotal + " 元");
			}if(jiShanEntityList.get(i).yigong_time != null){
				yigongtimeNianDuTotal = yigongtimeNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).yigong_time);
				jishan_calendar_tv_yigong.setText("年度累计：" + yigongtimeNianDuTotal 
						+ " 小时");
			}if(jiShanEntityList.get(i).shihuan_jian != null && jiShanEntityList.get(i).shihuan_yuan != null){
				shihuanjianNianDuTotal = shihuanjianNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).shihuan_jian);
				shihuanyuanNianDuTotal = shihuanyuanNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).shihuan_yuan);
				jishan_calendar_tv_shihuan.setText("年度累计：" + shihuanjianNianDuTotal 
						+ " 件    " + shihuanyuanNianDuTotal + " 元");
			}if(jiShanEntityList.get(i).fangsheng_wei != null && jiShanEntityList.get(i).fangsheng_yuan != null){
				fangshengweiNianDuTotal = fangshengweiNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).fangsheng_wei);
				fangshengyuanNianDuTotal = fangshengyuanNianDuTotal + Integer.valueOf(jiShanEntityList.get(i).fangsheng_yuan);
				jishan_calendar_tv_fangsheng.setText("年度累计：" + fangshengweiNianDuTotal 
						+ " 位    " + fangshengyuanNianDuTotal + " 元");
			}
		}
	}
	/**从数据库中抽取数据结束*/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jishan_calendar_iv_last_month:
			Log.e(TAG, "jishan_calendar_iv_last_month" + jishan_calendar_iv_last_month);
			// Calendar.add rolls the year over, e.g. January 2024 minus one month gives December
			// 2023, so the keys built next carry the new year.
			mCalendar.add(Calendar.MONTH, -1);
			// The month changes first so that calendarBG marks the new month; the card then gets
			// the new date and the map before it redraws.
			calendarBG();
			jishan_calendarCard.setDateDisplay(mCalendar);
			jishan_calendarCard.setBackGroundisplay(mEveryDayBg);//核心代码本地化控制默认每天的显示背景
			jishan_calendarCard.notifyChanges();
			break;
		case R.id.jishan_calendar_iv_next_month:
			Log.e(TAG, "jishan_calendar_iv_next_month" + jishan_calendar_iv_next_month);
			// Moving forward from December likewise lands on January of the next year.
			mCalendar.add(Calendar.MONTH, 1);
			calendarBG();
			jishan_calendarCard.setDateDisplay(mCalendar);
			jishan_calendarCard.setBackGroundisplay(mEveryDayBg);//核心代码本地化控制默认每天的显示背景
			jishan_calendarCard.notifyChanges();
			break;
		default:
			break;
		}
	}
	/**日历中日期点击开始*/
	@Override
	public void onCellClick(View v, CardGridItem item) {
		int year = item.getDate().get(Calendar.YEAR);
		// Zero-based, hence the +1 when keyDay is built.
		int month = item.getDate().get(Calendar.MONTH);
		int day = item.getDate().get(Calendar.DAY_OF_MONTH);
		keyDay = year + "-" + (month + 1) + "-" + day;
		//获取当天的日期
		String curDate = Utils.getCurrentDate();
		// When the comparison with today's date returns false, a toast saying only earlier dates
		// can be viewed is shown instead of the popup.
		if (!Utils.compareTimeWithCurrentTime(curDate, (year + "-" + (month + 1) + "-" + day))) {
			Toast.makeText(this, "只能查看当前日期之前的天数", Toast.LENGTH_SHORT).show();
		} else {
			upPopCalendarInfoView();
		}

	}
	/**日历中日期点击结束*/
	/**升起提示信息弹出窗口开始*/
	private void upPopCalendarInfoView() {
		// Inflated with no parent, so the popup's MATCH_PARENT size below sets its extent.
		View jiShanView = LayoutInflater.from(this).inflate(R.layout.jishan_calendar_popview, null);
		mCalendarPopupWindow = new PopupWindow(jiShanView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The empty BitmapDrawable gives the window a background; together with outside-touchable
		// and focusable, this lets a tap outside or the back key close it.
		mCalendarPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mCalendarPopupWindow.setOutsideTouchable(true);
		mCalendarPopupWindow.setFocusable(true);
		mCalendarPopupWindow.showAtLocation(jiShanView, Gravity.CENTER, 0, 0);
		jishan_calendar_tv_fuzhu_content = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_fuzhu_content);
		jishan_calendar_tv_fuzhu_note = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_fuzhu_note);
		jishan_calendar_tv_juanzeng_content = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_juanzeng_content);
		jishan_calendar_tv_juanzeng_note = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_juanzeng_note);
		jishan_calendar_tv_yigong_content = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_yigong_content);
		jishan_calendar_tv_yigong_note = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_yigong_note);
		jishan_calendar_tv_shihuan_content = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_shihuan_content);
		jishan_calendar_tv_shihuan_note = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_shihuan_note);
		jishan_calendar_tv_fangsheng_content = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_fangsheng_content);
		jishan_calendar_tv_fangsheng_note = (TextView)jiShanView.findViewById(R.id.jishan_calendar_tv_fangsheng_note);
		Log.e(TAG, "keyDay===========" + keyDay);
		// Set when at least one record matches keyDay; if several records share the date, the last
		// one in the list decides what is shown.
		boolean isFound = false;
		for(int i = 0; i < jiShanEntityList.size(); i++){
			Log.e(TAG, "jiShanEntityList.get(i).jishan_id===========" + jiShanEntityList.get(i).jishan_id);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
			long millionCompareSeconds = 0;
			long millionCurrentSeconds = 0;
			try {
				// Both sides go through the same pattern, so "2024-3-5" and "2024-03-05" compare
				// equal.
				millionCompareSeconds = sdf.parse(keyDay).getTime();// 毫秒
				millionCurrentSeconds = sdf.parse(jiShanEntityList.get(i).jishan_id)
						.getTime();
				Log.e(TAG, "millionCompareSeconds=========" + millionCompareSeconds);
				Log.e(TAG, "millionCurrentSeconds=========++++" + millionCurrentSeconds);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (millionCompareSeconds == millionCurrentSeconds) {// 同一天
				isFound = true;
				// Each kind shows its count and note only when both are non-null; otherwise it
				// falls back to zero and "暂无", even if one of the two is set.
				if (jiShanEntityList.get(i).fuzhu_wei != null
						&& jiShanEntityList.get(i).fuzhu_note != null) {
					jishan_calendar_tv_fuzhu_content.setText("扶助：" + jiShanEntityList.get(i).fuzhu_wei + "位");
					jishan_calendar_tv_fuzhu_note.setText("备注：" + jiShanEntityList.get(i).fuzhu_note);
				} else {
					jishan_calendar_tv_fuzhu_content.setText("扶助：0位");
					jishan_calendar_tv_fuzhu_note.setText("备注：暂无");
				}
				if (jiShanEntityList.get(i).juanzeng_jian != null
						&& jiShanEntityList.get(i).juanzeng_note != null) {
					jishan_calendar_tv_juanzeng_content.setText("捐赠：" + jiShanEntityList.get(i).juanzeng_jian 
							+ "件");
					jishan_calendar_tv_juanzeng_note.setText("备注：" + jiShanEntityList.get(i).juanzeng_note);
				} else {
					jishan_calendar_tv_juanzeng_content.setText("捐赠：0件");
					jishan_calendar_tv_juanzeng_note.setText("备注：暂无");
				}
				if (jiShanEntityList.get(i).yigong_time != null
						&& jiShanEntityList.get(i).yigong_note != null) {
					jishan_calendar_tv_yigong_content.setText("义工：" + jiShanEntityList.get(i).yigong_time
							+ "小时");
					jishan_calendar_tv_yigong_note.setText("备注：" + jiShanEntityList.get(i).yigong_note);
				} else {
					jishan_calendar_tv_yigong_content.setText("义工：0小时");
					jishan_calendar_tv_yigong_note.setText("备注：暂无");
				}
				if (jiShanEntityList.get(i).shihuan_jian != null
						&& jiShanEntityList.get(i).shihuan_note != null) {
					jishan_calendar_tv_shihuan_content.setText("拾还：" + jiShanEntityList.get(i).shihuan_jian
							 + "件");
					jishan_calendar_tv_shihuan_note.setText("备注：" + jiShanEntityList.get(i).shihuan_note);
				} else {
					jishan_calendar_tv_shihuan_content.setText("拾还：0件");
					jishan_calendar_tv_shihuan_note.setText("备注：暂无");
				}
				if (jiShanEntityList.get(i).fangsheng_wei != null
						&& jiShanEntityList.get(i).fangsheng_note != null) {
					jishan_calendar_tv_fangsheng_content.setText("放生：" + jiShanEntityList.get(i).fangsheng_wei
							+ "位");
					jishan_calendar_tv_fangsheng_note.setText("备注：" + jiShanEntityList.get(i).fangsheng_note);
				} else {
					jishan_calendar_tv_fangsheng_content.setText("放生：0位");
					jishan_calendar_tv_fangsheng_note.setText("备注：暂无");
				}
			}		
		}
		// No record for the day: all five kinds show zero with "暂无", so the popup always lists
		// every kind.
		if (!isFound) {
			jishan_calendar_tv_fuzhu_content.setText("扶助：0位");
			jishan_calendar_tv_fuzhu_note.setText("备注：暂无");
			jishan_calendar_tv_juanzeng_content.setText("捐赠：0件");
			jishan_calendar_tv_juanzeng_note.setText("备注：暂无");
			jishan_calendar_tv_yigong_content.setText("义工：0小时");
			jishan_calendar_tv_yigong_note.setText("备注：暂无");
			jishan_calendar_tv_shihuan_content.setText("拾还：0件");
			jishan_calendar_tv_shihuan_note.setText("备注：暂无");
			jishan_calendar_tv_fangsheng_content.setText("放生：0位");
			jishan_calendar_tv_fangsheng_note.setText("备注：暂无");
		}
	}
	/**升起提示信息弹出窗口结束*/

}
