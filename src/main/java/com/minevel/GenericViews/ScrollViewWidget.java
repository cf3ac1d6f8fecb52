/*
 * A ScrollView that, when given a bucket layout, hands each touch it sees to that layout's
 * onTouchEvent while never taking touches from its children.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ScrollViewWidget extends ScrollView {

	RelativeLayout bucket = null;
	ArrayList<Fragment> views = null;
	
	public ScrollViewWidget(Context context) {
		super(context);
	}
	
	public ScrollViewWidget(Context context, ArrayList<Fragment> views)
	{
		super(context);
		this.views = views;
	}
	
	/**
	 * Only this constructor sets the bucket; the others leave forwarding off.
	 */
	public ScrollViewWidget(Context context, RelativeLayout bucket) {
		super(context);
		this.bucket = bucket;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Forward touches to the bucket without intercepting them
		if (bucket != null)
			bucket.onTouchEvent(ev);
		return false;
	}
}
