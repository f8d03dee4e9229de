/*
 * Shows the detail screen for one baoLiao item whose id comes from the launching Intent. onCreate
 * wires the views and then sends two POSTs. The reply to appNews/detail fills the header fields
 * and builds the column of pictures and text, while appCount/newsClick only counts the view. Other
 * POSTs go out on user action: like (appNews/like), and report (appNews/jubao) after a type is
 * chosen in a dialog. Every request sends the user id and item id as JSON text in one requestData
 * form field with a 10-second timeout, and treats result 100 as success. Sharing reuses state left
 * by the detail reply, and onDestroy releases the sound players and the image loader's memory
 * cache.
 */
package com.norvilio.weizhu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.SystemUtils;
import com.norvilio.utils.UmengShare;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoLiaoDetailActivity extends Activity implements OnClickListener{
	private static final String TAG = "BaoLiaoDetailActivity";
	 //持有上一层界面传下来的baoLiaoId
	private String mInputBaoLiaoId;
	
	//加载网路图片的异步加载器
	private ImageLoader mImageLoader;
	//爆料内容图片的显示选项
	private DisplayImageOptions mOptionsDisPlayImage;
	//加载用户头像图片的图片形式
	private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage;
	//用户头像
	private CircleImageView mHeadCiv;
	//用户昵称控件
	private TextView mNameTv;
	//爆料标题控件
	private TextView mTitleTv;
	//爆料发表的时间
	private TextView mTimeTv;
	//赞的声音播放
	private MediaPlayer mMp3Player;
	//爆料赞的数量,点击即赞
	private TextView mZanTv;
	//分享内容，从详情爆料中获得
	private String mShareContent;
	//分享时爆料详情的地址的分享信息
	private String mShareShowUrl;
	
	//下拉刷新控件，当前禁用刷新
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	/**
	 * Holds the like sound for playback after the server accepts a like. It is created in
	 * initBaoLiaoDetailView and released and set to null in onDestroy.
	 */
	private SoundPool  mZanSoundPool;
	
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            	
            }
        }        
    };
    
    /**
     * 应用是否在运行，由启动界面的Intent传入
     */
    private boolean mIsAppRunning = true;
    
    /**
     * 需要显示的爆料内容图片的宽度
     */
    private int mImageWidth = 0;
    
    /**
     * 爆料内容图片url的服务器缩放后缀
     */
    private String mTxtContentPicHouZhui = "?imageView2/4/w/450";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baoliao_detail);
        // This id is used once here for both startup requests. Through the field it is also used
        // later by the like, report and share actions, so it must be read before any of them can
        // run.
        mInputBaoLiaoId = getIntent().getStringExtra("baoLiaoId");
        initAsyncImageLoader();
        mIsAppRunning = getIntent().getBooleanExtra("isAppRunning", true);
    	initBaoLiaoDetailView();
    	// The two requests run concurrently and may complete in either order. Only the detail
    	// reply changes the UI.
    	getBaoLiaoDetailfromServer(mInputBaoLiaoId);
    	sendBaoLiaoSeenToServer(mInputBaoLiaoId);
    	
    }
    
    private void initAsyncImageLoader()
	{
		// Content pictures are cached neither in memory nor on disk, while avatars are cached on
		// disk. Both kinds are sampled down by powers of two, and each view is reset to its
		// placeholder drawable before loading.
		mImageLoader = ImageLoader.getInstance();
		//下载图片过程中预先加载的图片 
		//该图片也是默认的显示图片
		mOptionsDisPlayImage= new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.news_detail_default_pic)
					.showImageForEmptyUri(R.drawable.news_detail_default_pic)
					.showImageOnFail(R.drawable.news_detail_default_pic)
					.cacheInMemory(false)
					.cacheOnDisk(false)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.displayer(new RoundedBitmapDisplayer(0))
					.resetViewBeforeLoading(true)
					.build();
		//用户头像
		mOptionsUserHeadUrlDisPlayImage= new DisplayImageOptions.Builder()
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
     * 初始化爆料详情界面的控件及点击事件
     */
    private void initBaoLiaoDetailView()
    {
    	//返回键
    	ImageView backIv = (ImageView)findViewById(R.id.back_iv);
    	// The back button is handled by the activity's own onClick switch, not by an anonymous
    	// listener like the other controls.
    	backIv.setOnClickListener(this);
    	
    	//头像控件
    	mHeadCiv = (CircleImageView)findViewById(R.id.owner_head_iv);
    	//昵称控件
    	mNameTv = (TextView)findViewById(R.id.name_tv);
    	//标题控件
    	mTitleTv = (TextView)findViewById(R.id.title_tv);
    	//发表时间
    	mTimeTv = (TextView)findViewById(R.id.time_tv);
    	
    	//举报爆料
    	ImageView juBaoIv = (ImageView)findViewById(R.id.jubao_iv);
    	juBaoIv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "kbg, click jubao");
				sendBaoLiaoJuBaoDialog();
			}
		});
    	// Each tap plays this sound at once, before the server answers. The SoundPool plays the
    	// same resource again only when the like succeeds.
    	mMp3Player = MediaPlayer.create(this,R.raw.zan);
    	//爆料赞的数量,点击即赞
    	mZanTv = (TextView)findViewById(R.id.zan_tv);
    	mZanTv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "kbg, click zan");
				sendBaoLiaoZanToServer();
				mMp3Player.start();
			}
		});
    	//分享爆料
    	ImageView shareIv = (ImageView)findViewById(R.id.share_iv);
    	shareIv.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "kbg, click share");
				String title = mTitleTv.getText().toString();
				// The title is filled only by the detail success handler, so a non-empty title
				// means mShareContent and mShareShowUrl have been set. Until then, a tap on share
				// does nothing.
				if (title.length()>0)
				{
					// The relative share path carries both the current user id and the item id as
					// query parameters.
					String shareUri = "appShare/news?from=m&i="+SharedPrefer.getUserId()+"&id="+mInputBaoLiaoId;
					UmengShare.getInstance().shareBaoLiaoDetail(BaoLiaoDetailActivity.this,
																title,mShareContent,shareUri,mShareShowUrl);
				}
				
			}
		});
    	
    	mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.scrollpullrefreshview);
    	// Pull-to-refresh is turned off, and the listener registered below does nothing, so the
    	// scroll view only scrolls.
    	mPullRefreshScrollView.setMode(Mode.DISABLED);
    	mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				
			}
		});
    	
    	// This pool allows up to 10 streams at once on the system audio stream. The load below is
    	// the only one on this pool, which is why the success handler can play sample ID 1.
    	mZanSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
    	mZanSoundPool.load(this, R.raw.zan, 1);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_iv:
				finish();
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		Log.e(TAG, "kbg, onBackPressed");
		super.onBackPressed();
	} 
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
       // View heights are zero until the first layout, and focus arrives after that layout, so the
       // title height read here is real. The code runs on every focus gain, for example after the
       // report dialog closes, and copies the height again each time.
       if(hasFocus && mTitleTv!= null)
       {
   		TextView markTitleTv = (TextView)findViewById(R.id.title_mark_tv);
  		// Both the layout params and setHeight are updated, so the marker view's measured height
  		// matches the title's current height.
  		markTitleTv.getLayoutParams().height = mTitleTv.getHeight();
    	markTitleTv.setHeight(mTitleTv.getHeight());
       }
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
        Log.e(TAG, "kbg, onDestroy");
        // Each player is set to null after release. The like success callback checks mZanSoundPool
        // for null, so a reply that arrives after destroy does not play on a released pool.
        if(mMp3Player!= null)
        {
        	mMp3Player.release();
        	mMp3Player = null;
        }
        if (mZanSoundPool!=null)
        {
        	mZanSoundPool.release();
        	mZanSoundPool = null;
        }
        // Stops pending image display tasks and drops cached bitmaps held in memory for this
        // screen.
        mImageLoader.stop();
		mImageLoader.clearMemoryCache();
		System.gc();
	}
	
	/**
     * 得到当前输入爆料Id的所有信息
     * @param baoLiaoId
     */
    private void getBaoLiaoDetailfromServer(String baoLiaoId)
    {
    	Log.i(TAG, "kbg, getBaoLiaoDetailfromServer");
    	try
    	{
    		// The JSON object is sent as text inside the single form field requestData, not as the
    		// request body.
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("userId", SharedPrefer.getUserId());
    		jsonObject.put("id", baoLiaoId);
    		RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString()); 
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appNews/detail", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i(TAG, "kbg, onFailure");
					Toast.makeText(BaoLiaoDetailActivity.this, "你的网络不给力噢", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
					// A result other than 100 leaves the screen unchanged and shows no message.
					// Only a network-level failure shows the toast.
					if (response.optInt("result")==100)
					{
						mNameTv.setText(response.optJSONObject("info").optString("nickName"));
						mTitleTv.setText(response.optJSONObject("info").optString("title"));
						mTimeTv.setText(response.optJSONObject("info").optString("createTime"));
						mZanTv.setText(response.optJSONObject("info").optString("likeNum"));
						// The avatar URL is the top-level prefix, then the photo path from info,
						// then a fixed server sizing suffix.
						String headUrl = response.optString("preUserUri")+response.optJSONObject("info").optString("photoUri")+"?imageView2/1/w/90/h/90";
						mImageLoader.displayImage(headUrl, mHeadCiv, mOptionsUserHeadUrlDisPlayImage);
						//更新分享内容
						mShareContent = response.optJSONObject("info").optString("content");
						// The whole response is passed on, not just info, because the picture URL
						// prefix preUserUri is at the top level.
						updateMultiContentView(response);
					}
				}
			});
    	}catch(JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    private void updateMultiContentView(JSONObject response)
    {
    	String prePicUrl = response.optString("preUserUri");
    	// imgUri and imgTag are parallel lists joined by "<>", and picture i pairs with caption i.
    	// For example, "a.jpg<>b.jpg<>c.jpg" with "x<>y" gives three pictures, and the third
    	// caption view is hidden.
    	String []uris = response.optJSONObject("info").optString("imgUri").split("<>");
    	String []urlAlts = response.optJSONObject("info").optString("imgTag").split("<>");
    	
    	// Pictures take 684/720 of the screen width, and multiplying before dividing keeps integer
    	// precision. A screen 1080 px wide gives 1080*684/720 = 1026 px.
    	mImageWidth = SystemUtils.getScreenWidth(this)*684/720;
    	LayoutInflater layoutInflater = LayoutInflater.from(this);
    	LinearLayout multiPicLL = (LinearLayout)findViewById(R.id.multi_pic_ll);
    	RelativeLayout firstRl = (RelativeLayout)layoutInflater.inflate(R.layout.baoliao_detail_pic_with_alt, null);
    	TextView firstPicTv = (TextView)firstRl.findViewById(R.id.baoliao_detail_pic_tv);
    	firstPicTv.setText(urlAlts[0]);
    	ImageView firstPicIv = (ImageView)firstRl.findViewById(R.id.baoliao_detail_pic_iv);
    	firstPicIv.getLayoutParams().width = mImageWidth;
    	// The share image is the first picture's URL without the sizing suffix that is added for
    	// display.
    	mShareShowUrl = prePicUrl+uris[0];
    	mImageLoader.displayImage(prePicUrl+uris[0]+mTxtContentPicHouZhui, firstPicIv, mOptionsDisPlayImage,
				  new SimpleImageLoadingListener() 
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
							
						}
						@Override
						public void onLoadingFailed(String imageUri,View view, FailReason failReason)
						{
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage)
						{
							// Scales the view height to keep the bitmap's aspect ratio at the
							// fixed width. A 450x600 bitmap at width 1026 gets a height of
							// 600*1026/450 = 1368.
							view.getLayoutParams().height = loadedImage.getHeight()*mImageWidth/loadedImage.getWidth();
						}
		});
    	
    	// Order in the column: first picture with its caption, then the text content, then
    	// pictures 2..n. The text therefore always sits after the first picture.
    	multiPicLL.addView(firstRl);
    	RelativeLayout contentRl = (RelativeLayout)layoutInflater.inflate(R.layout.baoliao_detail_txt, null);
    	TextView contentTv = (TextView)contentRl.findViewById(R.id.content_tv);
    	contentTv.setText(response.optJSONObject("info").optString("content"));
    	multiPicLL.addView(contentRl);
    	if (uris.length > 1)//只有第一张图片的时候直接跳过
    	{
    		// Starts at 1 because picture 0 was already added above the text block.
    		for (int i =1;i<uris.length;i++)
    		{
    			RelativeLayout rl = (RelativeLayout)layoutInflater.inflate(R.layout.baoliao_detail_pic_with_alt, null);
    	    	TextView picTv = (TextView)rl.findViewById(R.id.baoliao_detail_pic_tv);
    	    	// Captions can be fewer than pictures. A picture with no matching caption hides
    	    	// its caption view instead of reading past the end of the array.
    	    	if (i < urlAlts.length)
    	    	{
    	    		picTv.setText(urlAlts[i]);
    	    	}
    	    	else
    	    	{
    	    		picTv.setVisibility(View.GONE);
    	    	}
    	    	ImageView picIv = (ImageView)rl.findViewById(R.id.baoliao_detail_pic_iv);
    	    	picIv.getLayoutParams().width = mImageWidth;
    	    	mImageLoader.displayImage(prePicUrl+uris[i]+mTxtContentPicHouZhui, picIv, mOptionsDisPlayImage,
				  new SimpleImageLoadingListener() 
					{
						@Override
						public void onLoadingStarted(String imageUri, View view)
						{
							
						}
						@Override
						public void onLoadingFailed(String imageUri,View view, FailReason failReason)
						{
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage)
						{
							view.getLayoutParams().height = loadedImage.getHeight()*mImageWidth/loadedImage.getWidth();
						}
		});
    	    	multiPicLL.addView(rl);
    		}
    	}
    } 
    
    /**
     * 更新爆料看过信息到服务器，爆料浏览次数加一
     */
    private void sendBaoLiaoSeenToServer(String baoLiaoId)
    {
    	// Sends the view count to the server. The reply is not used, and a failure is only logged.
    	Log.i(TAG, "kbg, sendBaoLiaoSeenToServer");
    	try
    	{
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("userId", SharedPrefer.getUserId());
    		jsonObject.put("id", baoLiaoId);
    		RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString()); 
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appCount/newsClick", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i(TAG, "kbg, onFailure");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
					if (response.optInt("result")==100)
					{
						
					}
				}
			});
    	}catch(JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    private void sendBaoLiaoJuBaoDialog()
    {
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	// The dialog is shown first, then its window is widened to the full display width and its
    	// content replaced with the report layout. The builder's own content is never used.
    	alertDialog.show();
		WindowManager windowManager = this.getWindowManager();
    	Display display = windowManager.getDefaultDisplay();
    	WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
    	lp.width =display.getWidth();
    	alertDialog.getWindow().setAttributes(lp );
    	alertDialog.getWindow().setContentView(R.layout.jubao_item_view);
    	// Options 1 to 4 send their number as the report type. Option 5 only closes the dialog
    	// without a request.
    	alertDialog.getWindow().findViewById(R.id.type1_tv).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				sendBaoLiaoJuBaoToServer(1);
			}
		});
    	alertDialog.getWindow().findViewById(R.id.type2_tv).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				sendBaoLiaoJuBaoToServer(2);
			}
		});
    	alertDialog.getWindow().findViewById(R.id.type3_tv).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				sendBaoLiaoJuBaoToServer(3);
			}
		});
    	alertDialog.getWindow().findViewById(R.id.type4_tv).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
				sendBaoLiaoJuBaoToServer(4);
			}
		});
    	alertDialog.getWindow().findViewById(R.id.type5_tv).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				alertDialog.dismiss();
			}
		});
    }
    
    /**
     * 举报爆料
     * @param type 举报类型
     */
    private void sendBaoLiaoJuBaoToServer(final int type)
    {
    	Log.i(TAG, "kbg, sendBaoLiaoJuBaoToServer");
    	try
    	{
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("userId", SharedPrefer.getUserId());
    		jsonObject.put("id", mInputBaoLiaoId);
    		// Unlike the other requests, this one adds the chosen report type to the JSON.
    		jsonObject.put("type", type);
    		RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString()); 
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appNews/jubao", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i(TAG, "kbg, onFailure");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
					// Result 100 confirms the report, and 103 shows the server's errorMessage
					// text. Any other code is ignored.
					if (response.optInt("result")==100)
					{
						Toast.makeText(BaoLiaoDetailActivity.this, "举报成功",Toast.LENGTH_SHORT).show();
					}
					else if(response.optInt("result")==103)
					{
						String errMsg = response.optString("errorMessage");
						Toast.makeText(BaoLiaoDetailActivity.this, errMsg,Toast.LENGTH_SHORT).show();
					}
				}
			});
    	}catch(JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * 为爆料点赞
     */
    private void sendBaoLiaoZanToServer()
    {
    	Log.i(TAG, "kbg, sendBaoLiaoZanToServer");
    	try
    	{
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("userId", SharedPrefer.getUserId());
    		jsonObject.put("id", mInputBaoLiaoId);
    		RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString()); 
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appNews/like", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i(TAG, "kbg, onFailure");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response)
				{
					super.onSuccess(statusCode, headers, response);
					if (response.optInt("result")==100)
					{
						Toast.makeText(BaoLiaoDetailActivity.this, "点赞成功",Toast.LENGTH_SHORT).show();
						// The count shown is raised by one locally, starting from the likeNum text
						// set by the detail reply. The detail is not fetched again.
						int zanNum = Integer.valueOf(mZanTv.getText().toString());
						mZanTv.setText(String.valueOf(zanNum+1));
						if (mZanSoundPool != null) {
							// Plays sample ID 1 at full volume on both sides, priority 0, no loop,
							// normal rate.
							mZanSoundPool.play(1, 1, 1, 0, 0, 1);
						}
					}
					else if(response.optInt("result")==103)
					{
						String errMsg = response.optString("errorMessage");
						Toast.makeText(BaoLiaoDetailActivity.this, errMsg,Toast.LENGTH_SHORT).show();
					}
				}
			});
    	}catch(JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
	    // Forwards results to the share library so it can finish flows that return through
	    // onActivityResult.
	    UmengShare.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
