/*
 * Runs a touch-driven state machine over the header row. mRefreshState starts at DONE, and
 * onTouchEvent moves it between PULL_TO_REFRESH and RELEASE_TO_REFRESH while the list sits at its
 * top. prepareForRefresh sets REFRESHING, and resetHeader is the only way back to DONE. showHeader
 * sets how much of the header shows, purely through padding, against the natural height that
 * resetHeader measures; that height is also the pull distance that arms a refresh. When
 * refreshable is false the header is still built and can be styled, but it is never added and
 * touches go straight to ListView.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.WidgetViewController;

/*
 * A ListView that can carry a "pull to refresh" header as its first row. The header is folded away
 * (negative top padding); pulling the list down from the top unfolds it, and letting go once it is
 * fully out shows the spinner and calls the OnRefreshListener. onRefreshComplete() folds it again.
 * Whenever scrolling stops, the OnIdleScrollListener gets the positions of the visible rows.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int DONE = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private OnIdleScrollListener mOnIdleScrollListener;
	private WidgetViewController widgetParent;
	private boolean refreshable;
	private LinearLayout sectionIndex;

	private RelativeLayout mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;
	private TextView mRefreshViewLastUpdated;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	private int mRefreshState = DONE;
	/**
	 * Natural header height, remeasured on each resetHeader. A pull beyond it arms a refresh, and
	 * prepareForRefresh shows exactly this much.
	 */
	private int mRefreshViewHeight;
	/**
	 * Layout padding captured before showHeader ever changes it; resetHeader and showHeader
	 * rebuild the header from these values.
	 */
	private int mRefreshOriginalTopPadding;
	private int mRefreshOriginalBottomPadding;
	/**
	 * Finger y of the first move that found the list at its top, or -1 while no pull is under way.
	 * The pull is measured from here, not from ACTION_DOWN.
	 */
	private int mPullStartY = -1;

	public PullToRefreshListView(Context context, WidgetViewController widgetParent, boolean refreshable) {
		super(context);
		this.widgetParent = widgetParent;
		this.refreshable = refreshable;

		mFlipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// Inflated against the list so it gets list layout params, but not attached; it becomes
		// the first row only through addHeaderView.
		mRefreshView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshOriginalBottomPadding = mRefreshView.getPaddingBottom();
		mRefreshViewLastUpdated.setVisibility(View.GONE);

		if (refreshable) {
			addHeaderView(mRefreshView);
		}
		// Folds the header to zero visible height before the first pull. getWidth() is still 0
		// here, so the width is measured unconstrained.
		resetHeader();

		// Registers the list as its own scroll listener, so onScrollStateChanged can drive
		// onIdleScroll.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setOnIdleScrollListener(OnIdleScrollListener onIdleScrollListener) {
		mOnIdleScrollListener = onIdleScrollListener;
	}

	public boolean isRefreshable() {
		return refreshable;
	}

	public ImageView getImage() {
		return mRefreshViewImage;
	}

	public RelativeLayout getImageBackground() {
		return (RelativeLayout) mRefreshViewImage.getParent();
	}

	public LinearLayout getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(LinearLayout sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

	// part: "image" (arrow), "spinner", "background", "name" (pull/release label), "description" (last updated)
	public void setColor(String part, int color) {
		// Part names other than the five handled ones are ignored.
		if (part.equals("image")) {
			mRefreshViewImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		} else if (part.equals("spinner")) {
			// mutate() gives this bar its own drawable state, so the filter does not tint other
			// progress bars that share the drawable.
			mRefreshViewProgress.getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		} else if (part.equals("background")) {
			mRefreshView.setBackgroundColor(color);
		} else if (part.equals("name")) {
			mRefreshViewText.setTextColor(color);
		} else if (part.equals("description")) {
			mRefreshViewLastUpdated.setTextColor(color);
		}
	}

	public void onRefreshComplete(String lastUpdated) {
		// A null text leaves any earlier text and its visibility as they were; the label stays
		// GONE until the first non-null text.
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setText(lastUpdated);
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
		}
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		resetHeader();
	}

	public void onIdleScroll() {
		// Positions count the header row when refreshable, and the second value is one past the
		// last visible row: first position 3 with 7 children gives (3, 10).
		mOnIdleScrollListener.onIdle(getFirstVisiblePosition(), getFirstVisiblePosition() + getChildCount());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			onIdleScroll();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshable && isEnabled() && mRefreshState != REFRESHING) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A pull can only begin while the first row is visible and not scrolled above the
				// list top; otherwise any started pull is forgotten.
				if (getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= 0) {
					if (mPullStartY == -1) {
						mPullStartY = y;
					}
					// Half the finger travel becomes header height. For example, 300 px down from
					// the start gives 150, which with a 120 px header means RELEASE_TO_REFRESH.
					int pull = (y - mPullStartY) / 2;
					if (pull > 0) {
						if (mRefreshState == DONE) {
							// the list itself must not scroll, tap or long-press while the header is pulled
							cancelListTouch(event);
						}
						showHeader(pull);
						setState(pull > mRefreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						// Consuming the move keeps ListView from scrolling under the pulled
						// header.
						return true;
					}
					// Moving back up to or above the start point folds a shown header again.
					if (mRefreshState != DONE) {
						resetHeader();
					}
				} else {
					mPullStartY = -1;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPullStartY = -1;
				// Only an armed pull with a listener starts a refresh. An armed pull without one,
				// or a pull that is too short, just folds the header.
				if (mRefreshState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
					prepareForRefresh();
					mOnRefreshListener.onRefresh();
					return true;
				} else if (mRefreshState != DONE) {
					resetHeader();
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void cancelListTouch(MotionEvent event) {
		// The copy is altered instead of the caller's event and is returned to the pool once
		// ListView has seen it.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void setState(int state) {
		// Repeating the current state does nothing, so successive moves do not restart the arrow
		// animation.
		if (state == mRefreshState) {
			return;
		}
		if (state == RELEASE_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.startAnimation(mFlipAnimation);
		} else {
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			// Only a drop back from RELEASE_TO_REFRESH turns the arrow back; going from DONE to
			// PULL_TO_REFRESH changes just the label.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				mRefreshViewImage.clearAnimation();
				mRefreshViewImage.startAnimation(mReverseFlipAnimation);
			}
		}
		mRefreshState = state;
	}

	private void prepareForRefresh() {
		mRefreshState = REFRESHING;
		// However far the user pulled, the header goes back to exactly its natural height while
		// refreshing.
		showHeader(mRefreshViewHeight);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.INVISIBLE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
	}

	// folds the header away, after measuring its full height with the original padding
	private void resetHeader() {
		mRefreshState = DONE;
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);

		// showHeader has changed the padding, so the original padding is restored first; otherwise
		// the measured height would reflect the fold.
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding, mRefreshView.getPaddingRight(), mRefreshOriginalBottomPadding);
		// Width is exact once the list has been laid out and unconstrained before that; an
		// unconstrained height yields the header's full natural height.
		mRefreshView.measure(MeasureSpec.makeMeasureSpec(getWidth(), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
		showHeader(0);
	}

	// shows the lowest `visible` pixels of the header: the padding above its content goes negative
	private void showHeader(int visible) {
		// Worked example with height 120 and original padding 10 above and 10 below (content 100).
		// Visible 0 gives top -100 and bottom 0, a zero-height row; 60 gives -50 and 10; 120
		// restores 10 and 10; 150 gives 40 and 10, stretching the header.
		int bottom = Math.min(visible, mRefreshOriginalBottomPadding);
		int content = mRefreshViewHeight - mRefreshOriginalTopPadding - mRefreshOriginalBottomPadding;
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), visible - bottom - content, mRefreshView.getPaddingRight(), bottom);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnIdleScrollListener {
		public void onIdle(int first, int last);
	}
}
