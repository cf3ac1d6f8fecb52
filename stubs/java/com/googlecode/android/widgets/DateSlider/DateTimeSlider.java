// Stand-in for the DateSlider library's DateTimeSlider (com.googlecode.android.widgets.DateSlider),
// which no registry serves: the DateSlider dialog with the hour and minute added to the date.
package com.googlecode.android.widgets.DateSlider;

import java.util.Calendar;
import java.util.HashMap;

import android.content.Context;

public class DateTimeSlider extends DateSlider {

	public DateTimeSlider(Context context, OnDateSetListener l, Calendar initialTime, HashMap<String, Object> listItem) {
		super(context, l, initialTime, listItem,
				new int[] { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE },
				new String[] { "d", "MMM", "yyyy", "HH", "mm" }, "EEE, MMM d, yyyy HH:mm");
	}
}
