/*
 * Shows the signed-in user's daily practice summary for three sections (songjing, dazuo, chaojing)
 * and then shares it as an image. onCreate binds views, fills the entity and record lists from the
 * local database controllers once, and computes each section's counts and flag background from
 * them. A handler message posted 100 ms later starts the share chain: fetch a Qiniu upload token
 * from the app server, render the homework layout to a JPEG, upload it, and open a UmengShare link
 * built from the returned key. The share chain runs every time the activity is created. The lists
 * are shared state between loading and rendering, and the static authorizer is shared between the
 * token request and the upload.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.UmengShare;
import com.norvilio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that renders the homework card from local data and shares a snapshot of it; every
 * result of an activity started for sharing is passed through to UmengShare.
 */
public class HomeWorkActivity extends Activity {
	private static final String TAG = "HomeWorkActivity";

	/**
	 * Universal Image Loader singleton, used here only for the user's head picture.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Options built in initAsyncImageLoader; they stay null until then, so initHomeworkView must
	 * run after it.
	 */
	private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage = null;
	
	private CircleImageView homework_iv_head;
	
	private TextView homework_tv_name;
	
	private ImageView homework_iv_unxuanxiu_songjing; //隐藏旗帜
	private ImageView homework_iv_time_songjing;	//超时旗帜
	private TextView homework_tv_songjing_time;
	
	private TextView homework_tv_songjing_1;
	private TextView homework_tv_songjing_2;
	private TextView homework_tv_songjing_3;	
	private TextView homework_tv_songjing_4;
		

	private ImageView homework_iv_unxuanxiu_dazuo; //隐藏旗帜
	private ImageView homework_iv_time_dazuo;	//超时旗帜
	private TextView homework_tv_dazuo_time;
		
	private TextView homework_tv_dazuo_1;
	private TextView homework_tv_dazuo_2;
	private TextView homework_tv_dazuo_3;	
	private TextView homework_tv_dazuo_4;
	
	private ImageView homework_iv_unxuanxiu_chaojing; //隐藏旗帜
	private ImageView homework_iv_time_chaojing;	//超时旗帜
	private TextView homework_tv_chaojing_time;
	
	private TextView homework_tv_chaojing_1;
	private TextView homework_tv_chaojing_2;
	private TextView homework_tv_chaojing_3;	
	private TextView homework_tv_chaojing_4;
	
	
	/**
	 * Filled in place by initListFromDb; each entry carries an id, a beginTime and endTime period,
	 * and meiriCiShu and nianduCiShu targets as numeric strings.
	 */
	private List<SongJingEntity> mSongJingItemList = new ArrayList<SongJingEntity>();
	/**
	 * Songjing records; a record's done count is meiriCiShu minus leftCiShu, and currentTime is
	 * the record's date compared against today's date string.
	 */
	private List<SongJingRecordEntity> mSongJingRecordItemList = new ArrayList<SongJingRecordEntity>();

	/**
	 * Single dazuo plan from the database; when null, the dazuo plan texts and flag keep their
	 * layout defaults.
	 */
	private DaZuoEntity mDaZuoInfo;
	private List<DaZuoRecordEntity> mDaZuoRecordItemList = new ArrayList<DaZuoRecordEntity>();
	
	/**
	 * Single chaojing plan; null handling matches mDaZuoInfo.
	 */
	private ChaoJingEntity mChaoJingEntity;
	private List<ChaoJingRecordEntity> mChaoJingRecordItemList = new ArrayList<ChaoJingRecordEntity>();
	
	//本段经文实际有多少段，所有的总和
	private int songjingCount = 0;
	
