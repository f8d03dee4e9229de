/*
 * Shows the user's saved SongJing entries as a list, plus a single DaZuo and a single ChaoJing
 * entry, each read through singleton database controllers. onCreate only binds views and
 * listeners. onResume re-queries all three sections, so entries saved in the Add screens appear
 * when the user comes back. Each delete goes through a confirmation dialog, removes the plan row
 * and the record stored under today's date, then refreshes only that section. The SongJing section
 * shares mSongJingItemList between the refresh method, the adapter and the delete dialog.
 */
package com.norvilio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
import com.norvilio.gongke.AddChaoJingActivity;
import com.norvilio.gongke.AddDaZuoActivity;
import com.norvilio.gongke.AddSongJingActivity;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.DaZuoEntity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener only for the back arrow; every other view gets its own anonymous
 * listener.
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SettingActivity";
	
	// 诵经
	private ListView mSongJingListView;
	private SongJingItemAdapter mSongJingItemAdapter;
	/**
	 * Refilled in place and never reassigned, so the adapter and the delete dialog always index
	 * the current query result by position.
	 */
	private List<SongJingEntity> mSongJingItemList = new ArrayList<SongJingEntity>();
	/**
	 * Placeholder shown instead of the list when no SongJing entries exist.
	 */
	private RelativeLayout mNothingSongJingRl;
	
	// 打坐
	private TextView mDaZuoMeiRiTv;
	private TextView mDaZuoYearTv;
	private TextView mDaZuoBeginTimeTv;
	private TextView mDaZuoEndTimeTv;
	private TextView mDaZuoAlarmTv;
	private TextView mDaZuoDeleteTv;
	/**
	 * Paired with mDaZuoRl: refreshDaZuoView always shows exactly one of the two, depending on
	 * whether a DaZuo entry exists.
	 */
	private RelativeLayout mNothingDazuoRl;
	private RelativeLayout mDaZuoRl;
	
	// 抄经
	private TextView mChaoJingMeiRiTv;
	private TextView mChaoJingYearTv;
	private TextView mChaoJingBeginTimeTv;
	private TextView mChaoJingEndTimeTv;
	private TextView mChaoJingAlarmTv;
	private TextView mChaoJingDeleteTv;
	/**
	 * Paired with mChaoJingRl in the same way as the DaZuo pair.
	 */
	private RelativeLayout mNothingChaoJingRl;
	private RelativeLayout mChaoJingRl;
	
	/**
	 * No data is loaded here; onResume runs after onCreate and fills every section before the
	 * screen is first shown.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        
        initSettingView();
	}

	/**
	 * Must run before any refresh method, since those dereference the view fields assigned here
	 * and in the two init helpers it calls.
	 */
	private void initSettingView() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);
		
		mSongJingListView = (ListView) findViewById(R.id.songjing_list_view);
		// Row clicks only log; deletion goes through the delete button inside each row.
		mSongJingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "kbg, onItemClick, position:"+position+", id:"+id);
			}
		});
		mSongJingItemAdapter = new SongJingItemAdapter();
		mSongJingListView.setAdapter(mSongJingItemAdapter);
		mSongJingListView.setFocusable(false);
		
		TextView addSongJingTv = (TextView) findViewById(R.id.add_songjing_tv);
		addSongJingTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go songjing");
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, AddSongJingActivity.class);
				startActivity(intent);
			}
		});
		
		TextView addDaZuoTv = (TextView) findViewById(R.id.add_dazuo_tv);
		addDaZuoTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go dazuo");
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, AddDaZuoActivity.class);
				startActivity(intent);
			}
		});
		
		TextView addChaoJingTv = (TextView) findViewById(R.id.add_chaojing_tv);
		addChaoJingTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click go dazuo");
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, AddChaoJingActivity.class);
				startActivity(intent);
			}
		});
		
		mNothingSongJingRl = (RelativeLayout) findViewById(R.id.songjing_content_nothing_rl);
		
		initDaZuoView();
		
		initChaoJingView();
	}
	
	private void initDaZuoView() {
		mDaZuoMeiRiTv = (TextView) findViewById(R.id.dazuo_meiri_tv);
		mDaZuoYearTv = (TextView) findViewById(R.id.dazuo_year_tv);
		mDaZuoBeginTimeTv = (TextView) findViewById(R.id.dazuo_begin_time_tv);
		mDaZuoEndTimeTv = (TextView) findViewById(R.id.dazuo_end_time_tv);
		mDaZuoAlarmTv = (TextView) findViewById(R.id.dazuo_alarm_time_tv);
		mDaZuoDeleteTv = (TextView) findViewById(R.id.dazuo_delete_tv);
		mNothingDazuoRl = (RelativeLayout) findViewById(R.id.dazuo_content_nothing_rl);
		mDaZuoRl = (RelativeLayout) findViewById(R.id.dazuo_content_rl);
		mDaZuoDeleteTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click delete dazuo");
				deleteDaZuoDialog();
			}
		});
	}
	
	/**
	 * The position comes from the row's getView call and is applied to mSongJingItemList when the
	 * dialog is confirmed. The entry's id selects both the plan row and today's record row to
	 * delete.
	 */
	private void deleteSongJingDialog(final int position) {
		AlertDialog deleteAlertDialog = new AlertDialog.Builder(this)
			.setMessage("确定要删除当条记录吗?")
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            // Empty handler: the dialog closes on either button, so cancelling simply leaves
	            // the data untouched.
	            public void onClick(DialogInterface arg0, int arg1) {
	            }
	        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	// Both deletes read the id before refreshSongJingList clears the list; calling
	            	// the refresh first would shift or empty the positions.
	            	SongJingDbController.getInstance(SettingActivity.this).deleteSongJingByUid(mSongJingItemList.get(position).id);
	            	SongJingRecordDbController.getInstance(SettingActivity.this).deleteSongJingByUidAndDate(mSongJingItemList.get(position).id, Utils.getCurrentDate());
	            	refreshSongJingList();
	            }
		}).create();
		deleteAlertDialog.show();
	}
	
	/**
	 * deleteDaZuo takes no key, matching the single DaZuo entry this screen shows. Only today's
	 * DaZuo record is removed alongside it.
	 */
	private void deleteDaZuoDialog() {
		AlertDialog deleteAlertDialog = new AlertDialog.Builder(this)
			.setMessage("确定要删除当条记录吗?")
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            }
	        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	DaZuoDbController.getInstance(SettingActivity.this).deleteDaZuo();
	            	// The record delete is keyed only by today's date from Utils.getCurrentDate,
	            	// so records from earlier days remain.
	            	DaZuoDbRecordController.getInstance(SettingActivity.this).deleteDaZuoRecordByTime(Utils.getCurrentDate());
	            	refreshDaZuoView();
	            }
		}).create();
		deleteAlertDialog.show();
	}
	
	/**
	 * Same flow as the DaZuo dialog: delete the single ChaoJing plan, delete today's ChaoJing
	 * record, then redraw the section.
	 */
	private void deleteChaoJingDialog() {
		AlertDialog deleteAlertDialog = new AlertDialog.Builder(this)
			.setMessage("确定要删除当条记录吗?")
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            }
	        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	ChaoJingDbController.getInstance(SettingActivity.this).deleteChaoJing();
	            	ChaoJingDbRecordController.getInstance(SettingActivity.this).deleteChaoJingRecordByTime(Utils.getCurrentDate());
	            	refreshChaoJingView();
	            }
		}).create();
		deleteAlertDialog.show();
	}
	
	private void initChaoJingView() {
		mChaoJingMeiRiTv = (TextView) findViewById(R.id.chaojing_meiri_tv);
		mChaoJingYearTv = (TextView) findViewById(R.id.chaojing_year_tv);
		mChaoJingBeginTimeTv = (TextView) findViewById(R.id.chaojing_begin_time_tv);
		mChaoJingEndTimeTv = (TextView) findViewById(R.id.chaojing_end_time_tv);
		mChaoJingAlarmTv = (TextView) findViewById(R.id.chaojing_alarm_time_tv);
		mChaoJingDeleteTv = (TextView) findViewById(R.id.chaojing_delete_tv);
		mNothingChaoJingRl = (RelativeLayout) findViewById(R.id.chaojing_content_nothing_rl);
		mChaoJingRl = (RelativeLayout) findViewById(R.id.chaojing_content_rl);
		mChaoJingDeleteTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "kbg, click delete chaojing");
				deleteChaoJingDialog();
			}
		});
	}

	/**
	 * Refreshing here rather than in onCreate picks up changes made in AddSongJingActivity,
	 * AddDaZuoActivity or AddChaoJingActivity once the user returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshSongJingList();
		refreshDaZuoView();
		refreshChaoJingView();
	}
	
	private void refreshSongJingList() {
		// Cleared first so the list holds only what this query puts into it, not rows from an
		// earlier refresh.
		mSongJingItemList.clear();
		SongJingDbController.getInstance(this).queryAllSongJingList(mSongJingItemList);
		if (mSongJingItemList.size() > 0) {
			mNothingSongJingRl.setVisibility(View.GONE);
		} else {
			mNothingSongJingRl.setVisibility(View.VISIBLE);
		}
		
		// The list is sized to show every row at once, assuming each row is 332/720 of the screen
		// width. Example: width 1080 px and 3 entries gives 3*1080*332/720 = 1494 px. The
		// multiplications come before the single integer division, so truncation happens once.
		// With zero entries the height is 0 while the placeholder is visible.
		mSongJingListView.getLayoutParams().height = mSongJingItemList.size()*getScreenWidth()*332/720;
		mSongJingItemAdapter.notifyDataSetChanged();
	}
	
	private void refreshDaZuoView() {
		// A null result means no DaZuo entry is stored; the placeholder is then shown and the
		// detail block hidden.
		DaZuoEntity daZuoEntity = DaZuoDbController.getInstance(this).queryDaZuoInfoByContent();
		if (daZuoEntity == null) {
			mNothingDazuoRl.setVisibility(View.VISIBLE);
			mDaZuoRl.setVisibility(View.GONE);
		} else {
			mNothingDazuoRl.setVisibility(View.GONE);
			mDaZuoRl.setVisibility(View.VISIBLE);
			// Html.fromHtml renders the count in red inside otherwise plain text; the unit for
			// DaZuo is minutes (分钟).
			Spanned spanned = Html.fromHtml("每日功课：<font color='#ff0000'>"+daZuoEntity.meiriCiShu+"</font>分钟");
			mDaZuoMeiRiTv.setText(spanned);
			spanned = Html.fromHtml("年度功课：<font color='#ff0000'>"+daZuoEntity.nianduCiShu+"</font>分钟");
			mDaZuoYearTv.setText(spanned);
			mDaZuoBeginTimeTv.setText("开始时间："+daZuoEntity.beginTime);
			mDaZuoEndTimeTv.setText("结束时间："+daZuoEntity.endTime);
			
			String alarmStr = daZuoEntity.alarmTime;
			// A null or empty alarm string both display 无 rather than a blank value.
			if (alarmStr != null && alarmStr.length() > 0) {
				mDaZuoAlarmTv.setText("闹铃提醒："+alarmStr);
			} else {
				mDaZuoAlarmTv.setText("闹铃提醒：无");
			}
		}
	}
	
	/**
	 * Mirrors refreshDaZuoView for the ChaoJing entry; the counts use the unit 篇 instead of
	 * minutes.
	 */
	private void refreshChaoJingView() {
		ChaoJingEntity chaoJingEntity = ChaoJingDbController.getInstance(this).queryChaoJingInfoByContent();
		if (chaoJingEntity == null) {
			mNothingChaoJingRl.setVisibility(View.VISIBLE);
			mChaoJingRl.setVisibility(View.GONE);
		} else {
			mNothingChaoJingRl.setVisibility(View.GONE);
			mChaoJingRl.setVisibility(View.VISIBLE);
			Spanned spanned = Html.fromHtml("每日功课：<font color='#ff0000'>"+chaoJingEntity.meiriCiShu+"</font>篇");
			mChaoJingMeiRiTv.setText(spanned);
			spanned = Html.fromHtml("年度功课：<font color='#ff0000'>"+chaoJingEntity.nianduCiShu+"</font>篇");
			mChaoJingYearTv.setText(spanned);
			mChaoJingBeginTimeTv.setText("开始时间："+chaoJingEntity.beginTime);
			mChaoJingEndTimeTv.setText("结束时间："+chaoJingEntity.endTime);
			
			String alarmStr = chaoJingEntity.alarmTime;
			if (alarmStr != null && alarmStr.length() > 0) {
				mChaoJingAlarmTv.setText("闹铃提醒："+alarmStr);
			} else {
				mChaoJingAlarmTv.setText("闹铃提醒：无");
			}
		}
	}
	
	/**
	 * Returns the default display's width in pixels; refreshSongJingList uses it to derive row
	 * heights.
	 */
	private int getScreenWidth() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.widthPixels;
	}
	
	/**
	 * Only the back arrow is registered with this listener, so any other id falls through and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		}
	}
	
	/**
	 * Reads mSongJingItemList directly by position; getItem and getItemId are not used by the code
	 * here, and the list's click log always receives id 0.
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
			View retval;
			// A fresh row is inflated on every call and convertView is ignored, so each row binds
			// its own delete listener with its own position.
			retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_songjing_item, null);
			
			TextView songJingPositionTv = (TextView) retval.findViewById(R.id.songjing_position_tv);
			// Shown numbering is one-based: the first entry, position 0, displays "1".
			songJingPositionTv.setText(String.valueOf(position+1));
			
			TextView songJingContentTv = (TextView) retval.findViewById(R.id.songjing_content_tv);
			songJingContentTv.setText(mSongJingItemList.get(position).content);
			
			TextView deleteSongJingTv = (TextView) retval.findViewById(R.id.delete_songjing_tv);
			// The final position is captured by the listener and passed to deleteSongJingDialog,
			// which looks up the entry's id only when the dialog is confirmed.
			deleteSongJingTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.e(TAG, "kbg, click delete songjing");
					deleteSongJingDialog(position);
				}
			});
			
			TextView meirigongkeTv = (TextView) retval.findViewById(R.id.meirigongke_tv);
			// Same red-count formatting as the other sections, with the unit 次.
			Spanned spanned = Html.fromHtml("每日功课：<font color='#ff0000'>"+mSongJingItemList.get(position).meiriCiShu+"</font>次");
			meirigongkeTv.setText(spanned);
			
			TextView beginTimeTv = (TextView) retval.findViewById(R.id.begintime_tv);
			beginTimeTv.setText("开始时间："+mSongJingItemList.get(position).beginTime);
			
			TextView alarmTimeTv = (TextView) retval.findViewById(R.id.alarmtime_tv);
			String alarmStr = mSongJingItemList.get(position).alarmTime;
			// Null and empty alarm strings are treated alike and shown as 无, as in the DaZuo and
			// ChaoJing sections.
			if (alarmStr != null && alarmStr.length() > 0) {
				alarmTimeTv.setText("闹铃提醒："+alarmStr);
			} else {
				alarmTimeTv.setText("闹铃提醒：无");
			}
			
			TextView nianduTimeTv = (TextView) retval.findViewById(R.id.niandutime_tv);
			spanned = Html.fromHtml("年度功课：<font color='#ff0000'>"+mSongJingItemList.get(position).nianduCiShu+"</font>次");
			nianduTimeTv.setText(spanned);
			
			TextView endTimeTv = (TextView) retval.findViewById(R.id.endtime_tv);
			endTimeTv.setText("结束时间："+mSongJingItemList.get(position).endTime);
			return retval;
		}
	}
}
