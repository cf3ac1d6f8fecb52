// Stand-in for the TouchImageView the code imports from org.taptwo.android.widget, which no registry
// serves: an ImageView that zooms by pinch and pans while zoomed, and still passes taps to its click
// listener. While it is zoomed in, its parent (a ViewFlow) may not take the drag.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	/** The scale type the image had before zooming began, put back when it zooms out to 1. */
	private ScaleType mBaseScaleType;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		setClickable(true);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
				if (scale == 1f) {
					if (mScale > 1f)
						resetZoom();
					return true;
				}
				if (mScale == 1f) {
					// Zooming starts from the image as its scale type shows it
					mBaseScaleType = getScaleType();
					if (mBaseScaleType == ScaleType.FIT_XY)
						mMatrix.setRectToRect(imageRect(), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
					else
						mMatrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
				mScale = scale;
				keepInView();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					mMatrix.postTranslate(-distanceX, -distanceY);
					keepInView();
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mScale > 1f)
			resetZoom();
	}

	private void resetZoom() {
		mScale = 1f;
		mMatrix.reset();
		setScaleType(mBaseScaleType);
	}

	private RectF imageRect() {
		return new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
	}

	/** Moves the zoomed image so that it fills the view where it can, and is centred where it can't. */
	private void keepInView() {
		RectF r = imageRect();
		mMatrix.mapRect(r);
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() != null)
			mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		return true;
	}
}