	/**
	 * Created during construction on the UI thread, so message 0 is handled there after onCreate
	 * returns; that message starts the token request, and the upload and share follow from it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				getQiniuTokenFromServer();

				break;

			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework);

		initAsyncImageLoader();
		initHomeworkView();
	}

	/**
	 * FUNCTION:initAsyncImageLoader()<BR>
	 * PARM:none<BR>
	 * RETURN:none<BR>
	 * DESCRIPTION:启动异步下载实例
	 */
	private void initAsyncImageLoader() {
		mImageLoader = ImageLoader.getInstance();
		mOptionsUserHeadUrlDisPlayImage = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default_head_pic)
				.showImageForEmptyUri(R.drawable.user_default_head_pic)
				.showImageOnFail(R.drawable.user_default_head_pic)
				.cacheInMemory(false).cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(0))
				.resetViewBeforeLoading(true).build();
	}
	
	/**
	 * Binds every view, loads data, renders the page, then schedules the share chain; the order of
	 * the last three steps matters because rendering reads the lists and the snapshot reads the
	 * rendered views.
	 */
	private void initHomeworkView() {
		homework_iv_head = (CircleImageView)findViewById(R.id.homework_iv_head);
        mImageLoader.displayImage(SharedPrefer.getUserHeadUrl(), homework_iv_head, mOptionsUserHeadUrlDisPlayImage);
        
        homework_tv_name = (TextView)findViewById(R.id.homework_tv_name);
        homework_tv_name.setText(SharedPrefer.getUserName());

		homework_iv_unxuanxiu_songjing = (ImageView) findViewById(R.id.homework_iv_unxuanxiu_songjing);
		homework_iv_time_songjing = (ImageView) findViewById(R.id.homework_iv_time_songjing);

		homework_tv_songjing_time = (TextView) findViewById(R.id.homework_tv_songjing_time);
		homework_tv_songjing_1 = (TextView) findViewById(R.id.homework_tv_songjing_1);
		homework_tv_songjing_2 = (TextView) findViewById(R.id.homework_tv_songjing_2);
		homework_tv_songjing_3 = (TextView) findViewById(R.id.homework_tv_songjing_3);
		homework_tv_songjing_4 = (TextView) findViewById(R.id.homework_tv_songjing_4);
		
		
		homework_iv_unxuanxiu_dazuo = (ImageView) findViewById(R.id.homework_iv_unxuanxiu_dazuo);
		homework_iv_time_dazuo = (ImageView) findViewById(R.id.homework_iv_time_dazuo);
		
		homework_tv_dazuo_time = (TextView) findViewById(R.id.homework_tv_dazuo_time);
		homework_tv_dazuo_1 = (TextView) findViewById(R.id.homework_tv_dazuo_1);
		homework_tv_dazuo_2 = (TextView) findViewById(R.id.homework_tv_dazuo_2);
		homework_tv_dazuo_3 = (TextView) findViewById(R.id.homework_tv_dazuo_3);
		homework_tv_dazuo_4 = (TextView) findViewById(R.id.homework_tv_dazuo_4);
		
		
		homework_iv_unxuanxiu_chaojing = (ImageView) findViewById(R.id.homework_iv_unxuanxiu_chaojing);
		homework_iv_time_chaojing = (ImageView) findViewById(R.id.homework_iv_time_chaojing);
		
		homework_tv_chaojing_time = (TextView) findViewById(R.id.homework_tv_chaojing_time);
		homework_tv_chaojing_1 = (TextView) findViewById(R.id.homework_tv_chaojing_1);
		homework_tv_chaojing_2 = (TextView) findViewById(R.id.homework_tv_chaojing_2);
		homework_tv_chaojing_3 = (TextView) findViewById(R.id.homework_tv_chaojing_3);
		homework_tv_chaojing_4 = (TextView) findViewById(R.id.homework_tv_chaojing_4);
		
        
        
        // The time labels and overtime flags are hidden here and nothing in this class shows them
        // again.
        homework_tv_songjing_time.setVisibility(View.GONE);
        homework_tv_dazuo_time.setVisibility(View.GONE);
        homework_tv_chaojing_time.setVisibility(View.GONE);
        
        homework_iv_time_songjing.setVisibility(View.GONE);
        homework_iv_time_dazuo.setVisibility(View.GONE);
        homework_iv_time_chaojing.setVisibility(View.GONE);
       
        
        
        // Must run before showHomeWorkPage, which reads only the lists and entities filled here.
        initListFromDb();
        showHomeWorkPage();
        
        // Message 0 is the only message the handler acts on; sending it triggers
        // getQiniuTokenFromServer.
        mHandler.sendEmptyMessageDelayed(0, 100);


	}

	/**
	 * Computes, per section, a yearly total from all records, today's done count from records
	 * dated today inside the plan period, and a flag background of finished, unfinished or not
	 * selected. All counts are parsed with Integer.valueOf, so a non-numeric field throws
	 * NumberFormatException.
	 */
	private void showHomeWorkPage() {
		int NianDu = 0;
		// 本段经文真正的年度次数，不只是当前这一段的
		if (mSongJingRecordItemList.size() > 0) {
			// Sums the done count of every songjing record regardless of date or id; records
			// (meiri 3, left 1) and (meiri 5, left 0) give 2 + 5 = 7. With no records, the yearly
			// text keeps its layout default.
			for (int k = 0; k < mSongJingRecordItemList.size(); k++) {
				NianDu = NianDu
						+ Integer
								.valueOf(mSongJingRecordItemList.get(k).meiriCiShu)
						- Integer
								.valueOf(mSongJingRecordItemList.get(k).leftCiShu);
			}

			homework_tv_songjing_3.setText("年度累计：" + NianDu + "次");
		}
		
		// 当前这一段经文的年度次数
		if (mSongJingItemList.size() > 0) {
			
			
			int songjingFinishCiShu = 0; //当前这一段，今日完成的次数
			int songjingTotal = 0;
			int dayWork = 0;
			for (int i = 0; i < mSongJingItemList.size(); i++) {
				
				// A record counts toward today only when its id matches the entry, the entry's
				// period contains today (compareTimeWithCurrentTime is an inclusive
				// less-or-equal), and the record is dated today.
				for (int j = 0; j < mSongJingRecordItemList.size(); j++) {
					if (mSongJingItemList.get(i).id.equals(mSongJingRecordItemList.get(j).id) 
							&& compareTimeWithCurrentTime(mSongJingItemList.get(i).beginTime, Utils.getCurrentDate())
							&& compareTimeWithCurrentTime(Utils.getCurrentDate(), mSongJingItemList.get(i).endTime)
							&& (Utils.getCurrentDate().equals(mSongJingRecordItemList.get(j).currentTime))) {
						songjingFinishCiShu += Integer.valueOf(mSongJingRecordItemList.get(j).meiriCiShu) - Integer.valueOf(mSongJingRecordItemList.get(j).leftCiShu);
					}
				}
				
				// Only entries whose period contains today add to the active segment count, the
				// daily target dayWork and the period target songjingTotal.
				if (compareTimeWithCurrentTime(mSongJingItemList.get(i).beginTime, Utils.getCurrentDate())
						&& compareTimeWithCurrentTime(Utils.getCurrentDate(), mSongJingItemList.get(i).endTime)){
					songjingCount++;
					
					dayWork += Integer.valueOf(mSongJingItemList.get(i).meiriCiShu);
					
					songjingTotal += Integer.valueOf(mSongJingItemList.get(i).nianduCiShu);

					
				}
			}
			
			
			
			
			homework_tv_songjing_1.setText("诵经段数：" + songjingCount + "段");
			homework_tv_songjing_2.setText("本段功课：" + songjingTotal + "次");
			homework_tv_songjing_4.setText("今日完成：" +  songjingFinishCiShu + "次");
			
			
			
			// Finished when today's done count equals the summed daily target. For example, active
			// targets 3 and 2 with done counts 3 and 2 give 5 == 5.
			if (dayWork == songjingFinishCiShu) {
				homework_iv_unxuanxiu_songjing.setBackgroundResource(R.drawable.homework_finish_bg);
			} else {
				homework_iv_unxuanxiu_songjing.setBackgroundResource(R.drawable.homework_unfinish_bg);
			}
			
			// Must come after the finish check: with no active entries both sums are 0 and would
			// otherwise show as finished, so this overrides the flag with the not-selected
			// background.
			if (songjingCount == 0) {
				homework_iv_unxuanxiu_songjing.setBackgroundResource(R.drawable.homework_unxuanxiu_bg);
			}
			
		}
		
		
		// Yearly dazuo minutes sum meiriCiShu minus leftCiShu over all records; the plan is not
		// consulted.
		if (mDaZuoRecordItemList.size() > 0) {

			
			int daZuoYear = 0;
			for (int k = 0; k < mDaZuoRecordItemList.size(); k++) {
				daZuoYear = daZuoYear + Integer.valueOf(mDaZuoRecordItemList.get(k).meiriCiShu) - Integer.valueOf(mDaZuoRecordItemList.get(k).leftCiShu);
			}
			homework_tv_dazuo_3.setText("年度累计：" + daZuoYear + "分钟");
			

		}
		
		
		
		// Record ids are not compared here. A record counts when its date lies within the plan
		// period and equals today, so effectively only today's records count, and only while today
		// is inside the period.
		if (mDaZuoInfo != null) {
			int daZuoFinishTotal = 0;
            for (int i = 0; i < mDaZuoRecordItemList.size(); i++) {
            	
					if (compareTimeWithCurrentTime(mDaZuoInfo.beginTime, mDaZuoRecordItemList.get(i).currentTime)
							&& compareTimeWithCurrentTime(mDaZuoRecordItemList.get(i).currentTime, mDaZuoInfo.endTime)
							&& Utils.getCurrentDate().equals(mDaZuoRecordItemList.get(i).currentTime)) {
						daZuoFinishTotal += Integer.valueOf(mDaZuoRecordItemList.get(i).meiriCiShu) - Integer.valueOf(mDaZuoRecordItemList.get(i).leftCiShu);
					}
            }
            
            // Outside the plan period, only the flag changes to not selected; the plan and today
            // texts keep their layout defaults.
            if (compareTimeWithCurrentTime(mDaZuoInfo.beginTime, Utils.getCurrentDate())
					&& compareTimeWithCurrentTime(Utils.getCurrentDate(), mDaZuoInfo.endTime)) {
            	
            	homework_tv_dazuo_1.setText("打坐时长：" + mDaZuoInfo.meiriCiShu + "分钟");
            	homework_tv_dazuo_2.setText("本段功课：" + mDaZuoInfo.nianduCiShu + "分钟");
            	homework_tv_dazuo_4.setText("今日完成：" + daZuoFinishTotal + "分钟");
            	
            	// Integer.valueOf returns an Integer that unboxes for ==, so this is a numeric
            	// comparison. A daily target of 0 is never shown as finished, even with 0 done.
            	if (Integer.valueOf(mDaZuoInfo.meiriCiShu) == daZuoFinishTotal && Integer.valueOf(mDaZuoInfo.meiriCiShu) != 0) {
            		homework_iv_unxuanxiu_dazuo.setBackgroundResource(R.drawable.homework_finish_bg);
            	} else {
            		homework_iv_unxuanxiu_dazuo.setBackgroundResource(R.drawable.homework_unfinish_bg);
            	}
            	
            	
            } else {
            	homework_iv_unxuanxiu_dazuo.setBackgroundResource(R.drawable.homework_unxuanxiu_bg);
            }
		}
       

		
		
		// Chaojing records are summed by totalCiShu rather than by meiriCiShu minus leftCiShu as
		// in the other two sections.
		if (mChaoJingRecordItemList.size() > 0) {

			
			int ChaoJingYear = 0;
			for (int k = 0; k < mChaoJingRecordItemList.size(); k++) {
				ChaoJingYear = ChaoJingYear + Integer.valueOf(mChaoJingRecordItemList.get(k).totalCiShu);
			}
			homework_tv_chaojing_3.setText("年度累计：" + ChaoJingYear + "篇");
			
		}
		
		// Same period and today filter as the dazuo block, counting each matching record's
		// totalCiShu.
		if (mChaoJingEntity != null) {
			int ChaoJingFinishTotal = 0;
            for (int i = 0; i < mChaoJingRecordItemList.size(); i++) {
            	
					if (compareTimeWithCurrentTime(mChaoJingEntity.beginTime, mChaoJingRecordItemList.get(i).currentTime)
							&& compareTimeWithCurrentTime(mChaoJingRecordItemList.get(i).currentTime, mChaoJingEntity.endTime)
							&& Utils.getCurrentDate().equals(mChaoJingRecordItemList.get(i).currentTime)) {
						ChaoJingFinishTotal += Integer.valueOf(mChaoJingRecordItemList.get(i).totalCiShu);
					}
            }
            
            if (compareTimeWithCurrentTime(mChaoJingEntity.beginTime, Utils.getCurrentDate())
					&& compareTimeWithCurrentTime(Utils.getCurrentDate(), mChaoJingEntity.endTime)) {
            	
            	homework_tv_chaojing_1.setText("抄经篇数：" + mChaoJingEntity.meiriCiShu + "篇");
            	homework_tv_chaojing_2.setText("本段功课：" + mChaoJingEntity.nianduCiShu + "篇");
            	homework_tv_chaojing_4.setText("今日完成：" + ChaoJingFinishTotal + "篇");
            	
            	
            	// Finished requires a nonzero daily target equal to today's total; for example,
            	// target 2 and two matching records of 1 give finished.
            	if (Integer.valueOf(mChaoJingEntity.meiriCiShu) == ChaoJingFinishTotal && Integer.valueOf(mChaoJingEntity.meiriCiShu) != 0) {
            		homework_iv_unxuanxiu_chaojing.setBackgroundResource(R.drawable.homework_finish_bg);
            	} else {
            		homework_iv_unxuanxiu_chaojing.setBackgroundResource(R.drawable.homework_unfinish_bg);
            	}
            	
            } else {
            	homework_iv_unxuanxiu_chaojing.setBackgroundResource(R.drawable.homework_unxuanxiu_bg);
            }
		}
	}

    /**
     * Controllers fill the passed lists in place and return the single dazuo and chaojing plans,
     * either of which may be null.
     */
    private void initListFromDb() {
    	//拿到当前的经文list
		SongJingDbController.getInstance(this).queryAllSongJingList(mSongJingItemList);
		SongJingRecordDbController.getInstance(this).queryAllSongJingRecordList(mSongJingRecordItemList);
		
		mDaZuoInfo = DaZuoDbController.getInstance(this).queryDaZuoInfoByContent();
		DaZuoDbRecordController.getInstance(this).queryAllDaZuoInfoList(mDaZuoRecordItemList);
		
		mChaoJingEntity = ChaoJingDbController.getInstance(this).queryChaoJingInfoByContent();
		ChaoJingDbRecordController.getInstance(this).queryAllChaoJingInfoList(mChaoJingRecordItemList);
	}
	
    /**
     * Returns whether time1 is on or before time2 when both are parsed as "yyyy-M-d", which
     * accepts one- or two-digit months and days. A null argument makes parse throw
     * NullPointerException, which is not caught. A ParseException leaves unparsed values at 0: if
     * time1 fails, both are 0 and the result is true; if only time2 fails, the result is false for
     * any date after the epoch.
     */
    private boolean compareTimeWithCurrentTime(String time1, String time2) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
    	long millionTime1Seconds = 0;
    	long millionTime2Seconds = 0;
    	try {
    		millionTime1Seconds = sdf.parse(time1).getTime();
    		millionTime2Seconds = sdf.parse(time2).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	if (millionTime1Seconds <= millionTime2Seconds) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Last token received from the server; also copied into the shared static authorizer before
     * each upload.
     */
    private String mQiniuToken = "";
    /**
     * Static, so every instance of this activity shares the same authorizer and the latest token
     * set on it.
     */
    public static Authorizer mQiniuAuth = new Authorizer();
    /**
     * Posts a requestData form field holding {"type":"1"} to the server's uploadToken path. On
     * result 100 it stores the token and starts the upload; any other result or a failure only
     * dismisses the progress dialog. That dialog is null until the first upload has started, hence
     * the null checks.
     */
    private void getQiniuTokenFromServer() {
    	Log.e(TAG, "dev, getQiniuTokenFromServer");
        
    	// 向服务器发送请求获取token。
		try {			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", "1");
			
			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(Constants.ServerUrl + "appInit/uploadToken", params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.e(TAG, "onFailure");
					Toast.makeText(HomeWorkActivity.this, "你的网络不给力噢", Toast.LENGTH_SHORT).show();
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Log.e(TAG, "dev, onSuccess, response:" + response);
					// optInt yields 0 for a missing field, so a response without a result goes to
					// the else branch.
					if (response.optInt("result") == 100) {
		                                mQiniuToken = response.optString("uploadToken");
		                                mQiniuAuth.setUploadToken(mQiniuToken);
		                                uploadFileToQiniu();
					} else {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
					}
				}
			});
		} catch (JSONException e1) {
			// Only JSONObject.put can throw here; in that case no request is sent and nothing is
			// shown to the user.
			e1.printStackTrace();
		}
    }
    
    private ProgressDialog mProgressDialog;
    /**
     * Set when an upload starts and cleared in both upload callbacks; while it is set, further
     * calls to uploadFileToQiniu do nothing.
     */
    volatile boolean uploading = false;
    /**
     * Shows a progress dialog, snapshots the layout to a file and uploads it with the file name as
     * the storage key; the dialog is dismissed in either callback.
     */
    private void uploadFileToQiniu() {
    	Log.e(TAG, "dev, uploadFileToQiniu");
    	if (!uploading) {
    		mProgressDialog = ProgressDialog.show(this, null, "正在分享中...");
    		uploading = true;
    		
    		PutExtra extra = new PutExtra();
    		File uploadFile = saveImage();
    		// The key is the file name from getFilePath, which is made unique with the user id, a
    		// timestamp and a four-digit random number.
    		IO.putFile(mQiniuAuth, uploadFile.getName(), uploadFile, extra, new CallBack() {
    			@Override
			    public void onProcess(long current, long total) {
    				
    			}

    			@Override
			    public void onSuccess(UploadCallRet ret) {
    				uploading = false;
    				
    				String key = ret.getKey();
    		        // The share link is a server-relative path built from the user id and the key
    		        // returned by the upload, passed with the card title and tagline to
    		        // UmengShare.
    		        String shareUri = "appShare/show?from=a&type=2&userId=" + SharedPrefer.getUserId() + "&uri=" + key;
    		        UmengShare.getInstance().shareTaskDetailLink(HomeWorkActivity.this, SharedPrefer.getUserName() + "的今日作业卡",
    		        		"修行记！修行者的功课表和功德簿！", shareUri, "");
    		        mProgressDialog.dismiss();
    			       
    			}

    			@Override
			    public void onFailure(CallRet ret) {
    				Log.e(TAG, "dev, onFailure:" + ret);
    				uploading = false;
			        mProgressDialog.dismiss();
    			}
    		});
    	}
    }
    
    /**
     * Rebuilds the drawing cache of the homework layout (destroying it first so an older bitmap is
     * not reused) and writes it as an 80-quality JPEG to a new path. Any exception, including a
     * missing parent directory or a null cache bitmap, is only printed, and the File is still
     * returned, so it may be missing or empty.
     */
    public File saveImage() {
    	LinearLayout shareRl = ((LinearLayout) findViewById(R.id.homework_ll));
        shareRl.destroyDrawingCache(); // 先清除缓存图片
        shareRl.buildDrawingCache(); // 设置并构建缓存图片
        Bitmap drawingCacheBm = shareRl.getDrawingCache();
         
        // 存储到sd卡 android:name="android.permission.WRITE_EXTERNAL_STORAGE" ;
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
         
        // 图片文件路径
        String imagePath = getFilePath();
        File file = new File(imagePath);
        try {
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            drawingCacheBm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
         
        return file;
    }
    
    /**
     * Builds the path as SaveAppFilePath + "<userId>_s" + "_" + 12-digit timestamp + "_" + random
     * + ".jpg"; for user id 42 the name looks like 42_s_<timestamp>_5831.jpg. No separator is
     * added, so the constant must end with one.
     */
    private String getFilePath() {
    	
		Date dtNow = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		String strFilePath = Constants.SaveAppFilePath
				+ String
						.format("%s_%s_%s",
								SharedPrefer.getUserId() + "_s" ,
								format.format(dtNow),
								GetRandom()) + ".jpg";

		return strFilePath;
	}
    
    /**
     * Math.random() * 10000 truncates to 0..9999; draws below 1000 are repeated, so the result
     * always has four digits (1000..9999).
     */
    private int GetRandom() {
		int intRandom = (int) (Math.random() * 10000);
		while (intRandom < 1000) {
			intRandom = (int) (Math.random() * 10000);
		}
		return intRandom;
	}
    
    /**
     * Passes every result returned to this activity on to UmengShare, so the share helper can
     * complete its part of the flow.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UmengShare.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
