/*
 * Runs the home screen: it shows today's date and the user's head picture, opens other screens on
 * taps, reports the app start with the device location, and backs up the local database at most
 * once per day. onCreate builds the views first, because getCurrentDate stores the day string that
 * the task checks later read. It then sets up image loading and location, and may start the backup
 * chain. That chain fetches an upload token from the server, uploads the database file to Qiniu,
 * and posts the returned key and size back to the server; only a confirmed post records today as
 * backed up. onResume refreshes the head picture and works out today's task status from three
 * kinds of task.
 */
package com.norvilio.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.auth.Authorizer;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.database.DaZuoDbController;
import com.norvilio.database.DaZuoDbRecordController;
import com.norvilio.database.SongJingDbController;
import com.norvilio.database.SongJingRecordDbController;
import com.norvilio.gongke.GongKeCalendarActivity;
import com.norvilio.gongke.GongKeMainActivity;
import com.norvilio.jishan.JiShanActivity;
import com.norvilio.jishan.JiShanCalendarActivity;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.DaZuoRecordEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.model.SongJingRecordEntity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.Utils;
import com.norvilio.weizhu.WeiZhuQuanActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the location client for the activity's lifetime and chains the backup steps through
 * asynchronous callbacks, so each step starts only from the success callback of the step before
 * it.
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	// 定位相关
	private LocationClient mLocationClient;

	/**
	 * Static, so every instance shares it. getQiniuTokenFromServer sets the upload token on it
	 * before uploadDbToQiniu passes it to IO.putFile.
	 */
	public static Authorizer mQiniuAuth = new Authorizer();

	/**
	 * Today's day in GMT+8 as year-month-day without zero padding (month 3, day 5 gives "…-3-5").
	 * It is set by getCurrentDate and read by the task queries and by compareTimeWithCurrentTime,
	 * so it must be set before onResume runs.
	 */
	private String mCurrentNianYueRi;
	/**
	 * Start of today in milliseconds, computed by uploadDbToServer. It is saved as the last backup
	 * day only after the server accepts the backup record.
	 */
	private long mMillionCurrentDay;

	private String mQiniuToken = "";

	/**
	 * Stops a second upload from starting while one is in flight. It is volatile because the
	 * upload callbacks may change it off the main thread.
	 */
	volatile boolean uploading = false;

	private ImageLoader mImageLoader; // 异步图片管理器
	
    private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage;  

	private CircleImageView mMainHeadCiv;
	
	/**
	 * The order matters: initMainView sets mCurrentNianYueRi, and initAsyncImageLoader must run
	 * before onResume calls displayImage on mImageLoader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "VERBOSE");
		setContentView(R.layout.activity_main);
		
		initMainView();
		initAsyncImageLoader();
		initBaiduMapLocation();
		// Returns at once for a logged-out user, for a launch from login, or if a backup was
		// already recorded today. Otherwise it starts the token, upload and record chain.
		uploadDbToServer();
		
	    UmengUpdateAgent.update(this);	
	}
	
    /*
	 * 初始化异步图片加载类
	 */
	private void initAsyncImageLoader() {
		// All three placeholder states show the default head picture. Disk caching without memory
		// caching means a changed head URL is fetched again but kept across launches.
		mImageLoader = ImageLoader.getInstance();
		// 显示图片的配置
		mOptionsUserHeadUrlDisPlayImage = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.user_default_head_pic)
		.showImageForEmptyUri(R.drawable.user_default_head_pic)
		.showImageOnFail(R.drawable.user_default_head_pic)
		.cacheInMemory(false)
	    .cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.displayer(new RoundedBitmapDisplayer(0))
		.resetViewBeforeLoading(true)
		.build();
	}

	/**
	 * Wires each icon to its screen. Calling getCurrentDate here also fills mCurrentNianYueRi as a
	 * side effect.
	 */
	private void initMainView() {
		TextView currentDate = (TextView) findViewById(R.id.current_date_tv);
		currentDate.setText(getCurrentDate());

		mMainHeadCiv = (CircleImageView) findViewById(R.id.main_head_civ);
		mMainHeadCiv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go head");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		ImageView settingIv = (ImageView) findViewById(R.id.setting_iv);
		settingIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go setting");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		ImageView gongKeCalendarIv = (ImageView) findViewById(R.id.gongke_calendar_iv);
		gongKeCalendarIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click gongke calendar");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, GongKeCalendarActivity.class);
				startActivity(intent);
			}
		});

		ImageView jiShanCalendarIv = (ImageView) findViewById(R.id.jishan_calendar_iv);
		jiShanCalendarIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click jishan calendar");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, JiShanCalendarActivity.class);
				startActivity(intent);
			}
		});

		ImageView gongKeIv = (ImageView) findViewById(R.id.gongke_iv);
		gongKeIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go gongke");
				// When no task of any kind is set for today, the tap opens settings instead of the
				// task screen.
				if (isHaveGongKeTask()) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, GongKeMainActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, SettingActivity.class);
					startActivity(intent);
				}
			}
		});

		ImageView jiShanIv = (ImageView) findViewById(R.id.jishan_iv);
		jiShanIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go jishan");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, JiShanActivity.class);
				startActivity(intent);
			}
		});

		ImageView weiZhuIv = (ImageView) findViewById(R.id.weizhu_iv);
		weiZhuIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go weizhu");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, WeiZhuQuanActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 百度地图初始化
	 */
	private void initBaiduMapLocation() {

		// The listener is registered before start so the first fix is not missed. With the address
		// option set, the callback can read the address string and city.
		mLocationClient = new LocationClient(getApplicationContext());
		MyLocationListener mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
		option.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
		option.setIsNeedAddress(true); // 设置需要地址信息
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	/**
	 * 上报应用启动及位置
	 */
	private void recordAppStartUp(double latitude, double longitude) {

		// Posts the user id and coordinates with fixed type and app type values. It runs each time
		// MyLocationListener gets a location, and a failure is only logged.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", SharedPrefer.getUserId());
			jsonObject.put("lat", latitude);
			jsonObject.put("lng", longitude);
			jsonObject.put("type", 1);
			jsonObject.put("appType", "1");
			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appRecord/startup", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.i(TAG, "kbg, onFailure");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Log.i(TAG, "kbg, onSuccess, response:" + response);

							if (response.optInt("result") == 100) {

							}

						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();  
		MobclickAgent.onResume(this);  

		// A user id that is null or "0" means logged out. In that case a head URL other than "0"
		// is treated as a local URI and set directly; a logged-in user's URL goes through the
		// image loader with the default picture as fallback.
		String userId = SharedPrefer.getUserId();
		if (null == userId || userId.equals("0")) {
			if (!(SharedPrefer.getUserHeadUrl().equals("0"))) {
				mMainHeadCiv.setImageURI(Uri.parse(SharedPrefer.getUserHeadUrl()));
			}
		} else {
			Log.e(TAG, "kbg, head url:" + SharedPrefer.getUserHeadUrl());
			mImageLoader.displayImage(SharedPrefer.getUserHeadUrl(), mMainHeadCiv, mOptionsUserHeadUrlDisPlayImage);
		}
		
		// Shows "not set" when no task exists today. Otherwise it shows "done" only if all three
		// checks pass, and each check counts an absent or inactive task as done.
		TextView gongkeStatusTv = (TextView) findViewById(R.id.gongke_status_tv);
		if (isHaveGongKeTask()) {
			if (isFinishTodayChaoJing() && isFinishTodayDaZuo()
					&& isFinishTodaySongJing()) {
				gongkeStatusTv.setText("已完成");
			} else {
				gongkeStatusTv.setText("未完成");
			}
		} else {
			gongkeStatusTv.setText("未设置");
		}
	}

	@Override
	public void onPause() {
		super.onPause();  
		MobclickAgent.onPause(this);  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates so the listener does not outlive the activity.
		mLocationClient.stop();
	}

	/**
	 * Calendar counts weekdays from 1 for Sunday to 7 for Saturday. The chain maps each number to
	 * the Chinese weekday character.
	 */
	private String getCurrentDate() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String way = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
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

		// Unpadded fields, so compareTimeWithCurrentTime must parse with "yyyy-M-d".
		mCurrentNianYueRi = year + "-" + month + "-" + day;

		return year + "年" + month + "月" + day + "日 " + "星期" + way;
	}

	/**
	 * Same GMT+8 day as getCurrentDate, but with a trailing "-". SimpleDateFormat.parse(String)
	 * stops once the pattern is matched, so the extra dash is ignored.
	 */
	private String getCurrentDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		return year + "-" + month + "-" + day + "-";
	}

	/**
	 * The id must be read before the login check, because "0" or null means no account to back up
	 * under.
	 */
	private void uploadDbToServer() {
		final String userId = SharedPrefer.getUserId();
		if (null == userId || userId.equals("0")) {
			return;
		}

		// A launch from login skips the backup for this start.
		Intent intent = getIntent();
		if (intent.getBooleanExtra("isFromLogin", false)) {
			return;
		}
		
		long uploadDbDate = SharedPrefer.getUploadDbDate();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		mMillionCurrentDay = 0;
		try {
			// Parsed in the device's default time zone, so the value is midnight of the GMT+8 day
			// in local time. If parsing fails it stays 0, which never exceeds a stored date.
			mMillionCurrentDay = sdf.parse(getCurrentDay()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "kbg, current day:" + mMillionCurrentDay);
		Log.e(TAG, "kbg, uploadDbDate:" + uploadDbDate);
		// The saved date equals today's midnight once today's backup is recorded, so this is false
		// until the next day. A failed step leaves the old date, and the next launch tries again.
		if (mMillionCurrentDay > uploadDbDate) {
			getQiniuTokenFromServer();
		}
	}

	/**
	 * Asks the server for an upload token. Network failure shows a toast, and a response whose
	 * result is not 100 ends the chain silently.
	 */
	private void getQiniuTokenFromServer() {
		Log.i(TAG, "kbg, getQiniuTokenFromServer");

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", 1);
			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appInit/uploadToken", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.i(TAG, "kbg, onFailure");
							Toast.makeText(MainActivity.this, "你的网络不给力噢", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// 响应中含上传凭证，不打印全文
							Log.i(TAG, "kbg, onSuccess, result:" + response.optInt("result"));

							// The token is stored on the shared Authorizer before the upload
							// begins, because IO.putFile reads it from there.
							if (response.optInt("result") == 100) {
								mQiniuToken = response.optString("uploadToken");
								mQiniuAuth.setUploadToken(mQiniuToken);
								uploadDbToQiniu();
							}

						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set before the asynchronous upload and cleared in both callbacks, so a retry can
	 * follow a finished attempt. Without a database file nothing is uploaded.
	 */
	private void uploadDbToQiniu() {
		if (uploading == true)
			return;
		uploading = true;

		PutExtra extra = new PutExtra();
		Date dtNow = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		// The key is the user id, "_db_", a 12-digit yyMMddHHmmss stamp and ".db"; user 42 gives
		// "42_db_" plus the stamp plus ".db". Each upload therefore gets a new object name.
		final String bakDbName = SharedPrefer.getUserId() + "_" + "db" + "_" + 
				format.format(dtNow) + "." + "db";
		Log.e(TAG, "kbg, db name:" + bakDbName);
		String dbPath = getDatabasePath("norvilio.db").toString();
		File dbFile = new File(dbPath);
		if (dbFile.exists()) {
			// The size is taken before the upload and reported with the key, so it matches the
			// file as it was sent.
			final long dbSize = dbFile.length();
			IO.putFile(mQiniuAuth, bakDbName, dbFile, extra, new CallBack() {
				@Override
				public void onProcess(long current, long total) {
				}

				@Override
				public void onSuccess(UploadCallRet ret) {
					uploading = false;
					String key = ret.getKey();
					Log.e(TAG, "kbg, upload key:" + key);
					sendDbUpdateInfoToServer(key, dbSize);
				}

				@Override
				public void onFailure(CallRet ret) {
					Log.e(TAG, "kbg, onFailure:" + ret.getResponse());
					Toast.makeText(MainActivity.this, "你的网络不给力噢", Toast.LENGTH_SHORT).show();
					uploading = false;
				}
			});
		}
	}

	/**
	 * True if today has at least one chanting item, a sitting task or a copying task. Each query
	 * is keyed by mCurrentNianYueRi.
	 */
	private boolean isHaveGongKeTask() {
		DaZuoEntity daZuoEntity = DaZuoDbController.getInstance(MainActivity.this)
				.queryDaZuoInfoByContentByTime(mCurrentNianYueRi);
		ChaoJingEntity chaoJingEntity = ChaoJingDbController.getInstance(
				MainActivity.this).queryChaoJingInfoByContentByTime(mCurrentNianYueRi);
		List<SongJingEntity> settingSongJingItemList = new ArrayList<SongJingEntity>();
		settingSongJingItemList.clear();
		SongJingDbController.getInstance(MainActivity.this)
				.queryAllSongJingListByTime(settingSongJingItemList, mCurrentNianYueRi);
		if (settingSongJingItemList.size() > 0 || daZuoEntity != null
				|| chaoJingEntity != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares today's required chanting count with the count done. With no items for today it
	 * returns true.
	 */
	private boolean isFinishTodaySongJing() {
		List<SongJingEntity> mSongJingItemList = new ArrayList<SongJingEntity>();
		mSongJingItemList.clear();
		SongJingDbController.getInstance(MainActivity.this)
				.queryAllSongJingListByTime(mSongJingItemList, mCurrentNianYueRi);
		List<SongJingRecordEntity> mSongJingRecordList = new ArrayList<SongJingRecordEntity>();
		mSongJingRecordList.clear();
		SongJingRecordDbController.getInstance(MainActivity.this)
				.queryAllSongJingRecordListByCurrentDate(mSongJingRecordList,
						mCurrentNianYueRi);

		if (mSongJingItemList.size() <= 0) {
			return true;
		}
		Log.e(TAG, "mSongJingItemList==================" + mSongJingItemList);
		// 计算当前时间总次数和完成总次数
		int cishu = 0;
		int finishCiShu = 0;
		// Counts only items active today: begin day not after today and end day after today. Two
		// active items needing 3 and 2 give 5.
		for (int i = 0; i < mSongJingItemList.size(); i++) {
			if (!compareTimeWithCurrentTime(mSongJingItemList.get(i).beginTime)
					&& compareTimeWithCurrentTime(mSongJingItemList.get(i).endTime)) {
				cishu = cishu
						+ Integer.valueOf(mSongJingItemList.get(i).meiriCiShu);

			}
		}

		// Counts only records dated today by Utils.getCurrentDate, each as its daily count minus
		// what is left. A record of 3 with 1 left adds 2, and 2 >= 5 is false. A non-numeric count
		// throws NumberFormatException.
		for (int j = 0; j < mSongJingRecordList.size(); j++) {

			if (Utils.getCurrentDate().equals(mSongJingRecordList.get(j).currentTime)) {
				finishCiShu += Integer
						.valueOf(mSongJingRecordList.get(j).meiriCiShu)
						- Integer.valueOf(mSongJingRecordList.get(j).leftCiShu);
			}
		}

		return (finishCiShu >= cishu);
	}

	/**
	 * Returns true when there is no sitting task or it is inactive today. Otherwise it is done
	 * only when the remaining count is 0 or below.
	 */
	private boolean isFinishTodayDaZuo() {
		DaZuoEntity daZuoEntity = DaZuoDbController.getInstance(MainActivity.this)
				.queryDaZuoInfoByContent();
		if (daZuoEntity != null) {
			if (!compareTimeWithCurrentTime(daZuoEntity.beginTime)
					&& compareTimeWithCurrentTime(daZuoEntity.endTime)) {
				DaZuoRecordEntity daZuoRecordEntity = DaZuoDbRecordController
						.getInstance(MainActivity.this).queryDaZuoInfoByCurrentDate(
								Utils.getCurrentDate());
				long leftCiShu;
				// Without today's record nothing has been done, so the full daily count remains; a
				// daily count of 2 means not finished.
				if (daZuoRecordEntity == null) {
					leftCiShu = Long.valueOf(daZuoEntity.meiriCiShu);
				} else {
					leftCiShu = Long.valueOf(daZuoRecordEntity.leftCiShu);
				}
				if (leftCiShu > 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Same structure as isFinishTodayDaZuo for copying tasks, with the remaining count read from
	 * the record's meiriCiShu field.
	 */
	private boolean isFinishTodayChaoJing() {
		ChaoJingEntity chaoJingEntity = ChaoJingDbController.getInstance(
				MainActivity.this).queryChaoJingInfoByContent();
		if (chaoJingEntity != null) {
			if (!compareTimeWithCurrentTime(chaoJingEntity.beginTime)
					&& compareTimeWithCurrentTime(chaoJingEntity.endTime)) {
				ChaoJingRecordEntity recordEntity = ChaoJingDbRecordController
						.getInstance(MainActivity.this).queryChaoJingInfoByCurrentDate(
								Utils.getCurrentDate());
				long leftCiShu;
				if (recordEntity == null) {
					leftCiShu = Long.valueOf(chaoJingEntity.meiriCiShu);
				} else {
					leftCiShu = Long.valueOf(recordEntity.meiriCiShu);
				}
				if (leftCiShu > 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * True only if the given day is strictly after today, comparing both at midnight. A begin day
	 * of today gives false, so !compare(begin) counts a task starting today as active.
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
		// A parse failure leaves that side at 0. If both sides fail, the result is false.
		return (millionCompareSeconds > millionCurrentSeconds);
	}

	/**
	 * Final step of the backup chain: it reports the uploaded key and file size.
	 */
	private void sendDbUpdateInfoToServer(String qiniuKey, long dbLength) {
		Log.i(TAG, "kbg, sendDbUpdateInfoToServer");
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", SharedPrefer.getUserId());
			jsonObject.put("uri", qiniuKey);
			jsonObject.put("fileSize", dbLength);

			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appRecord/dbBackup", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.i(TAG, "kbg, onFailure");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Log.i(TAG, "kbg, onSuccess, response:" + response);

							// Saving the day only on result 100 means a rejected record leaves the
							// backup due on the next launch.
							if (response.optInt("result") == 100) {
								SharedPrefer.saveUploadDbDate(mMillionCurrentDay);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the latest coordinates, address and city to preferences on each fix, then reports the
	 * start with those coordinates.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			SharedPrefer.saveLatitude(String.valueOf(location.getLatitude()));
			SharedPrefer.saveLongitude(String.valueOf(location.getLongitude()));
			SharedPrefer.saveAddress(location.getAddrStr());
			SharedPrefer.saveCity(location.getCity());
			recordAppStartUp(location.getLatitude(), location.getLongitude());
		}
	}

	/**
	 * Time of the last back press that showed the exit hint. Starting at 0, the first press always
	 * shows the hint.
	 */
	private long firstTime = 0;

	@Override
	public void onBackPressed() {
		Log.e(TAG, "kbg, onBackPressed");
		
		long secondTime = System.currentTimeMillis();
		// A press more than 2000 ms after the hint shows the hint again and restarts the window. A
		// second press within 2 s exits through the default back handling.
		if (secondTime - firstTime > 2000) {
			Toast.makeText(MainActivity.this, "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			firstTime = secondTime;
		} else {
			super.onBackPressed();
		}
	}
}
