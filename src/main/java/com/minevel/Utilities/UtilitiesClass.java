/*
 * Static helpers shared by the app's screens: location lookup, connectivity checks, mapping short
 * string codes to colours, alignments, fonts, view controllers and local content sources, push
 * registration, YouTube stream lookup, and storage of per-ID data and local reminders. Several
 * methods share state through GlobalSettings: sharedPreferences holds a serialized map per gID key
 * and the reminder list under "appc_localreminders", and registerAPNIntent is set by registerAPN
 * and read and cleared by stopRegisterAPN, so that call must come after registerAPN. getGPS falls
 * back to getNewGPSSignal, where a listener on the main looper writes foundLocation while the
 * calling thread polls it.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.CoverFlowController;
import com.minevel.GenericViews.FavouritesViewController;
import com.minevel.GenericViews.FormViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.LayerViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.MapViewController;
import com.minevel.GenericViews.MenuBarController;
import com.minevel.GenericViews.PhotoGalleryViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalContentSources.LCSNotifications.LocalNotification;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Test;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UtilitiesClass {

	/**
	 * Written by the listener callback on the main looper thread and read by the polling loop on
	 * the calling thread; volatile makes that write visible to the loop. It is reset to null
	 * before each wait so an old fix is not reused.
	 */
	static volatile Location foundLocation = null;

	/**
	 * Uses the last cached fix of the best enabled provider for the given Criteria accuracy
	 * constant, such as the value from getAccuracy. With no matching provider or no cached fix it
	 * delegates to getNewGPSSignal, which can block for about five seconds and may return (0.0,
	 * 0.0).
	 */
	public static Coordinates getGPS(Activity activity, int accuracy) {
		
		Coordinates coordinates = null;
		
	    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	    Criteria criteria = new Criteria();
	    
	    // Configure Criteria settings
	    criteria.setAccuracy(accuracy);
	    
	    // Take the best provider
	    String provider = locationManager.getBestProvider(criteria, true);
	 
	    // getBestProvider was asked for enabled providers only, so null here means no enabled
	    // provider meets the criteria.
	    if(provider!=null){
	        Location l = locationManager.getLastKnownLocation(provider);
	        if(l!=null){
	        	coordinates = new Coordinates(l.getLatitude(), l.getLongitude());
	        } else {
	        	coordinates = getNewGPSSignal(locationManager, criteria);
	        }
	    } else {
	    	coordinates = getNewGPSSignal(locationManager, criteria);
	    }
	    
	    return coordinates;
	}
	
	
	/**
	 * First looks for any cached fix among the enabled providers; only if none has one does it
	 * register a listener and wait. Every branch builds a new Coordinates, so the result is never
	 * null.
	 */
	public static Coordinates getNewGPSSignal(final LocationManager locationManager, Criteria criteria) {
		
		Coordinates coordinates = null;
		Location l = null;
	    List<String> providers = locationManager.getProviders(true);
	    // Walks the list from the end, so the last provider in the list that has a cached fix
	    // wins.
	    for (int i=providers.size()-1; i>=0; i--) {
	        l = locationManager.getLastKnownLocation(providers.get(i));
	        if(l!=null) break;
	    }
	    
	    if(l != null) {
	    	coordinates = new Coordinates(l.getLatitude(), l.getLongitude());
	    } else {
	    	
	    	// Define a listener that responds to location updates
	    	foundLocation = null;
		    // Only onLocationChanged matters; it records the newest fix for the polling loop, and
		    // the status and provider callbacks are ignored.
		    LocationListener locationListener = new LocationListener() {
			    
	    		public void onLocationChanged(Location location) {
			        foundLocation = location;
			    }
			        
	    		public void onStatusChanged(String provider, int status, Bundle extras) {}
			
	    		public void onProviderEnabled(String provider) {}
			
	    		public void onProviderDisabled(String provider) {}
			    
	    	};
			    
		    // Register the listener with the Location Manager to receive location updates
		    String provider = locationManager.getBestProvider(criteria, true);
		    
		    // With no enabled provider there is nothing to wait for, foundLocation stays null and
		    // the result is (0.0, 0.0).
		    if(provider != null) {
		    	// the main looper delivers the fix while this (background) thread waits for it
		    	locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		    	// The callback can only run while the main looper is free, so this must be called
		    	// off the main thread; called on it, the loop runs the full five seconds without a
		    	// fix.
		    	Long t = Calendar.getInstance().getTimeInMillis();
		    	// Wait up to 5 seconds for a location fix
		    	while( Calendar.getInstance().getTimeInMillis() - t < 5000 ) {
		    		if( foundLocation != null ) {
		    			break;
		    		}
		    	}
		    	// Runs whether a fix arrived or the wait timed out, so no further updates reach
		    	// the listener.
		    	locationManager.removeUpdates(locationListener);
		    }
		    
		    if( foundLocation != null ) {
		    	coordinates = new Coordinates(foundLocation.getLatitude(), foundLocation.getLongitude());
		    } else {
		    	// (0.0, 0.0) is what callers get when no fix arrived within the wait.
		    	coordinates = new Coordinates(0.0, 0.0);
		    }
	    }
		    
	    return coordinates;
	}
	
	
	// Maps an accuracy code to a Criteria accuracy level
    public static int getAccuracy(String sentAccuracy) {
    	
    	int accuracy = Criteria.ACCURACY_MEDIUM;
    	// For example "1" gives ACCURACY_LOW, while "3", "5" or any other code gives
    	// ACCURACY_MEDIUM; a null code throws NullPointerException.
    	if( sentAccuracy.equals("0") || sentAccuracy.equals("1") || sentAccuracy.equals("2") ) {
    		accuracy = Criteria.ACCURACY_LOW;
    	} else {
    		accuracy = Criteria.ACCURACY_MEDIUM;
    	}
    	
    	return accuracy;
    }
    
    
    // Maps an accuracy code to a Criteria horizontal/vertical accuracy level (0 below API 9)
    public static int getVertHorizAccuracy(String sentAccuracy) {
    	
    	int accuracy = 0;
    	
    	// SDK_INT above FROYO means API 9 or later, where the horizontal and vertical accuracy
    	// levels exist.
    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
	    	// The mapping runs the other way from getAccuracy: "5" is LOW, "3" or "4" is MEDIUM,
	    	// and "0" to "2" or unknown codes are HIGH. For example "1" gives LOW there but HIGH
	    	// here.
	    	if( sentAccuracy.equals("5") ) {
	    		accuracy = Criteria.ACCURACY_LOW;
	    	} else if( sentAccuracy.equals("3") || sentAccuracy.equals("4") ) {
	    		accuracy = Criteria.ACCURACY_MEDIUM;
	    	} else {
	    		accuracy = Criteria.ACCURACY_HIGH;
	    	}
    	}
    	
    	return accuracy;
    }
    
    
    /**
     * Checks mobile data first and falls back to Wi-Fi when mobile info is missing or not
     * connected, so the answer is then Wi-Fi's state alone. Other network types are not looked at,
     * and a null ConnectivityManager gives false.
     */
    public static boolean internetConnected(Context context) {
    	
    	boolean isOnline = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null; 
		
		if (cm != null) {
			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if( netInfo == null ) {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			} else {
				if( !netInfo.isConnected() ) { 
					netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				}
			}
		}

		if(netInfo != null) {
			isOnline = netInfo.isConnected();
		}
    	
    	return isOnline;
    }
    
    /**
     * True only when Wi-Fi info exists and reports connected; a null manager or missing info gives
     * false.
     */
    public static boolean isConnectedToWIFI(Context context) {
    	
		// Checking wifi status
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = null;
		
		if(connManager != null){
			wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		
		boolean wifiConnected = false;
		if(wifi != null){
			wifiConnected = wifi.isConnected();
		}
    	
    	return wifiConnected;
    }
    
    
    /**********************************************************************************************************
     Convenience Methods
     **********************************************************************************************************/
	
    
    public static ArrayList<HashMap<String, Object>> getWrapper(HashMap<String, Object> contents, String wrapper) {
		
		// Unchecked cast: returns null if the key is absent and throws ClassCastException if the
		// stored value is of another type.
		return (ArrayList<HashMap<String, Object>>)contents.get(wrapper);
	}
	
	/**
	 * Returns "" for a missing key or a null value, so callers never see null; a non-String value
	 * throws ClassCastException.
	 */
	public static String grabValue(HashMap<String, Object> parsedInfo, String parameter) {
		
		String test = "";
		test = (String) parsedInfo.get(parameter);
		if(test == null) test = "";
		return test;
	}
	
	/**
	 * The argument is a file path; the image is decoded and re-encoded as JPEG at quality 90. If
	 * the file can't be decoded, decodeFile returns null and compress throws NullPointerException.
	 */
	public static byte[] getLocalImage(String url){
		Bitmap b = BitmapFactory.decodeFile(url);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		return stream.toByteArray();
	}
	
	
	/**
	 * clear true shows the status bar and false hides it. The opposite flag is cleared first so
	 * only one of the pair is set at a time.
	 */
	public static void statusBar(Activity activity, boolean clear){
        if(clear){
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        } else {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
    }
	
	/**
	 * Same toggle as above, applied to a dialog's own window.
	 */
	public static void statusBar(Dialog activity, boolean clear){
        if(clear){
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        } else {
            activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
    }
	
	
	
	/**
	 * GONE removes the bar from the layout so the space it took is freed, unlike INVISIBLE.
	 */
	public static void hideTitleBar(LinearLayout title, boolean isHidden){
        if(isHidden){
            title.setVisibility(View.GONE);
        } else {
           title.setVisibility(View.VISIBLE);
        }
    }
	
	public static void stopAnalytics(Activity activity){
		// The null check comes first so an unset analytics setting does not throw.
		if((GlobalSettings.analytics != null) && GlobalSettings.analytics.equals("flurry")){
			FlurryAgent.onEndSession(activity);
		}
	}
	
	
	
	/**
	 * Accepts hex without '#', as RRGGBB or RRGGBBAA, or the word "transparent" (fully
	 * transparent, 0). Eight digits are reordered because parseColor expects alpha first:
	 * "FF000080" becomes "#80FF0000", red at alpha 0x80. A seven-character string throws at
	 * substring(6, 8).
	 */
	public static int getColorFromString(String colour){
		
		int color = Color.TRANSPARENT;
		
		if(!(colour.equals("transparent"))){
			if(colour.length() > 6) {
				color = Color.parseColor("#"+colour.substring(6, 8)+colour.substring(0,6));
			} else {
				color = Color.parseColor("#"+colour);
			}
		}
		
		
		return color;
	}
	
	/**
	 * y is one minus the weighted luminance on a 0 to 1 scale. White gives luminance 255 and y 0,
	 * so a black overlay at alpha 192 (about 75%) is returned; black gives y 1 and a white
	 * overlay. The input's alpha is ignored.
	 */
	public static int ContrastColor(int color) {
		
		int contrast = (Color.argb(192, 0, 0, 0));
		
		// Inverted luminance of the background color
	    double y = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
	    if (y < 0.5){
	    	contrast = (Color.argb(192, 0, 0, 0));
	    } else {
	    	contrast = (Color.argb(192, 255, 255, 255));
	    }
	    return contrast;
	}
	
	
	/**
	 * Halves the HSV value while keeping hue and saturation; pure red with value 1.0 becomes value
	 * 0.5, about half-intensity red. HSVToColor returns an opaque color, so any input alpha is
	 * lost.
	 */
	public static int darkerColor(int color){
	    float[] hsv = new float[3];
	    Color.colorToHSV(color, hsv);

	    hsv[2] *= 0.5f; // value component
	    color = Color.HSVToColor(hsv);
	    return color;
	}
	
	
	public static void DebugLog(String info) {
		// Uses GlobalSettings.appName as the log tag.
		Log.d(GlobalSettings.appName,info);
	}
	
	

	
	/**
	 * Every branch creates a controller, so the result is never null. "l" and "split" both give a
	 * list controller; an unknown code is stored in the "viewType" extra and the Test controller
	 * is built instead.
	 */
	public static Fragment getViewControllerOfType(String layerType, Intent myIntent) {
		
		GenericViewController viewController = null;
		
		if(layerType.equals("l")) {
			viewController = new ListViewController(myIntent);
		} else if(layerType.equals("split")) {
			viewController = new ListViewController(myIntent);
		} else if(layerType.equals("w")) {
			viewController = new WebViewController(myIntent);
		} else if(layerType.equals("fv")) {
			viewController = new FavouritesViewController(myIntent);
		} else if(layerType.equals("cs")) {
			viewController = new CodescanViewController(myIntent);
		} else if(layerType.equals("c")) {
			viewController = new CoverFlowController(myIntent);
		} else if(layerType.equals("p")) {
			viewController = new PhotoGalleryViewController(myIntent);
		} else if(layerType.equals("m")) {
			viewController = new MapViewController(myIntent);
		} else if(layerType.equals("mb")) {
			viewController = new MenuBarController(myIntent);
		} else if(layerType.equals("lr")) {
			viewController = new LayerViewController(myIntent);
		} else if(layerType.equals("wd")) {
			viewController = new WidgetViewController(myIntent);
		} else if(layerType.equals("fr")) {
			viewController = new FormViewController(myIntent);
		} else {
			// Non Supported View!
			myIntent.putExtra("viewType", layerType);
			viewController = new Test(myIntent);
		}
		
		return viewController;
		
	}
	
	/**
	 * Only "favs" and "notifs" are mapped; any other code returns null, which callers must handle.
	 */
	public static LocalContentSource getLocalCSOfType(String layerType) {
		
		LocalContentSource localCS = null;
		
		if(layerType.equals("favs")) {
			localCS = new LCSFavorites();
		} else if(layerType.equals("notifs")) {
			localCS = new LCSNotifications();
		}
		
		return localCS;
		
	}
	
	
	/**
	 * Plain latitude and longitude holder. The constructor takes boxed Doubles and unboxes them on
	 * assignment, so passing null throws NullPointerException.
	 */
	public static class Coordinates {

	    double latitude;
	    double longitude;

	    public Coordinates(Double lat, Double lng){
	        latitude = lat;
	        longitude = lng;
	    }

	    public double getLatitude(){
	        return latitude;
	    }

	    public double getLongitude(){
	        return longitude;
	    }
	}
	
	
	/****************************************************************************************
	GENERIC FONT NAMED METHOD
	 ****************************************************************************************/
	
	public static Typeface fontNamed(Activity activity, String fontname) {
		
		// Lookup order: "default" and "defaultBold" map to built-in faces; other names use a
		// cached .ttf under the app's fonts directory, downloaded first if missing; if the
		// download or load fails, a bundled asset with the same name is tried, and
		// Typeface.DEFAULT is the last fallback.
		Typeface font = null;
		
		String font_saved = "/data/data/"+activity.getPackageName()+"/fonts/"+fontname+".ttf";
		String font_url = "https://assets.example/static-content/fonts/"+fontname+".ttf";
		
		boolean ok = true;
		
		if( fontname.equals("default") ) {
			font = Typeface.DEFAULT;
		} else if( fontname.equals("defaultBold") ) {
			font = Typeface.DEFAULT_BOLD;
		} else {
			
			File f = new File(font_saved);
			
			if( !f.exists() ) {
				try {
					File fonts = new File("/data/data/"+activity.getPackageName()+"/fonts/");
					// mkdirs creates the fonts directory on first use; it has no effect when the
					// directory already exists.
					fonts.mkdirs();
					f = new File ( font_saved );		
					// get() blocks the caller until the download task finishes; any exception
					// there or while writing sends control to the catch and the asset fallback.
					byte[] font_byte = new XMLGetter().new FileGrab().execute( activity, font_url ).get();
					FileOutputStream  myOutput = new FileOutputStream(font_saved);
					myOutput.write(font_byte);
					myOutput.close();
					Runtime.getRuntime().exec("chmod 666 " + font_saved);
				} catch (Exception e) {
					DebugLog("ERROR: Could not copy the font " + fontname);
					ok = false;
				}
			}
			
			if( ok ) {
				try {
					font =  Typeface.createFromFile(font_saved);
				} catch(Exception e) {
					ok = false;
				}
			}
			
			// Reached when the download failed or the cached file could not be loaded as a
			// typeface.
			if( !ok ) {
				ok = false;
				try {
					font =  Typeface.createFromAsset(activity.getAssets(), fontname+".ttf");
					ok = true;
				} catch(Exception e) {
					
				}
				if( !ok ) {
					font = Typeface.DEFAULT;
				}
			}
		}
		return font;
	}
	
	
	/**
	 * Returns a RelativeLayout rule for addRule: "l" or an unknown code aligns left, "c" centers
	 * on both axes, and "r" aligns right.
	 */
	public static int getAlignmentList(String alignment) {
		
		int result = RelativeLayout.ALIGN_PARENT_LEFT;
		
		if( !alignment.equals("l") ) {
			if( alignment.equals("c") ) {
				result = RelativeLayout.CENTER_IN_PARENT;
			} else if( alignment.equals("r") ) {
				result = RelativeLayout.ALIGN_PARENT_RIGHT;
			}
		}
		
		return result;	
	}
	
	/**
	 * Same as getAlignmentList except that "c" centers horizontally only.
	 */
	public static int getAlignmentGrid(String alignment) {
		
		int result = RelativeLayout.ALIGN_PARENT_LEFT;
		
		if( !alignment.equals("l") ) {
			if( alignment.equals("c") ) {
				result = RelativeLayout.CENTER_HORIZONTAL;
			} else if( alignment.equals("r") ) {
				result = RelativeLayout.ALIGN_PARENT_RIGHT;
			}
		}
		
		return result;	
	}
	
	/**
	 * Unlike the two methods above, any code other than "l" or "c", unknown ones included, gives
	 * RIGHT.
	 */
	public static int getTextAlignment(String alignment) {
		
		int result = Gravity.LEFT;
		
		if(alignment.equals("l")) {
			result = Gravity.LEFT;
		} else if(alignment.equals("c")) {
			result = Gravity.CENTER_HORIZONTAL;
		} else {
			result = Gravity.RIGHT;
		}
		
		return result;
	}
	
	
	
	/******************************************************************************************
	APN METHODS HERE
	*******************************************************************************************/
	

	public static void registerAPN(Activity activity){
		
		// Kept in GlobalSettings so stopRegisterAPN can stop the same service request later. The
		// "app" extra is a broadcast PendingIntent that identifies this app to the push service,
		// and "sender" names the sending account.
		GlobalSettings.registerAPNIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		
		GlobalSettings.registerAPNIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0)); 
		GlobalSettings.registerAPNIntent.putExtra("sender", "c2dm-sender@example.com");
		activity.startService(GlobalSettings.registerAPNIntent);
	}
	
	
	public static void stopRegisterAPN(Activity activity){
		
		// Assumes registerAPN ran first; the field is nulled afterwards so a second stop has no
		// intent to reuse.
		activity.stopService(GlobalSettings.registerAPNIntent);
		GlobalSettings.registerAPNIntent = null;
	}
	
	
	public static void unregisterAPN(Activity activity){
		
		// Unregistering needs only the "app" identity extra, not the sender.
		Intent unregisterAPNIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		
		unregisterAPNIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0)); 
		activity.startService(unregisterAPNIntent);
		
	}

	
	
	/********************************************
	YOUTUBE METHODS
	********************************************/

	public static String parseYouTube(String feedLink) {
		
		String feedUrl = getYouTubeXML(feedLink);
		
		try{
			int indexLength = feedUrl.indexOf("rtsp");
			String urlPart = feedUrl.substring(indexLength, feedUrl.length());
			indexLength = urlPart.indexOf("rtsp");
			feedUrl = urlPart.substring(indexLength, urlPart.indexOf("'"));
		} catch(Exception e){
			feedUrl = null;
		}
			
		return feedUrl;
	}


	/**
	 * Reads the whole response into memory with 30-second connect and read timeouts and decodes it
	 * with the platform default charset. An exception before the buffer exists gives null; one
	 * during reading returns the bytes read so far.
	 */
	public static String getYouTubeXML(String url){
		
		ByteArrayOutputStream out = null;
		try{
			URL rss = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) rss.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			InputStream is = conn.getInputStream();
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
				// read returns -1 at end of stream; otherwise up to 1024 bytes are appended per
				// pass.
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				out.write(buffer, 0, len);
			}
		} catch(Exception e){

		}

		return out != null ? out.toString() : null;

	}
	
	
	/**
	 * Replaces the process-wide default socket factory, so it affects every HttpsURLConnection
	 * opened afterwards. Any exception leaves the previous default in place without a log.
	 */
	public static void trustSystemCerts() {
		
		try {
		    // The platform's trust managers: certificate chains are validated against its trusted CAs
		    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    // A null KeyStore makes the factory load the platform's default CA store.
		    trustManagers.init((KeyStore) null);
		    SSLContext sc = SSLContext.getInstance("TLS");
		    sc.init(null, trustManagers.getTrustManagers(), new SecureRandom());
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		}
	}
	
	
	
	/******************************************************************************************
	TIMEZONE DEFAULT METHOD
	*******************************************************************************************/
	
	
	public static int getTimezone() {
		
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// Integer division truncates toward zero, so UTC+5:30 gives 5 and UTC-3:30 gives -3.
		// getOffset includes daylight saving in force at the current moment.
		int offsetFromUtc = tz.getOffset(now.getTime()) / 3600000;
		
		return offsetFromUtc;
	}
	
	
	
	/******************************************************************************************
	GID SHARED PREFERENCES HELPER METHODS
	*******************************************************************************************/

	public static void putDataToGID(String gID, String key, String value) {
		// Each gID holds one serialized HashMap stored as a preference string. This is a
		// read-modify-write: a missing entry starts from an empty map, the key is set, and the
		// whole map is written back with a synchronous commit. An IOException silently drops the
		// write.
		try {
			HashMap<String, Object> temp = (HashMap<String, Object>) ObjectSerializer.deserialize(
					GlobalSettings.sharedPreferences.getString(gID, ObjectSerializer.serialize(new HashMap<String, Object>())));
			temp.put(key, value);
			GlobalSettings.sharedPreferences.edit().putString(gID, ObjectSerializer.serialize(temp)).commit();
		} catch (IOException e) {
	
		}	
	}
	
	
	/**
	 * An empty string is treated like a missing key; both, and any IOException, return defValue.
	 */
	public static String getDataFromGID(String gID, String key, String defValue) {
		try {
			HashMap<String, Object> dataFromGID = (HashMap<String, Object>) ObjectSerializer.deserialize(
					GlobalSettings.sharedPreferences.getString(gID, ObjectSerializer.serialize(new HashMap<String, Object>())));
			String ret = (String)dataFromGID.get(key);
			if( ret == null || ret.length() <= 0 ) {
				return defValue;
			} else {
				return ret;
			}
		} catch (IOException e) {
	
		}	
		
		return defValue;
	}
	
	
	// Loads the stored form data, replacing image placeholders with the image file's bytes
	public static HashMap<String, Object> dataForForm(Activity activity, String gID) {
		
		// Reads the same per-gID map used by putDataToGID and getDataFromGID.
		HashMap<String, Object> toSend;
		
		try {
			toSend = (HashMap<String, Object>) ObjectSerializer.deserialize(
					GlobalSettings.sharedPreferences.getString(gID, ObjectSerializer.serialize(new HashMap<String, Object>())));
			for (Map.Entry<String, Object> entry : toSend.entrySet()) {
		        // A null value in the map would throw NullPointerException here.
		        if( entry.getValue().equals("&A-IMG&") ) {
		        	
		        	byte[] buffer = new byte[1024];
		    	    // The image file is named by the entry key inside the app's files directory; a
		    	    // missing file throws FileNotFoundException, handled by the outer catch.
		    	    InputStream in = new BufferedInputStream(new FileInputStream(activity.getFilesDir()+"/"+entry.getKey()));
		    	    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    	    int n = 0;
		    	    int count = 0;
		    	    try {
		    	        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
		    	            out.write(buffer, 0, n);
		    	            count += n;
		    	        }
		    	        out.flush();
		    	    } finally {
		    	        try {
		    	            out.close();
		    	        } catch (IOException e){
		    	        	
		    	        }
		    	        try {
		    	            in.close();
		    	        } catch (IOException e){
		    	        	
		    	        }
		    	    }
		        	
		        	// Replacing the value of an existing key is not a structural change to the
		        	// HashMap, so it does not break the entrySet iteration.
		        	toSend.put(entry.getKey(), out.toByteArray());
		        }
		    }
		} catch (IOException e) {
			// Any I/O failure discards everything and returns an empty map rather than partial
			// data.
			toSend = new HashMap<String, Object>();
		}
		
		return toSend;
		
	}
	
	/******************************************************************************************
	LOCAL REMINDER METHODS
	*******************************************************************************************/

	public static void addLocalReminder(Context context, ArrayList<String> notifsMsgs,ArrayList<String> dates) {

		// The two lists are parallel: message i fires after dates[i] days. Null lists or lists of
		// different sizes schedule nothing.
		if(notifsMsgs != null && dates  != null && notifsMsgs.size() == dates.size()) {

			for (int i =0; i < notifsMsgs.size(); i++) {

				String alarm_message = notifsMsgs.get(i);
				// A non-integer day throws NumberFormatException out of the method; alarms for
				// earlier indexes stay scheduled.
				int alarm_day = Integer.parseInt(dates.get(i));

				Intent intent = new Intent(context, AlarmReceiver.class);
				intent.putExtra("alarm_message", alarm_message);

				Calendar calendar = Calendar.getInstance();
				// Adds whole days and keeps the current time of day; "3" called at 14:00 fires at
				// 14:00 three days later.
				calendar.add(Calendar.DAY_OF_YEAR, alarm_day);

				// The request code is a resource id plus the index, so a later call with the same
				// index yields a matching PendingIntent; FLAG_UPDATE_CURRENT updates its extras
				// and set replaces the earlier alarm.
				int key = R.id.localreminders + i;
				intent.putExtra("uid", ""+key);

				PendingIntent sender = PendingIntent.getBroadcast(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

				ArrayList<LocalNotification> notifs;
				try {
					// The stored list is loaded and saved on every pass; if loading fails, it
					// starts from an empty list.
					notifs = (ArrayList<LocalNotification>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_localreminders", ObjectSerializer.serialize(new ArrayList<LocalNotification>())));
				} catch (IOException e) {
					notifs = new ArrayList<LocalNotification>();
				}

				LocalNotification temp = new LocalNotification();
				temp.alertBody = alarm_message;
				temp.fireDate = calendar.getTime();
				temp.uid = ""+key;

				notifs.add(temp);

				try {
					// A failed save is ignored, and the alarm stays scheduled.
					GlobalSettings.sharedPreferences.edit().putString("appc_localreminders", ObjectSerializer.serialize(notifs)).commit();
				} catch (IOException e) {

				}


			}
		}
	}

	/**
	 * Rebuilds each stored reminder's PendingIntent with the same receiver and request code so it
	 * matches the scheduled one, then cancels it. The list is rewritten after each removal so
	 * progress is kept if a later step fails.
	 */
	public static void removeLocalReminder(Context context) {
		try {
			ArrayList<LocalNotification> elements = 
					(ArrayList<LocalNotification>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.
							getString("appc_localreminders", null));
			if (elements  != null ) {
				Iterator<LocalNotification> iterator = elements.iterator();
				while (iterator.hasNext()) {
					LocalNotification aNotif = iterator.next();
					Intent intent = new Intent(context, AlarmReceiver.class);
					intent.putExtra("alarm_message", aNotif.alertBody); 
					// uid was stored as the decimal request code in addLocalReminder, so parsing
					// it gives back the same key.
					PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);  	    	  
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);              
					am.cancel(sender);
					iterator.remove(); 
					try {
						GlobalSettings.sharedPreferences.edit()
						.putString("appc_localreminders", ObjectSerializer.serialize(elements)).commit();
					} catch (IOException e) {

					}
				}
			}
		} catch (IOException exc) {
			// A deserialization failure is logged and no alarms are cancelled.
			DebugLog("Notifications Parsed Elements Error: " + exc.getMessage());
		}
	}

}
