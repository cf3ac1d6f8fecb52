/*
 * A hit on the assets or the cache is placed on the calling thread. A miss is queued for a single
 * daemon thread, which downloads in arrival order and posts the result to the request's Activity.
 * The latest map holds the newest request for each image view, so a slow download for a view
 * already reused for another URL is dropped. place() applies rounding, scale type and fade-in, and
 * sets the view's imageProcessed tag from "0" to "1".
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Loads the images of the screens: from the assets and the image cache at once, from the
 * network on a worker thread, and places them on the UI thread.
 */
public class ImageManager {

	/**
	 * The caller fills the public fields. getImage sets context, and spinner only when it shows
	 * one.
	 */
	public static class ImageRequest {
		public String url;
		public ImageView imageView;
		public RelativeLayout backgroundLayout;
		public String contentMode;
		public boolean activity;
		public boolean fadein;
		public int backgroundColor;
		public int radius;
		public int leftCap;
		public int topCap;
		public boolean loadOnlyLocal;
		public boolean loadOnlyRemote;
		public int position;
		public int containerWidth;
		public int containerHeight;

		Activity context;
		ProgressBar spinner;
	}

	public class PhotosQueue {
		ArrayList<ImageRequest> requests = new ArrayList<ImageRequest>();

		/**
		 * notifyAll wakes the loader thread that is blocked in take().
		 */
		public synchronized void add(ImageRequest ir) {
			requests.add(ir);
			notifyAll();
		}

		// Drops the queued requests whose position is within from..to
		public synchronized void Clean(int from, int to) {
			// The loop runs backwards so that removing index i does not shift requests not yet
			// visited.
			for (int i = requests.size() - 1; i >= 0; i--) {
				ImageRequest ir = requests.get(i);
				if (ir.position >= from && ir.position <= to) {
					removeSpinner(ir);
					requests.remove(i);
				}
			}
		}

		/**
		 * Oldest request first; waits while the queue is empty.
		 */
		synchronized ImageRequest take() throws InterruptedException {
			while (requests.isEmpty()) wait();
			return requests.remove(0);
		}

		public synchronized int size() {
			return requests.size();
		}
	}

	public PhotosQueue photosQueue = new PhotosQueue();
	Thread loader;
	// the last request for each image view (UI thread): an earlier download no longer places there
	WeakHashMap<ImageView, ImageRequest> latest = new WeakHashMap<ImageView, ImageRequest>();

	public void getImage(Activity activity, ImageRequest ir, boolean async) {
		if (ir.url == null || ir.imageView == null) return;
		ir.context = activity;
		latest.put(ir.imageView, ir);
		// "0" marks the view as pending until place() sets "1".
		ir.imageView.setTag(R.id.imageProcessed, "0");
		// What is already on the device comes at once
		SoftReference<Bitmap> image = ImageUtilities.getLocal(activity, ir.url);
		// Device assets are tried first, then the cache. Both helpers return a reference whose
		// get() may be null.
		if (image.get() == null) image = ImageUtilities.getCache(ir.url);
		if (image.get() != null) {
			place(ir, image.get());
		} else if (!ir.loadOnlyLocal) {
			// The spinner is shown only when the request asks for it (activity) and has a layout
			// to hold it.
			if (ir.activity && ir.backgroundLayout != null) {
				ir.spinner = new ProgressBar(activity);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				ir.backgroundLayout.addView(ir.spinner, lp);
			}
			photosQueue.add(ir);
			startLoader();
		}
	}

	public void getImageAndPlace(Activity activity, ImageRequest ir) {
		getImage(activity, ir, false);
	}

	synchronized void startLoader() {
		// The synchronized null check lets only one loader exist. It is never cleared, so that
		// thread serves every later request.
		if (loader != null) return;
		loader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final ImageRequest ir = photosQueue.take();
						final Bitmap bitmap = ImageUtilities.getOnline(ir.url).get();
						ir.context.runOnUiThread(new Runnable() {
							public void run() {
								removeSpinner(ir);
								// The spinner is removed in any case, but the bitmap is placed
								// only if this is still the view's newest request. Example: a view
								// asks for A, then B; if A finishes later, latest holds B and A is
								// dropped.
								if (bitmap != null && latest.get(ir.imageView) == ir) place(ir, bitmap);
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		});
		loader.setDaemon(true);
		loader.start();
	}

	void removeSpinner(ImageRequest ir) {
		if (ir.spinner != null && ir.backgroundLayout != null) ir.backgroundLayout.removeView(ir.spinner);
		ir.spinner = null;
	}

	void place(ImageRequest ir, Bitmap bitmap) {
		if (ir.radius > 0) bitmap = roundCorners(bitmap, ir.radius);
		if (ir.contentMode != null) {
			ImageUtilities.setContentMode(ir);
		} else if (ir.leftCap > 0 || ir.topCap > 0) {
			ir.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		ir.imageView.setImageBitmap(bitmap);
		ir.imageView.setVisibility(View.VISIBLE);
		if (ir.fadein) {
			AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
			fade.setDuration(300);
			ir.imageView.startAnimation(fade);
		}
		ir.imageView.setTag(R.id.imageProcessed, "1");
	}

	static Bitmap roundCorners(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps the alpha channel, so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
