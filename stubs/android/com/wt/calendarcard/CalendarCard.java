// Stand-in for the CalendarCard library's CalendarCard: a month grid (Sunday first, 6 rows x 7 cells)
// built from the card_* layouts, each day cell coloured from the "yyyy-M-d" -> "0"/"1"/"2" map
// and calling OnCellItemClick when tapped.
package com.wt.calendarcard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wt.calendar_card.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CalendarCard extends LinearLayout {
	private static final String[] DAY_NAMES = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int[] DAY_IDS = { R.id.cardDay1, R.id.cardDay2, R.id.cardDay3, R.id.cardDay4,
			R.id.cardDay5, R.id.cardDay6, R.id.cardDay7 };
	private static final int COLOR_NONE = 0xFFF2F2F2;
	private static final int COLOR_DONE = 0xFF9CCC65;
	private static final int COLOR_NOT_DONE = 0xFFFFA270;

	private TextView cardTitle;
	private final List<ViewGroup> cells = new ArrayList<ViewGroup>();
	private final List<TextView> items = new ArrayList<TextView>();
	private Calendar dateDisplay = Calendar.getInstance();
	private Map<String, String> backgrounds;
	private OnCellItemClick onCellItemClick;

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.card_view, this, true);
		cardTitle = (TextView) findViewById(R.id.cardTitle);
		for (int i = 0; i < DAY_IDS.length; i++) {
			((TextView) findViewById(DAY_IDS[i])).setText(DAY_NAMES[i]);
		}
		ViewGroup grid = (ViewGroup) findViewById(R.id.cardGrid);
		for (int r = 0; r < 6; r++) {
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.card_row, grid, false);
			for (int c = 0; c < 7; c++) {
				ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.card_cell, row, false);
				TextView item = (TextView) inflater.inflate(R.layout.card_item_simple, cell, false);
				cell.addView(item);
				row.addView(cell);
				cells.add(cell);
				items.add(item);
			}
			grid.addView(row);
		}
		notifyChanges();
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
	}

	public void setDateDisplay(Calendar date) {
		dateDisplay = (Calendar) date.clone();
	}

	public void setBackGroundisplay(Map<String, String> backgrounds) {
		this.backgrounds = backgrounds;
	}

	public void notifyChanges() {
		Calendar first = (Calendar) dateDisplay.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int year = first.get(Calendar.YEAR);
		int month = first.get(Calendar.MONTH);
		int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		cardTitle.setText(year + "年" + (month + 1) + "月");

		for (int i = 0; i < cells.size(); i++) {
			View cell = cells.get(i);
			TextView item = items.get(i);
			int day = i - offset + 1;
			if (day < 1 || day > days) {
				item.setText("");
				item.setBackgroundResource(R.drawable.card_item_bg);
				cell.setOnClickListener(null);
				cell.setClickable(false);
				continue;
			}
			Calendar date = (Calendar) first.clone();
			date.set(Calendar.DAY_OF_MONTH, day);
			final CardGridItem gridItem = new CardGridItem(date);
			item.setText(String.valueOf(day));
			String mark = backgrounds == null ? null : backgrounds.get(year + "-" + (month + 1) + "-" + day);
			int color = COLOR_NONE;
			if ("1".equals(mark)) {
				color = COLOR_DONE;
			} else if ("2".equals(mark)) {
				color = COLOR_NOT_DONE;
			}
			item.setBackground(new ColorDrawable(color));
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onCellItemClick != null) {
						onCellItemClick.onCellClick(v, gridItem);
					}
				}
			});
		}
	}
}
