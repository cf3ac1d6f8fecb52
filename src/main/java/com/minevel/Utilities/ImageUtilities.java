/*
 * Loads bitmaps by name from app assets, then from an image table reached through
 * GlobalSettings.myDbHelper, then from the network. It also reports whether a name exists locally.
 * Each lookup first tries a screen-specific variant, chosen by hasRetina and deviceIsTablet: the
 * name plus "@2x" on high-resolution phones, or plus "@ipad" on tablets. If the variant is not
 * found, it falls back to the plain name. Downloads are encoded as PNG and stored in the table
 * under the key that succeeded, so a later getCache finds them. Asset and network loads return an
 * empty SoftReference rather than null when nothing is found.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Main.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtilities {
	
	/**
	 * Only names that start with "http" or end with "_slice_tl" are looked up in the table. Any
	 * other name is reported as local without a check. For looked-up names, the variant comes
	 * first and the plain name second, so on a tablet "x" checks "x@ipad" and then "x".
	 */
	public static boolean checkIfImageLocal(String imageUrl) {
		
		boolean checkImg = true;

	  	if (imageUrl.startsWith("http") || imageUrl.endsWith("_slice_tl")) {
	  		if(hasRetina() && !GlobalSettings.deviceIsTablet){
					checkImg = GlobalSettings.myDbHelper.check_image(imageUrl + "@2x");
	  		} else if (GlobalSettings.deviceIsTablet) {
						checkImg = GlobalSettings.myDbHelper.check_image(imageUrl + "@ipad");
	  		} else {
					checkImg = GlobalSettings.myDbHelper.check_image(imageUrl);
	  		}
	  		if(!checkImg){
					checkImg = GlobalSettings.myDbHelper.check_image(imageUrl);
	  		}
	  	}
		
		return checkImg;
		
	}
	
	/**
	 * Opens each candidate asset only to test that it exists, then closes the stream at once. Any
	 * exception, such as a missing file, leaves that candidate false. Non-retina phones go
	 * straight to the plain name.
	 */
	public static boolean checkIfImageAssets (Context activity, String imageUrl) {
		
		boolean check = false;
		
		if(hasRetina() && !GlobalSettings.deviceIsTablet){
			
			try {
				InputStream in;
				in = activity.getAssets().open(imageUrl + "@2x");
				if (in != null) {
					check = true;
					in.close();
				}
			} catch (Exception e) {} 
			
		} else if (GlobalSettings.deviceIsTablet) {
			
			try {
				InputStream in;
				in = activity.getAssets().open(imageUrl + "@ipad");
				if (in != null) {
					check = true;
					in.close();
				}
			} catch (Exception e) {} 

		}
		if(!check){
			try {
				InputStream in;
				in = activity.getAssets().open(imageUrl);
				if (in != null) {
					check = true;
					in.close();
				}
			} catch (Exception e) {} 
		}
		return check;
	
	}
	
	
	/**
	 * Tries assets, then the table, then the network, and stops at the first non-empty bitmap. A
	 * network hit is also stored in the table by getOnline. The download blocks the calling
	 * thread; the imageNamed task below runs this in the background.
	 */
	public static SoftReference<Bitmap> imageNamed(Context activity, String imageUrl) {
		
		SoftReference<Bitmap> image = getLocal(activity, imageUrl);
		UtilitiesClass.DebugLog("URL: " + imageUrl);
		
		// no local image: try the cache, then download
		if(image.get() == null){
			image = getCache(imageUrl);
			if(image.get() == null){
				image = getOnline(imageUrl);
			}	
		}
		
		return image;
		
	}
	
	/**
	 * Reads from one source chosen by checkLocation: 0 means assets, 1 means the table, and any
	 * other value means the network.
	 */
	public static SoftReference<Bitmap> imageNamedWithCheck(Context activity, String imageUrl, int checkLocation) {
		
		SoftReference<Bitmap> image = new SoftReference<Bitmap>(null);
		
		if(checkLocation == 0){
			image = getLocal(activity, imageUrl);
		} else if (checkLocation == 1) {
			image = getCache(imageUrl);
		} else {
			image = getOnline(imageUrl);
		}
		
		return image;
		
	}

	/**
	 * Checks assets first and the table only if no asset matched. It inherits checkIfImageLocal's
	 * true for names that are neither URLs nor slices.
	 */
	public static boolean imageNamedCheckIfLocal(Context activity, String imageUrl) {
		boolean isLocal = checkIfImageAssets(activity, imageUrl);
		if(!isLocal){
			isLocal = checkIfImageLocal(imageUrl);	
		}
		return isLocal;
	}
	
	/**
	 * Starts from an empty reference, so a non-retina phone, which has no variant key, falls
	 * straight through to the plain-key lookup.
	 */
	public static SoftReference<Bitmap> getCache (String imageUrl) {
		
		SoftReference<Bitmap>  image = new SoftReference<Bitmap> (null);
		
	  if(hasRetina() && !GlobalSettings.deviceIsTablet){
			image = GlobalSettings.myDbHelper.select_image(imageUrl + "@2x");
  	} else if (GlobalSettings.deviceIsTablet) {
			image = GlobalSettings.myDbHelper.select_image(imageUrl + "@ipad");
  	}
  	if(image.get() == null){
			image = GlobalSettings.myDbHelper.select_image(imageUrl); 
  	}
		
		return image;
		
	}
	
	public static SoftReference<Bitmap> getOnline (String imageUrl) {
		
		SoftReference<Bitmap>  image = new SoftReference<Bitmap>  (null); 
		// A variant download is stored under its suffixed key, for example "u@2x". Only if that
		// fails is the plain URL fetched and stored as "u". A bitmap that compresses to null is
		// not stored but is still returned.
		if(hasRetina() && !GlobalSettings.deviceIsTablet){
			
			image = getBitmap(imageUrl + "@2x");
			
			if(image.get() != null){
				byte[] img = convertBitmaptoBlob(image.get());
				if(img != null){
					GlobalSettings.myDbHelper.insert_image(imageUrl + "@2x", img);
				}
			}
			
		} else if (GlobalSettings.deviceIsTablet) {
			
			image = getBitmap(imageUrl + "@ipad");
			if(image.get() != null){
				byte[] img = convertBitmaptoBlob(image.get());
				if(img != null){
					GlobalSettings.myDbHelper.insert_image(imageUrl + "@ipad", img);
				}
			}

		}
		if(image.get() == null){
			image = getBitmap(imageUrl);
			if(image.get() != null){
				byte[] img = convertBitmaptoBlob(image.get());
				if(img != null){
					GlobalSettings.myDbHelper.insert_image(imageUrl, img);
					img = null;
				} 
			}
		}
		// Replaces a cleared or empty reference with a fresh empty one, so callers always get a
		// non-null reference.
		if (image.get() == null) {
			image = new SoftReference<Bitmap> (null);
		}
		
		return image;
		
	}
	
	public static SoftReference<Bitmap> getLocal(Context activity, String imageUrl) {
		
		SoftReference<Bitmap> image = new SoftReference<Bitmap>  (null); 
		
	  if(hasRetina()  && !GlobalSettings.deviceIsTablet){
			image = getBitmapFromAssets(activity, imageUrl + "@2x");
  	} else if (GlobalSettings.deviceIsTablet) {
			image = getBitmapFromAssets(activity, imageUrl + "@ipad");
  	}
  	if(image.get() == null){
			image = getBitmapFromAssets(activity, imageUrl);
  	}
		
		return image;
		
	}
	
	/**
	 * decodeFile yields null for a missing or undecodable file, so the returned reference may be
	 * empty.
	 */
	public static SoftReference<Bitmap> getPickedImage(String path) {
		return new SoftReference<Bitmap> (BitmapFactory.decodeFile(path));
	}
	
	
	/**
	 * As a non-static inner class, an instance needs an enclosing ImageUtilities object. Execute
	 * it with a Context and then a String name, in that order, or the casts throw.
	 */
	public class imageNamed extends AsyncTask<Object, Void, SoftReference<Bitmap>> {
		
		@Override
		protected SoftReference<Bitmap> doInBackground(Object... params) {
			return ImageUtilities.imageNamed((Context) params[0], (String) params[1]);
		}
		
	}
	
	public static void insertImage(String imageUrl, Bitmap bitmap) {
		
		byte[] img = convertBitmaptoBlob(bitmap);
		
		if(img != null){
			GlobalSettings.myDbHelper.insert_image(imageUrl, img);
 		} 
		
	}
	
	
	
	/**
	 * Any failure is logged and yields an empty reference. That includes a malformed URL, an error
	 * response (getInputStream throws), and a 30-second connect or read timeout. A response that
	 * does not decode as an image also gives an empty reference.
	 */
	public static SoftReference<Bitmap>  getBitmap(String url) {
		SoftReference<Bitmap>  image = new SoftReference<Bitmap> (null); 
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection(); 
			conn.setDoInput(true);
			conn.setConnectTimeout(30000); 
			conn.setReadTimeout(30000);
			conn.connect();
			InputStream is = conn.getInputStream();
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
	    bfOptions.inDither = false;
	    bfOptions.inPurgeable = true;
	    bfOptions.inInputShareable = true;
	    // Gives the decoder a 1 KB scratch buffer. The purgeable and input-shareable flags let the
	    // system reclaim the decoded pixels and decode them again from the kept input when needed.
	    bfOptions.inTempStorage = new byte[1024];
			image = new SoftReference<Bitmap>  (BitmapFactory.decodeStream(is, null, bfOptions));
			bfOptions = null;
			conn.disconnect();
			is.close();
		} catch (Exception ex) {
			UtilitiesClass.DebugLog("getBitmapOnline exception: " + ex.toString());
			image = new SoftReference<Bitmap> (null);
		} 
		return image; 
	}

	
	/**
	 * Only IOException is caught. A missing asset therefore gives an empty reference, while other
	 * runtime exceptions reach the caller.
	 */
	public static SoftReference<Bitmap>  getBitmapFromAssets(Context activity, String filePath) {
		SoftReference<Bitmap>  image;

		try {
			InputStream istr = activity.getAssets().open(filePath);
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
	    bfOptions.inDither = false;
	    bfOptions.inPurgeable = true;
	    bfOptions.inInputShareable = true;
	    bfOptions.inTempStorage = new byte[1024];
			image = new SoftReference<Bitmap>  (BitmapFactory.decodeStream(istr, null, bfOptions));
			bfOptions = null;
			istr.close();
		} catch (IOException e) {
			image = new SoftReference<Bitmap> (null);
		
		}
		return image;
	}
	
	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect. A null bitmap gives null bytes,
	 * which every caller here treats as "do not store".
	 */
	public static byte[] convertBitmaptoBlob(Bitmap bmp)  
    {  
       byte[] data = null;
				if (bmp != null) { 
       ByteArrayOutputStream stream = new ByteArrayOutputStream();  
       bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);  
       
       data = stream.toByteArray();
				}
         
        return data;     
    }  
	
	
	/**
	 * True when the screen is at least 480 by 800 in either orientation: 480x800 and 800x480 pass,
	 * 320x480 does not. Dimensions still at 0 give false, so only tablet or plain names are tried.
	 */
	public static boolean hasRetina () {
		boolean mainRetinaCheck = false;
		if (GlobalSettings.mainWidth >= 480 && GlobalSettings.mainHeight >= 800) {
			mainRetinaCheck = true;
		} else if (GlobalSettings.mainWidth >= 800 && GlobalSettings.mainHeight >= 480){
			mainRetinaCheck = true;
		}
		return mainRetinaCheck;
	}
	

	
	/**
	 * "stf", "aft" and "afl" only set the scale type to FIT_XY, FIT_CENTER or CENTER_CROP. The
	 * position codes "t", "b", "l", "r", "tl", "tr", "bl", "br" and "c" draw the image unscaled.
	 * They also size the view to the request's container and align it to the matching parent edges
	 * or centre. Any other code leaves the view unchanged, and a null code throws.
	 */
	public static void setContentMode (ImageManager.ImageRequest ir) {
		
		// get content mode and select translation rules
		
		if(ir.contentMode.equals("stf")){
			ir.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else if(ir.contentMode.equals("aft")){
			ir.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if(ir.contentMode.equals("afl")){
			ir.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else if(ir.contentMode.equals("t")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			// MATRIX with an identity scale draws the bitmap at its natural pixel size from the
			// view's top-left corner. An image larger than the view is clipped, not shrunk.
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("b")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("l")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
  		lp.addRule(RelativeLayout.CENTER_VERTICAL);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("r")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  		lp.addRule(RelativeLayout.CENTER_VERTICAL);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("tl")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("tr")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("bl")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("br")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
  		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  		ir.imageView.setLayoutParams(lp);
		} else if(ir.contentMode.equals("c")){
			ir.imageView.setScaleType(ImageView.ScaleType.MATRIX);
			Matrix matrix=new Matrix();  
			matrix.setScale(1, 1);
			ir.imageView.setImageMatrix(matrix);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ir.containerWidth, ir.containerHeight);
		  lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
  		lp.addRule(RelativeLayout.CENTER_VERTICAL);
  		ir.imageView.setLayoutParams(lp);
		}
		
	}

}
