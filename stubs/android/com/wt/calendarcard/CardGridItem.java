// Stand-in for the CalendarCard library's CardGridItem: one day cell of the month grid.
package com.wt.calendarcard;

import java.util.Calendar;

public class CardGridItem {
	private final Calendar date;

	public CardGridItem(Calendar date) {
		this.date = date;
	}

	public Calendar getDate() {
		return date;
	}
}
