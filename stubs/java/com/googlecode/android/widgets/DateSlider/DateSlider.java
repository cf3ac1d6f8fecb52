// Stand-in for the DateSlider library (com.googlecode.android.widgets.DateSlider, with this project's
// getListItem), which no registry serves: a small working dialog built in code. Each field of the
// date its subclass names has a "+" and a "-" button around its value; OK hands the chosen Calendar
// to the listener.
package com.googlecode.android.widgets.DateSlider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DateSlider extends Dialog {

	protected OnDateSetListener onDateSetListener;
	protected Calendar mTime;
	protected HashMap<String, Object> listItem;
	/** The Calendar fields the user can change, and the pattern each is shown with (subclasses choose). */
	private int[] fields;
	private String[] patterns;
	private String titlePattern;
	private TextView[] values;

	protected DateSlider(Context context, OnDateSetListener l, Calendar initialTime, HashMap<String, Object> listItem,
			int[] fields, String[] patterns, String titlePattern) {
		super(context);
		this.onDateSetListener = l;
		this.mTime = (Calendar) initialTime.clone();
		this.listItem = listItem;
		this.fields = fields;
		this.patterns = patterns;
		this.titlePattern = titlePattern;
	}

	public HashMap<String, Object> getListItem() {
		return listItem;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout columns = new LinearLayout(getContext());
		values = new TextView[fields.length];
		for (int i = 0; i < fields.length; i++) {
			final int field = fields[i];
			LinearLayout column = new LinearLayout(getContext());
			column.setOrientation(LinearLayout.VERTICAL);
			column.addView(stepButton("+", field, 1));
			values[i] = new TextView(getContext());
			values[i].setGravity(Gravity.CENTER);
			values[i].setTextSize(20);
			column.addView(values[i]);
			column.addView(stepButton("-", field, -1));
			columns.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onDateSetListener != null)
					onDateSetListener.onDateSet(DateSlider.this, (Calendar) mTime.clone());
				dismiss();
			}
		});
		LinearLayout main = new LinearLayout(getContext());
		main.setOrientation(LinearLayout.VERTICAL);
		main.addView(columns);
		main.addView(ok);
		setContentView(main);
		showTime();
	}

	private Button stepButton(String text, final int field, final int amount) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTime.add(field, amount);
				showTime();
			}
		});
		return button;
	}

	private void showTime() {
		for (int i = 0; i < fields.length; i++)
			values[i].setText(new SimpleDateFormat(patterns[i]).format(mTime.getTime()));
		setTitle(new SimpleDateFormat(titlePattern).format(mTime.getTime()));
	}

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}
}
