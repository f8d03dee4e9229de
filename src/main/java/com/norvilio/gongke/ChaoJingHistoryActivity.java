/*
 * Shows the day-by-day history of copied scripture and two totals: the yearly target from the
 * ChaoJing plan and the sum of copies across all stored daily records. On creation the records are
 * loaded once into mChaoJingHistoryItemList, which the inner adapter reads by position. The yearly
 * target is read separately from ChaoJingDbController.
 */
package com.norvilio.gongke;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilio.R;
import com.norvilio.database.ChaoJingDbController;
import com.norvilio.database.ChaoJingDbRecordController;
import com.norvilio.model.ChaoJingEntity;
import com.norvilio.model.ChaoJingRecordEntity;

import java.util.ArrayList;
import java.util.List;

public class ChaoJingHistoryActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ChaoJingHistoryActivity";

	private ListView mChaoJingListView;
	private ChaoJingItemAdapter mChaoJingItemAdapter;
	/**
	 * This backing list is shared by the adapter and the total count. It starts empty and is
	 * loaded only in initChaoJingHistoryView, so the list shows nothing before that load.
	 */
	private List<ChaoJingRecordEntity> mChaoJingHistoryItemList = new ArrayList<ChaoJingRecordEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "VERBOSE");
		setContentView(R.layout.activity_chaojing_history);

		initChaoJingHistoryView();
	}

	private void initChaoJingHistoryView() {
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(this);

		mChaoJingListView = (ListView) findViewById(R.id.chaojingjing_history_list_view);
		mChaoJingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "kbg, onItemClick, position:" + position + ", id:" + id);
			}
		});
		mChaoJingItemAdapter = new ChaoJingItemAdapter();
		mChaoJingListView.setAdapter(mChaoJingItemAdapter);
		mChaoJingListView.setFocusable(false);

		// The controller is handed the adapter's backing list, and notifyDataSetChanged then makes
		// the ListView redraw from whatever the list holds.
		ChaoJingDbRecordController.getInstance(this).queryAllChaoJingInfoList(mChaoJingHistoryItemList);
		mChaoJingItemAdapter.notifyDataSetChanged();

		ChaoJingEntity chaojingEntity = ChaoJingDbController.getInstance(this).queryChaoJingInfoByContent();
		TextView nianduGongke = (TextView) findViewById(R.id.niandugongke_tv);
		nianduGongke.setText("   年度功课：" + chaojingEntity.nianduCiShu + "篇");

		// Each record's totalCiShu is a numeric string counting the copies made that day, so the
		// sum is the overall copied count. For example, records of 2 and 3 give 5.
		int yichaoNum = 0;
		for (int i = 0; i < mChaoJingHistoryItemList.size(); i++) {
			yichaoNum = yichaoNum + Integer.valueOf(mChaoJingHistoryItemList.get(i).totalCiShu);
		}

		TextView yichaoCiShu = (TextView) findViewById(R.id.yichao_tv);
		yichaoCiShu.setText("已抄：" + yichaoNum + "篇");
	}

	/**
	 * The adapter reads rows straight from mChaoJingHistoryItemList by position; getItem and
	 * getItemId are not used to build rows.
	 */
	private class ChaoJingItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mChaoJingHistoryItemList.size();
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
			// Every call inflates a new row from the layout and does not reuse convertView, so
			// each row shown costs one inflation.
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.chaojing_history_item, null);

			TextView dateTv = (TextView) retval.findViewById(R.id.date_tv);
			dateTv.setText(mChaoJingHistoryItemList.get(position).currentTimeWithWeek);

			TextView chaojingCiShuTv = (TextView) retval.findViewById(R.id.chaojing_cishu_tv);
			chaojingCiShuTv.setText("抄经" + mChaoJingHistoryItemList.get(position).totalCiShu + "篇");

			// Entries of one day are stored joined by "<>"
			TextView contentTv = (TextView) retval.findViewById(R.id.content_tv);
			// For example, stored content "a<>b" is shown as "a", an empty line, then "b".
			String content = mChaoJingHistoryItemList.get(position).content.replace("<>", "\n\n");

			contentTv.setText(content);
			return retval;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		default:
			break;
		}

	}
}
