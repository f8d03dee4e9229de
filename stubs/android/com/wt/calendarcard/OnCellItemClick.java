// Stand-in for the CalendarCard library's OnCellItemClick: a tap on a day of the month.
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick {
	void onCellClick(View v, CardGridItem item);
}
