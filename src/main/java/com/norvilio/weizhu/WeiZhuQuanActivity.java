/*
 * Shows a scrollable feed of posts that the server returns one page at a time, in a
 * pull-to-refresh list. The list, the current page and the total page count are shared between the
 * network callbacks and the adapter: each successful response sets the page counters and fills the
 * list, then the adapter redraws from it. Pulling down reloads page 1 and replaces the list, while
 * pulling up asks for the next page and appends to it. Tapping a row opens its detail screen, and
 * the send icon opens the post composer or, without a logged-in user, the profile screen.
 */
package com.norvilio.weizhu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norvilio.R;
import com.norvilio.login.FinishZiLiaoActivity;
import com.norvilio.model.QuanEntity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiZhuQuanActivity extends Activity {

	private static final String TAG = "NorviLioQuanActivity";
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage;
	private DisplayImageOptions mOptionsFangDisPlayImage;

    private PullToRefreshListView mPullRefreshListView;
	private QuanContentAdapter mQuanContentAdapter;
	
    /**
     * Message 0 ends the refresh animation. The last-page branch of onRefresh posts it here, so
     * the call runs on a later pass of the main loop rather than inside onRefresh itself.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
			case 0:
				mPullRefreshListView.onRefreshComplete();
				break;

			}
        };
    };
    
    /**
     * Holds every row loaded so far. It is cleared only when page 1 loads successfully.
     */
    private List<QuanEntity> mQuanList = new ArrayList<QuanEntity>();
    /**
     * Both counters start at 0 and are overwritten by each successful response. Until the first
     * one arrives, a pull-up finds 0 >= 0 and shows the last-page toast.
     */
    private int mCurrentPage = 0;
    private int mTotalPage = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weizhu_quan);
        
        // The views and the adapter must exist before the first request, because its callbacks
        // call onRefreshComplete and notifyDataSetChanged on them.
        initAsyncImageLoader();
        initHuMaQuanView();
        getQuanListByServer(1);
	}
	
	private void initAsyncImageLoader(){
	    mImageLoader = ImageLoader.getInstance();
	    // Avatar options: images are cached on disk but not in memory and are stretched to the
	    // view. Each load first resets the view, so a recycled row shows the placeholder instead
	    // of another post's picture.
	    mOptionsUserHeadUrlDisPlayImage = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.user_default_head_pic)
	        .showImageForEmptyUri(R.drawable.user_default_head_pic)
	        .showImageOnFail(R.drawable.user_default_head_pic)
	        .cacheInMemory(false)
	        .cacheOnDisk(true)
	        .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new RoundedBitmapDisplayer(0))
	        .resetViewBeforeLoading(true)
	        .build();
        // Post picture options differ only in the placeholder and in scaling by power-of-two
        // sampling. A rounding radius of 0 leaves the corners square.
        mOptionsFangDisPlayImage = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.item_default_fang)
        .showImageForEmptyUri(R.drawable.item_default_fang)
        .showImageOnFail(R.drawable.item_default_fang)
        .cacheInMemory(false)
        .cacheOnDisk(true)
        .considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new RoundedBitmapDisplayer(0))
        .resetViewBeforeLoading(true)
        .build();
	}
	
	private void initHuMaQuanView(){
		ImageView backIv = (ImageView)this.findViewById(R.id.back_iv);
		backIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				WeiZhuQuanActivity.this.finish();
			}
		
		});
		ImageView sendIv = (ImageView)this.findViewById(R.id.send_iv);
		sendIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.e(TAG,"kbg, click send");
				// A null id or "0" counts as not logged in. That path opens the profile screen and
				// closes this one.
				String userId = SharedPrefer.getUserId();
				if(userId == null || userId.equals("0")){
					Toast.makeText(WeiZhuQuanActivity.this, "发心得信息需要注册登录哦", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(WeiZhuQuanActivity.this, FinishZiLiaoActivity.class);
					startActivity(intent);
					WeiZhuQuanActivity.this.finish();
				}else{
					Intent intent = new Intent();
					intent.setClass(WeiZhuQuanActivity.this, FaBaoLiaoActivity.class);
					// Request code 0 is the one onActivityResult checks before reloading.
					startActivityForResult(intent, 0);
				}
			}
		
		});

		
        mPullRefreshListView = (PullToRefreshListView) this.findViewById(R.id.pull_refresh_list);
        // BOTH enables pull-down and pull-up. onRefresh tells them apart by the mode that is
        // active at that moment.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

        	@Override
        	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        		if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
        			getQuanListByServer(1);
        		}else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
        			// For example, with currPage 3 and totalPages 3 no request is sent. The
        			// animation is stopped through the handler instead.
        			if(mCurrentPage >= mTotalPage){
            			mHandler.sendEmptyMessage(0);
            			Toast.makeText(WeiZhuQuanActivity.this, "已经最后一页啦", Toast.LENGTH_SHORT).show();
        			}else{
	        			// The counter moves ahead before the request is sent. A successful
	        			// response then overwrites it with the server's currPage; a failure puts
	        			// it back.
	        			mCurrentPage = mCurrentPage + 1;
	        			getQuanListByServer(mCurrentPage);
        			}
        		}
        	}

        });
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent,
        			View view, int position, long id) {
        		Log.i(TAG, "kbg, onItemClick, position:"+position+", id:"+id);

        		Intent intent = new Intent();
				intent.setClass(WeiZhuQuanActivity.this, BaoLiaoDetailActivity.class);
				// position is offset by the pull-to-refresh header
				JSONObject jsonObject = mQuanList.get(position - 1).jsonContent;
				intent.putExtra("name", jsonObject.optString("nickName"));
				intent.putExtra("title", jsonObject.optString("title"));
				intent.putExtra("time", jsonObject.optString("createTime"));
				intent.putExtra("baoLiaoId", jsonObject.optString("id"));
				startActivity(intent);
        	}
        });
        
        // The adapter goes on the inner ListView, whose header row shifts click positions by one.
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        mQuanContentAdapter = new QuanContentAdapter(this);
        actualListView.setAdapter(mQuanContentAdapter);
	}

    /**
     * Turns a "yyyy-MM-dd HH:mm" string into a relative label. For example, an age of 2,700,000 ms
     * gives 45 minutes, shown as "45分钟前". At a day or more, the first five characters (the year
     * and its dash) are dropped, leaving "MM-dd HH:mm".
     */
    private String showTimeRules(String originTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.getDefault());
        long newsTimeMillionSeconds = 0;
        // If parsing fails the time stays 0, so the age is far more than a day and the string
        // falls through to the substring branch unchanged in format.
        try {
            newsTimeMillionSeconds = sdf.parse(originTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long age = System.currentTimeMillis() - newsTimeMillionSeconds;
        if (age < 300000L) { // 5分钟以内
            originTime = "刚刚";
        } else if (age < 3600000L) { // 1小时以内
            int minutes = (int) (age / 60000L);
            originTime = minutes + "分钟前";
        } else if (age < 86400000L) {// 24小时以内
            int hours = (int) (age / 3600000L);
            originTime = hours + "小时前";
        } else if (originTime.length() > 5){
            originTime = originTime.substring(5, originTime.length());
        }

        return originTime;
    }
    
	/**
	 * Reads rows straight from mQuanList, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class QuanContentAdapter extends BaseAdapter{
	    private LayoutInflater inflater;
	    public QuanContentAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		@Override
		public int getCount() {
			return mQuanList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// View-holder pattern: the child lookups run only when a row is inflated, and recycled
			// rows reuse them through the tag.
			if (convertView == null) {  
	        	convertView = inflater.inflate(R.layout.weizhu_item,null);  
	            viewHolder = new ViewHolder();   
	            viewHolder.ownerHeadCiv = (CircleImageView) convertView.findViewById(R.id.owner_head_iv);
	            viewHolder.ownerNameTv = (TextView) convertView.findViewById(R.id.owner_name_tv);
	            viewHolder.ownerLocationTv = (TextView) convertView.findViewById(R.id.owner_location_tv);
	            viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title_tv);
	            viewHolder.pic1Iv = (ImageView) convertView.findViewById(R.id.pic1_iv);
	            viewHolder.pic2Iv = (ImageView) convertView.findViewById(R.id.pic2_iv);
	            viewHolder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
	            viewHolder.seenTv = (TextView) convertView.findViewById(R.id.seen_tv);
	            viewHolder.zanTv = (TextView) convertView.findViewById(R.id.zan_tv);
	            convertView.setTag(viewHolder); 
			}else{
				viewHolder = (ViewHolder) convertView.getTag();  
			}
			JSONObject jsonObject = mQuanList.get(position).jsonContent;
            viewHolder.ownerNameTv.setText(jsonObject.optString("nickName"));
            String location = jsonObject.optString("address");
            // An empty address hides the location view, so the row takes no space for it.
            if (location != null && location.length() > 0){
            	viewHolder.ownerLocationTv.setVisibility(View.VISIBLE);
            }else{
            	viewHolder.ownerLocationTv.setVisibility(View.GONE);
            }
            viewHolder.ownerLocationTv.setText(location);
            viewHolder.titleTv.setText(jsonObject.optString("title"));
            viewHolder.timeTv.setText(showTimeRules(jsonObject.optString("createTime")));
            viewHolder.seenTv.setText(jsonObject.optString("clickNum") + "人看过");
            viewHolder.zanTv.setText(jsonObject.optString("likeNum"));

            // Every image URL is the response's prefix, then the item's path, then a fixed query
            // suffix carrying the requested size.
            String headUrl = mQuanList.get(position).preUserPhotoUri+jsonObject.optString("photoUri")+"?imageView2/1/w/104/h/104";
        	mImageLoader.displayImage(headUrl, viewHolder.ownerHeadCiv, mOptionsUserHeadUrlDisPlayImage);
        	
        	// Image paths are joined by "<>". For example, "a.jpg<>b.jpg" yields two entries, and
        	// only the first two are ever shown.
        	String[] uris = jsonObject.optString("imgUri").split("<>");
        	String pic1Url = mQuanList.get(position).preUserPhotoUri+uris[0]+"?imageView2/1/w/326/h/326";
        	mImageLoader.displayImage(pic1Url, viewHolder.pic1Iv, mOptionsFangDisPlayImage);

        	if (uris.length > 1) {
        		String pic2Url = mQuanList.get(position).preUserPhotoUri+uris[1]+"?imageView2/1/w/326/h/326";
        		mImageLoader.displayImage(pic2Url, viewHolder.pic2Iv, mOptionsFangDisPlayImage);
        	} else {
        		// Loading null shows the empty-URI placeholder. This clears a picture a recycled
        		// row may still hold from another post.
        		mImageLoader.displayImage(null, viewHolder.pic2Iv, mOptionsFangDisPlayImage);
        	}
        	
			return convertView;
		}
		
        private class ViewHolder { 
            public CircleImageView ownerHeadCiv;
            public TextView ownerNameTv;
            public TextView ownerLocationTv;
            public TextView titleTv;
            public ImageView pic1Iv;
            public ImageView pic2Iv;
            public TextView timeTv;
            public TextView seenTv;
            public TextView zanTv;
        }
		
	}
	
	/**
	 * Sends the page request. A currentPage of 1 means a full reload; any other value appends that
	 * page.
	 */
	private void getQuanListByServer(final int currentPage){
		Log.i(TAG, "kbg, getQuanListByServer");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", SharedPrefer.getUserId());
            // The user id and page go inside one JSON string posted as the single form field
            // "requestData".
            jsonObject.put("currPage", currentPage);
            
            RequestParams params = new RequestParams();
            params.put("requestData", jsonObject.toString());
            Log.i(TAG, "kbg, send json xxx:"+params.toString());
            // A new client is built for each request, with a 10-second timeout.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10000);
            client.post(Constants.ServerUrl + "appNews/list", params, new JsonHttpResponseHandler() {
               @Override
               public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
            	   super.onFailure(statusCode, headers, throwable, errorResponse);
            	   Log.i(TAG, "kbg, onFailure");
            	   // A failed next page is asked for again on the next pull-up.
            	   if (currentPage > 1) {
            		   mCurrentPage = currentPage - 1;
            	   }
            	   mPullRefreshListView.onRefreshComplete();
               }
               @Override
               public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            	   // Failures that come with a plain-text body are sent to the JSON overload, so
            	   // both paths share the page rollback and the end of the refresh.
            	   onFailure(statusCode, headers, throwable, (JSONObject) null);
               }
               @Override
               public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            	   super.onSuccess(statusCode, headers, response);
            	   Log.i(TAG, "kbg, onSuccess, response:"+response);
            	   int result = response.optInt("result");
            	   // Only result 100 changes the list. With any other result the list and page
            	   // counters stay as they were, and only the refresh animation ends.
            	   if(result == 100){
            		   // Clearing only for page 1 is what makes pull-down replace the list and
            		   // pull-up extend it.
            		   if(currentPage == 1){
	            		   mQuanList.clear();
            		   }
            		   // The server's page numbers replace the local ones. The counter advanced
            		   // before a pull-up therefore ends up with whatever page the server reports.
            		   mCurrentPage = response.optInt("currPage");
            		   mTotalPage = response.optInt("totalPages");
            		   JSONArray listArray = response.optJSONArray("list");
	            		for(int i = 0; i < listArray.length(); i++){
	            			JSONObject jsonObject = (JSONObject)listArray.opt(i);
	            			QuanEntity entity = new QuanEntity();
	            			entity.jsonContent = jsonObject;
	            			// The URL prefix is response-wide. It is copied into each entity
	            			// because getView builds URLs per row.
	            			entity.preUserPhotoUri = response.optString("preUserUri");
	            			mQuanList.add(entity);
	            		}
	            		mQuanContentAdapter.notifyDataSetChanged();
            	   }
            	   // Runs whether or not the result was 100, so the pull indicator never stays
            	   // spinning after a response.
            	   mPullRefreshListView.onRefreshComplete();
               }
	        });
        } catch (JSONException e) {
            e.printStackTrace();
        }

	}

    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {  
        super.onActivityResult(requestCode,resultCode,data);
        Log.e(TAG,"kbg, request code:"+requestCode+", resultCode:"+resultCode);
        // Only a composer that returns RESULT_OK with an extra "result" of 100 triggers a reload.
        // The reload fetches page 1, so the new post appears at the top of a freshly replaced
        // list.
        if(requestCode == 0 && resultCode == RESULT_OK){
        	int code = data.getIntExtra("result", 0);
        	Log.e(TAG,"kbg, code:"+code);
        	if(code == 100){
        		getQuanListByServer(1);
        	}
        }
    }

}
