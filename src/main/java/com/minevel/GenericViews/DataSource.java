/*
 * Fetches a resource's text for a delegate from one of four sources: the local cache, a full URL,
 * a bundled asset, or a dispatch URL. Network and asset reads run on an AsyncTask, and the outcome
 * arrives through connectionDidFinishLoading or didFailWithError, which call dataLoaded or failed
 * on the delegate. When sendLocation is set, a GPS lookup runs first and adds lat and lng to the
 * request data before processRequest runs. postBuilder turns the request data into multipart form
 * chunks, and a progress HUD is shown for the request when showHud is set.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.os.AsyncTask;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DataSourceDelegate;
import com.minevel.Utilities.HudManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Utilities.xActionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSource {

	public static class DataRequest {
		public Object delegate;
		public String resource;
		public HashMap<String, Object> data = null;
		public boolean showHud = true;
		public boolean forceRefresh = false;
		public boolean sendLocation = false;
		/**
		 * Passed to getGPS as the requested accuracy when sendLocation is true.
		 */
		public int accuracy = 2;
	}

	DataRequest currentRequest = null;
	boolean needsUnzip = false;
	boolean testMode = GlobalSettings.testMode;
	private DataSourceDelegate delegate;

	public DataSource(Object delegate, DataRequest currentRequest) {
		if (this.connectionStarted == true) {
			if (delegate instanceof xActionManager) {
				((xActionManager) delegate)
						.requestMustBeQueued(currentRequest);
			}
		} else {
			this.connectionStarted = true;

			this.currentRequest = currentRequest;
			// The delegate must implement DataSourceDelegate, or this cast throws.
			this.delegate = (DataSourceDelegate) delegate;

			UtilitiesClass.DebugLog("GlobalSettings.currentView: "
					+ GlobalSettings.currentView);
			UtilitiesClass.DebugLog("delegate: " + delegate);
			// The view used for the HUD, asset access and file reads is the global current view,
			// or the delegate when there is none; a GenericViewController is swapped for its
			// grabParent result, and the later casts expect an Activity.
			if (GlobalSettings.currentView == null) {
				this.currentView = delegate;
			} else {
				this.currentView = GlobalSettings.currentView;
			}

			if (this.currentView instanceof GenericViewController) {
				this.currentView = ((GenericViewController) this.currentView)
						.grabParent();
			}
			if (currentRequest.showHud) {
				// Any HUD already showing is hidden first, so only one is displayed.
				if (HudManager.isDisplayed())
					HudManager.hideHud();
				HudManager.showHud((Activity) this.currentView);
			}
			GetData();
		}
	}

	public DataSource() {
	}

	public void GetData() {
		// With sendLocation set, processRequest runs later from GetLocation.onPostExecute, and
		// only when the view is an Activity.
		if (this.currentRequest.sendLocation) {
			if (this.currentView instanceof Activity) {
				getLocationAsync = new GetLocation();
				getLocationAsync.execute((Activity) this.currentView);
			}
		} else {
			processRequest();
		}
	}

	public void processRequest() {
		// Reset on every call, then set for resources ending in ".gz".
		needsUnzip = false;
		if (this.currentRequest.resource.endsWith(".gz"))
			needsUnzip = true;
		// check local cache first
		String xmlData = GlobalSettings.myDbHelper
				.hasCacheFor(currentRequest.resource);

		// The cache is used only when test mode is off, no refresh is forced, there is no POST
		// data and no location is being sent; any one of these sends the request to a source
		// instead.
		if (!testMode && !currentRequest.forceRefresh
				&& this.currentRequest.data == null
				&& !this.currentRequest.sendLocation && xmlData != null) {
			UtilitiesClass.DebugLog("Cache hit, loading data locally");
			connectionDidFinishLoading(xmlData, true);
		} else if (currentRequest.resource.substring(0, 4).equals("http")) {
			// if full url is passed in, send request directly to server without
			// dispatch script
			UtilitiesClass.DebugLog(
					"Full URL request, processing from web: "
							+ currentRequest.resource);
			// When postBuilder returns null there is nothing to post, so the (view, url) form is
			// passed, which processUrl routes to FileGrab.
			ArrayList<Object> urlParameters = postBuilder(this.currentRequest);
			if (urlParameters != null)
				new processUrl().execute(currentRequest.resource, urlParameters);
			else {
				new processUrl().execute(this.currentView,
						currentRequest.resource);
				this.currentView = null;
			}
		} else if (fileExistsinAssets(this.currentRequest.resource)) {
			// load from assets
			String path = this.currentRequest.resource;
			// Assets are read through FileGrab, with the view passed as the Activity.
			UtilitiesClass.DebugLog("Loading local file from " + path);
			new processUrl().execute(this.currentView, path);
			this.currentView = null;
		} else {
			UtilitiesClass.DebugLog("Processing from web, using dispatch URL");

			// otherwise send the request to the web
			StringBuilder urlRequest = new StringBuilder();
			// For example, resource "dyn:menu.xml" becomes
			// xUrl?type=xaction&act=getfile&path=menu.xml&appid=<appId>; without test mode or the
			// "dyn:" prefix, or whenever isIML is set, the URL is dispatchUrl followed by the
			// resource.
			if ((testMode || currentRequest.resource.contains("dyn:"))
					&& !GlobalSettings.isIML) {
				urlRequest.append(GlobalSettings.xUrl
						+ "?type=xaction&act=getfile&path="
						+ currentRequest.resource.replace("dyn:", "") + "&"
						+ "appid" + "=" + GlobalSettings.appId);
			} else {
				urlRequest.append(GlobalSettings.dispatchUrl
						+ currentRequest.resource);
			}

			ArrayList<Object> urlParameters = postBuilder(this.currentRequest);

			UtilitiesClass.DebugLog("Dispatch URL: " + urlRequest.toString());

			if (urlParameters != null)
				new processUrl().execute(urlRequest.toString(), urlParameters);
			else {
				new processUrl().execute(this.currentView,
						urlRequest.toString());
				this.currentView = null;
			}
		}
	}

	public void connectionDidFinishLoading(String xmlData, boolean noUpdate) {
		UtilitiesClass.DebugLog("Finished loading, data received: " + xmlData);
		this.connectionStarted = false;

		// Only data from a source is written to the cache, and search/ and php resources are never
		// cached.
		if (!noUpdate && !currentRequest.resource.contains("search/")
				&& !currentRequest.resource.contains("php")) {
			UtilitiesClass.DebugLog("Added data to cache");
			GlobalSettings.myDbHelper.updateFromCache(currentRequest.resource,
					xmlData);
		}

		// The delegate is notified before the HUD is hidden.
		delegate.dataLoaded(xmlData);
		if (currentRequest.showHud)
			HudManager.hideHud();
	}

	public void didFailWithError() {
		this.connectionStarted = false;
		String xmlData = GlobalSettings.myDbHelper
				.hasCacheFor(currentRequest.resource);
		if (currentRequest != null && currentRequest.resource != null
				&& xmlData != null) {
			UtilitiesClass.DebugLog("Connection error. Loading from cache.");
			// A cached copy stands in for the failed load, and failed is called only when no copy
			// exists.
			delegate.dataLoaded(xmlData);
		}
		UtilitiesClass.DebugLog("Connection error.");
		if (xmlData == null)
			this.delegate.failed();
		if (this.currentRequest.showHud)
			HudManager.hideHud();
		currentRequest = null;
	}

	/**
	 * Builds a multipart form body as a list of byte chunks. It opens with a boundary line, and
	 * each field is followed by its own boundary line. String values become plain fields and
	 * byte[] values become "<key>.jpg" file parts; any other value type is skipped. The method
	 * adds appId, udata, testmode, ver, udid, timestamp, timezone and platform into
	 * currentRequest.data itself, and it returns null on any exception or when there is nothing to
	 * send.
	 */
	public static ArrayList<Object> postBuilder(DataRequest currentRequest) {
		ArrayList<Object> urlParameters = new ArrayList<Object>();
		if (currentRequest.data != null || GlobalSettings.sendPostWithRequests) {
			try {
				urlParameters.add(("--" + GlobalSettings.boundary + "\r\n")
						.getBytes("UTF-8"));

				if (currentRequest.data == null)
					currentRequest.data = new HashMap<String, Object>();
				currentRequest.data.put("appId", GlobalSettings.appId);

				if (GlobalSettings.userManager != null
						&& GlobalSettings.userManager.userData != null) {
					JSONObject udata;
					try {
						udata = new JSONObject();
						for (Map.Entry<String, Object> b : GlobalSettings.userManager.userData
								.entrySet()) {
							udata.put(b.getKey(), b.getValue());
						}
						currentRequest.data.put("udata", udata.toString());
					} catch (JSONException e) {
					}

				}

				if (GlobalSettings.testMode) {
					currentRequest.data.put("testmode", "1");
				}

				currentRequest.data.put("ver", GlobalSettings.appVersion);
				currentRequest.data.put("udid", GlobalSettings.audid);
				currentRequest.data.put("timestamp",
						System.currentTimeMillis() / 1000 + "");
				currentRequest.data.put("timezone", getTimezone());
				// Platform is "3" on phones and "4" on tablets.
				currentRequest.data.put("platform",
						!GlobalSettings.deviceIsTablet ? "3" : "4");

				Iterator<String> iterator = currentRequest.data.keySet()
						.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();

					if (currentRequest.data.get(key) instanceof String) {
						String value = (String) currentRequest.data.get(key);
						urlParameters.add(("Content-Disposition: form-data; name=\""
								+ key + "\"\r\n\r\n").getBytes("UTF-8"));
						urlParameters.add(value.getBytes("UTF-8"));
						urlParameters.add(("\r\n--" + GlobalSettings.boundary + "\r\n")
								.getBytes("UTF-8"));
						UtilitiesClass.DebugLog("Appended POST data: key = "
								+ key + " |  value = " + value);
					} else if (currentRequest.data.get(key) instanceof byte[]) {
						try {

							urlParameters
									.add(("Content-Disposition: form-data; name=\""
											+ key + "\"; filename=\"" + key + ".jpg\"\r\n")
											.getBytes("UTF-8"));
							urlParameters
									.add("Content-Transfer-Encoding: image/jpg\r\n\r\n"
											.getBytes("UTF-8")); // mark
																	// end of
																	// headers

							// add raw data
							urlParameters.add((byte[]) currentRequest.data
									.get(key));

							// mark end of this part
							urlParameters.add(("\r\n--" + GlobalSettings.boundary + "\r\n").getBytes("UTF-8"));

							UtilitiesClass
									.DebugLog("Appended POST image of size "
											+ ((byte[]) currentRequest.data
													.get(key)).length);
						} catch (Exception e) {
							UtilitiesClass.DebugLog("Error: " + e.toString());
							urlParameters = null;
							break;
						}
					}
				}
			} catch (Exception e) {
				urlParameters = null;
				UtilitiesClass.DebugLog("Error: " + e.toString());
			}

		}

		// The list stays empty only when there is no data and sendPostWithRequests is off, and
		// callers read null as "no POST".
		if (urlParameters != null && urlParameters.size() == 0)
			urlParameters = null;

		return urlParameters;

	}

	public static String getTimezone() {
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();
		// Integer division gives whole hours and truncates toward zero: +5:30 gives "+5", -3:30
		// gives "-3", and UTC gives "0".
		int offsetFromUTC = tz.getOffset(now.getTime()) / (1000 * 60 * 60);
		if (offsetFromUTC > 0)
			return new String("+" + offsetFromUTC);
		else
			return new String(offsetFromUTC + "");
	}

	Object currentView;

	boolean connectionStarted = false;
	GetLocation getLocationAsync = null;
	UtilitiesClass.Coordinates foundLocation = null;

	/**
	 * getGPS runs in the background; onPostExecute runs on the UI thread, adds lat and lng as
	 * strings, and resumes processRequest, which now skips the cache.
	 */
	private class GetLocation extends
			AsyncTask<Activity, Void, UtilitiesClass.Coordinates> {

		@Override
		protected UtilitiesClass.Coordinates doInBackground(Activity... context) {
			UtilitiesClass utils = new UtilitiesClass();
			return utils.getGPS(context[0], currentRequest.accuracy);
		}

		@Override
		protected void onPostExecute(UtilitiesClass.Coordinates result) {
			foundLocation = result;
			if (currentRequest.data == null) currentRequest.data = new HashMap<String, Object>();
			currentRequest.data.put("lat", "" + foundLocation.getLatitude());
			currentRequest.data.put("lng", "" + foundLocation.getLongitude());
			UtilitiesClass.DebugLog("Location found: " + result.getLatitude() + " "
					+ result.getLongitude());
			processRequest();
		}
	}

	/**
	 * The argument shape decides the call: (String, ArrayList) posts the chunks, and (Activity,
	 * String) calls FileGrab. A null result falls back to getFromCache before didFailWithError is
	 * reached.
	 */
	private class processUrl extends AsyncTask<Object, Void, byte[]> {

		XMLGetter xmlGetter = new XMLGetter();

		@Override
		protected byte[] doInBackground(Object... urlData) {
			if (urlData[0] instanceof String
					&& urlData[1] instanceof ArrayList<?>)
				return xmlGetter.excutePost((String) urlData[0],
						(ArrayList<Object>) urlData[1]);
			else if (urlData[0] instanceof Activity
					&& urlData[1] instanceof String)
				return xmlGetter.FileGrab((Activity) urlData[0],
						(String) urlData[1]);
			else
				return null;
		}

		@Override
		protected void onPostExecute(byte[] data) {
			// The getter is released after each run, so one instance serves one execution.
			xmlGetter.cleanup();
			xmlGetter = null;
			if (data != null) {
				// The bytes are decoded with the platform's default charset.
				connectionDidFinishLoading(new String(data), false);

			} else {
				if (currentRequest != null && currentRequest.resource != null) {
					String xmlData = GlobalSettings.myDbHelper
							.getFromCache(currentRequest.resource);
					if (xmlData != null) {
						connectionDidFinishLoading(xmlData, true);
						return;
					}
				}
				didFailWithError();

			}
		}

	}

	/**
	 * Checks that the asset exists by opening and closing it, with any IOException meaning it is
	 * absent; currentView must be an Activity.
	 */
	public boolean fileExistsinAssets(String resource) {
		try {
			InputStream is = ((Activity) this.currentView).getAssets().open(
					resource);
			is.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
