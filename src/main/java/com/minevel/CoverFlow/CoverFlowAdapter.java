/*
 * Supplies CoverFlow items from a list of element maps, taking sizes and options from the
 * CoverFlowController it is given. getView reuses recycled item views through a ViewHolder, sizes
 * the image, fills the label from keys n, ns and nc, and hands key i to loadImage. Loaded bitmaps
 * are kept in images under their url as SoftReferences, so the garbage collector may drop them and
 * a later getView loads them again. updateAdapter only swaps the list and configs that the other
 * methods read.
 */
package com.minevel.CoverFlow;

import static com.minevel.GenericViews.GenericViewController.getString;
import static com.minevel.GenericViews.GenericViewController.getVarValueInteger;
import static com.minevel.GenericViews.GenericViewController.getVarValueString;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.CoverFlowController;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CoverFlowAdapter extends BaseAdapter {
	
	CoverFlowController coverFlowController;
	ArrayList<HashMap<String, Object>> elements;
	HashMap<String, Object> configs;
	LayoutInflater inflater;
	HashMap<String, SoftReference<Bitmap>> images = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * Holds the two child views so a recycled item skips findViewById.
	 */
	static class ViewHolder {
		ImageView image;
		TextView text;
	}
	
	public CoverFlowAdapter(CoverFlowController coverFlowController, ArrayList<HashMap<String, Object>> elements, HashMap<String, Object> configs) {
		this.coverFlowController = coverFlowController;
		this.elements = elements;
		this.configs = configs;
		inflater = (LayoutInflater) coverFlowController.parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void updateAdapter(ArrayList<HashMap<String, Object>> elements, HashMap<String, Object> configs) {
		this.elements = elements;
		this.configs = configs;
	}
	
	@Override
	public int getCount() {
		return elements.size();
	}
	
	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.coverflowitem, parent, false);
			holder.image = (ImageView) convertView.findViewById(R.id.ImageView);
			holder.text = (TextView) convertView.findViewById(R.id.TextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, Object> element = elements.get(position);
		// Kept under the listItem key, apart from the plain tag that holds the ViewHolder, so each
		// item view carries the element it currently shows.
		convertView.setTag(R.id.listItem, element);
		
		// The reflection is drawn in the bitmap below the image, half its height
		holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
		holder.image.getLayoutParams().width = coverFlowController.iWidth;
		// Example: iHeight 200 gives a 300-pixel-tall image view when reflection is on.
		holder.image.getLayoutParams().height = coverFlowController.reflection ? coverFlowController.iHeight + coverFlowController.iHeight / 2 : coverFlowController.iHeight;
		// Clearing the bitmap and tag keeps a recycled view from showing the previous element's
		// picture and makes a still-running load for the old url fail its tag check.
		holder.image.setImageBitmap(null);
		holder.image.setTag(null);
		if (element.get("i") != null)
			loadImage(holder.image, getString(element, "i"));
		
		if (coverFlowController.showLabels && element.get("n") != null) {
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(getString(element, "n"));
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getVarValueInteger(element, configs, "ns", 10));
			holder.text.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(element, configs, "nc", "000000")));
		} else {
			holder.text.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	// Loads the image (assets, cache, then network) off the UI thread and places it if the view still shows that url
	void loadImage(final ImageView imageView, final String url) {
		// Setting the tag first lets onPostExecute tell whether this view has since been given
		// another url.
		imageView.setTag(url);
		// A SoftReference whose bitmap was collected returns null here, which sends the url
		// through a fresh load.
		if (images.get(url) != null && images.get(url).get() != null) {
			imageView.setImageBitmap(images.get(url).get());
			return;
		}
		// Read once on the UI thread into a final, so the background step uses the setting in
		// force when the load began.
		final boolean reflection = coverFlowController.reflection;
		new ImageUtilities().new imageNamed() {
			@Override
			protected SoftReference<Bitmap> doInBackground(Object... params) {
				SoftReference<Bitmap> image = super.doInBackground(params);
				// The reflection is built in doInBackground, keeping that bitmap work off the UI
				// thread; a load that gave no bitmap skips it.
				if (reflection && image.get() != null)
					image = new SoftReference<Bitmap>(createReflectedImage(image.get()));
				return image;
			}
			
			@Override
			protected void onPostExecute(SoftReference<Bitmap> image) {
				// A load that gave no bitmap is not cached, so the url is tried again next time; a
				// good one is cached even when the view has moved on.
				if (image.get() != null) {
					images.put(url, image);
					if (url.equals(imageView.getTag()))
						imageView.setImageBitmap(image.get());
				}
			}
		}.execute(coverFlowController.parentActivity, url);
	}
	
	// The image with its mirrored lower half below it, fading out
	static Bitmap createReflectedImage(Bitmap original) {
		int reflectionGap = 4;
		int width = original.getWidth();
		int height = original.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The −1 vertical scale flips the original's lower half: a 100×200 image gives a 100×100
		// mirror for a 100×300 result.
		Bitmap reflectionImage = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, matrix, false);
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(original, 0, 0, null);
		// The mirror starts reflectionGap pixels below the image, at row 204 for a height of 200.
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
		
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps what is already drawn but multiplies its alpha by the gradient's, which
		// runs from the partly opaque start colour at the image's bottom edge to fully
		// transparent, so the mirror fades out.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
		
		return bitmapWithReflection;
	}
}
