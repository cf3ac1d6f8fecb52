// Stand-in for the android-viewflow library's ViewFlow (org.taptwo.android.widget), which no registry
// serves: a small working AdapterView that pages its adapter's views horizontally by swipe, keeping
// the current view and one on each side. snapToScreen (which takes an adapter position) and
// mCurrentAdapterIndex are public, as the callers use them.
package org.taptwo.android.widget;

import java.util.ArrayList;
import java.util.LinkedList;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

public class ViewFlow extends AdapterView<Adapter> {

	private static final int SNAP_VELOCITY = 1000;

	private Adapter mAdapter;
	private LinkedList<View> mLoadedViews = new LinkedList<View>();
	/** Adapter position of the first loaded view. */
	private int mFirstPosition;
	public int mCurrentAdapterIndex;
	private int mNextScreen = -1;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMaximumVelocity;
	private boolean mDragging;
	private float mLastMotionX;
	private ViewSwitchListener mViewSwitchListener;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		mLoadedViews.clear();
		removeAllViewsInLayout();
		setSelection(initialPosition);
	}

	@Override
	public View getSelectedView() {
		return mLoadedViews.isEmpty() ? null : mLoadedViews.get(mCurrentAdapterIndex - mFirstPosition);
	}

	/** Shows the view at position at once (reusing the loaded views that stay) and tells the listener. */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mNextScreen = -1;
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		int first = Math.max(0, position - 1);
		int last = Math.min(mAdapter.getCount() - 1, position + 1);
		ArrayList<View> recycled = new ArrayList<View>();
		for (int i = 0; i < mLoadedViews.size(); i++) {
			if (mFirstPosition + i < first || mFirstPosition + i > last)
				recycled.add(mLoadedViews.get(i));
		}
		LinkedList<View> loaded = new LinkedList<View>();
		for (int p = first; p <= last; p++) {
			int old = p - mFirstPosition;
			if (old >= 0 && old < mLoadedViews.size())
				loaded.add(mLoadedViews.get(old));
			else
				loaded.add(mAdapter.getView(p, recycled.isEmpty() ? null : recycled.remove(0), this));
		}
		removeAllViewsInLayout();
		for (View child : loaded) {
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addViewInLayout(child, -1, params, true);
		}
		mLoadedViews = loaded;
		mFirstPosition = first;
		mCurrentAdapterIndex = position;
		scrollTo((position - first) * getWidth(), 0);
		requestLayout();
		invalidate();
		if (mViewSwitchListener != null)
			mViewSwitchListener.onSwitched(getSelectedView(), mCurrentAdapterIndex);
	}

	/** Scrolls smoothly to the view at position (a neighbour of the current one; farther ones are shown at once). */
	public void snapToScreen(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		if (Math.abs(position - mCurrentAdapterIndex) > 1 || getWidth() == 0) {
			setSelection(position);
			return;
		}
		mNextScreen = position;
		int delta = (position - mFirstPosition) * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		post(mScrollStep);
	}

	/** Moves the scroll one step each frame (not from draw, so that it also runs where nothing draws). */
	private final Runnable mScrollStep = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postDelayed(this, 16);
			} else if (mNextScreen != -1) {
				int next = mNextScreen;
				mNextScreen = -1;
				if (next != mCurrentAdapterIndex)
					setSelection(next);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		if (mScroller.isFinished() && !mDragging)
			scrollTo((mCurrentAdapterIndex - mFirstPosition) * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || getChildCount() == 0)
			return false;
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mScrollStep.run();
			}
			mLastMotionX = ev.getX();
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int x = getScrollX() + (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * getWidth())), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY)
				snapToScreen(mCurrentAdapterIndex - 1);
			else if (velocityX < -SNAP_VELOCITY)
				snapToScreen(mCurrentAdapterIndex + 1);
			else
				snapToScreen(mFirstPosition + (getScrollX() + getWidth() / 2) / getWidth());
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
