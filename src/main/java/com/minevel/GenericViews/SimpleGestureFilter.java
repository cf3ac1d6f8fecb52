/*
 * Owns a GestureDetector that reports back to this same object: onTouchEvent passes each event in,
 * the detector calls onFling, and only flings that are mostly horizontal and pass both thresholds
 * reach the listener.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/*
 * Turns horizontal flings into swipes for a SimpleGestureListener. MainActivity.dispatchTouchEvent
 * feeds it every touch of the screen; a fling to the left means "next", to the right "previous".
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public final static int SWIPE_LEFT = 1;
	public final static int SWIPE_RIGHT = 2;

	private GestureDetector detector;
	private SimpleGestureListener listener;
	private int swipeMinDistance;
	private int swipeMinVelocity;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
		float density = context.getResources().getDisplayMetrics().density;
		// Both thresholds are 100 density-independent pixels (per second for the velocity), so on
		// a screen of density 2 a swipe needs 200 px and 200 px/s.
		swipeMinDistance = (int) (100 * density);
		swipeMinVelocity = (int) (100 * density);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float xDistance = e2.getX() - e1.getX();
		float yDistance = e2.getY() - e1.getY();
		if (Math.abs(xDistance) > Math.abs(yDistance) && Math.abs(xDistance) > swipeMinDistance && Math.abs(velocityX) > swipeMinVelocity) {
			listener.onSwipe(xDistance < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
			return true;
		}
		// Vertical, short or slow flings are left unhandled.
		return false;
	}

	public interface SimpleGestureListener {
		public void onSwipe(int direction);
	}
}
