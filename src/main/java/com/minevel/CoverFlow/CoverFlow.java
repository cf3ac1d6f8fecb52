/*
 * A Gallery that tilts each child about its vertical axis according to its distance from the
 * strip's centre and brings the nearer ones towards the viewer. Enabling static transformations
 * makes the Gallery ask getChildStaticTransformation for every child it draws; that method picks
 * the angle and transformChild turns it into a matrix. The centre is cached in onSizeChanged, and
 * childWidth must hold a value before any drawing.
 */
package com.minevel.CoverFlow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class CoverFlow extends Gallery {
	
	// Distance between the centres of two neighbouring items (item width plus the negative spacing); set by CoverFlowController
	public int childWidth;
	
	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 45;
	private int mMaxZoom = -120;
	private int mCoveflowCenter;
	
	public CoverFlow(Context context) {
		super(context);
		this.setStaticTransformationsEnabled(true);
	}
	
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}
	
	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}
	
	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		int rotationAngle = 0;
		
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		
		if (childCenter != mCoveflowCenter) {
			// Example: centre 240, child centre 120 and childWidth 160 give 120/160 × 45 = 33.75,
			// cut to 33 degrees; a child further out is held at 45 by the check below.
			rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
			if (Math.abs(rotationAngle) > mMaxRotationAngle)
				rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
		}
		transformChild(child, t, rotationAngle);
		
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	// Turns the child around its vertical axis and pulls the centred one towards the viewer
	private void transformChild(View child, Transformation t, int rotationAngle) {
		mCamera.save();
		Matrix matrix = t.getMatrix();
		int height = child.getHeight();
		int width = child.getWidth();
		int rotation = Math.abs(rotationAngle);
		
		mCamera.translate(0.0f, 0.0f, 100.0f);
		// Net depth is 100 plus the zoom: 100 − 120 = −20 for the centred child, 100 − 120 + 49.5
		// = 29.5 at 33 degrees, and 100 at the limit.
		if (rotation < mMaxRotationAngle) {
			float zoomAmount = (float) (mMaxZoom + (rotation * 1.5));
			mCamera.translate(0.0f, 0.0f, zoomAmount);
		}
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(matrix);
		// The two translations make the rotation turn about the child's centre rather than its
		// top-left corner.
		matrix.preTranslate(-(width / 2), -(height / 2));
		matrix.postTranslate((width / 2), (height / 2));
		mCamera.restore();
	}
}
