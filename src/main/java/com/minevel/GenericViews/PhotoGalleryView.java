/*
 * A GridView that registers itself as its own scroll listener and forwards scroll events to an
 * optional outside listener. Whenever scrolling stops, and after a configuration change, it
 * reports its first and last visible positions to the idle listener.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.AbsListView;
import android.widget.GridView;

public class PhotoGalleryView extends GridView implements AbsListView.OnScrollListener {

	private OnScrollListener mOnScrollListener;
	private OnIdleScrollListener mOnIdleScrollListener;
	private int mCurrentScrollState;
	
	public PhotoGalleryView(Activity context) {
		super(context);

		// Calls the superclass method because the override below only stores the outside listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnIdleScrollListener(OnIdleScrollListener onIdleScrollListener) {
		mOnIdleScrollListener = onIdleScrollListener;
	}

	/**
	 * An idle listener must be set before the first idle or configuration event.
	 */
	public void onIdleScroll() {
		mOnIdleScrollListener.onIdle(getFirstVisiblePosition(), getLastVisiblePosition());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		mCurrentScrollState = scrollState;

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

			onIdleScroll();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		 super.onConfigurationChanged (newConfig);

		 // Posted so the visible positions are read after the layout has settled for the new
		 // configuration.
		 post(new Runnable() {
			public void run() {
				onIdleScroll();
			} 
		 });
	};

	public interface OnIdleScrollListener {
		public void onIdle(int first, int last);
	}
}
