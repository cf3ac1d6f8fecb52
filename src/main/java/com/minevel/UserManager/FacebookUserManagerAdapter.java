/*
 * Connects the app's user manager to Facebook through the Facebook Android client held in
 * GlobalSettings.userManager. login authorizes with publish and email permissions and stores the
 * returned token and expiry in shared preferences. getUserData then fetches the profile off the UI
 * thread, fills userData and calls loginFinished. share builds a Bundle of post fields and passes
 * it, with the image and item id, to shareTask, which posts to Facebook, sends a shareditem
 * xAction and shows a toast. logout ends the session, clears the stored token keys and calls
 * logoutFinished.
 */
package com.minevel.UserManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserManagerAdapter extends UserManagerAdapter
{	
	@Override
	public String descriptiveImage()
	{
		return "facebook.png";
	}
	
	@Override
	public String loginText()
	{
		return "Login with Facebook";
	}
	
	@Override
	public String logoutText()
	{
		return "Logout of Facebook";
	}
	
	/**
	 * UserManager matches this value against a share item's provider entry to pick this adapter.
	 */
	@Override
	public String shareText()
	{
		return "Facebook";
	}
	
	/**
	 * UserManager uses this key both to match an action's loginProvider and to store this
	 * adapter's uid in userData.
	 */
	@Override
	public String uidName()
	{
		return "fid";
	}
	
	@Override
	public String userProfileText()
	{
		return "User Facebook profile";
	}
	
	@Override
	public void login()
	{
		// When the session is already valid, authorization is skipped and completion is reported
		// straight away.
		if (!GlobalSettings.userManager.facebook.isSessionValid())
		{
			FragmentActivity a;
			// The tab bar activity is preferred when it exists; otherwise the dialog is hosted by
			// the activity of the current view, which must be a GenericViewController.
			if (GlobalSettings.tabBarView != null)
				a = GlobalSettings.tabBarView;
			else
				a = ((GenericViewController)GlobalSettings.currentView).getActivity();
				
			// The request code appends the digit 1 to appId's decimal text and parses the result,
			// so an appId of 42 gives 421.
			GlobalSettings.userManager.facebook.authorize(a, 
														  new String[] {
																		"publish_stream", 
																		"publish_checkins", 
																		"photo_upload",
																		"email"
																		}, 
																		Integer.parseInt(String.valueOf(GlobalSettings.appId) + 1),
																		new Facebook.DialogListener() 
																		{
																			public void onComplete(Bundle values)
																			{  
																				// Token and expiry are saved as strings under the
																				// same keys that logout clears, and each edit is
																				// committed separately.
																				GlobalSettings.sharedPreferences.edit().putString("FBAccessTokenKey", values.getString(Facebook.TOKEN)).commit();
																				GlobalSettings.sharedPreferences.edit().putString("FBExpirationDateKey", values.getString(Facebook.EXPIRES)).commit();
																				// The profile fetch runs as an AsyncTask because the
																				// request blocks on the network, and that task
																				// finishes the login.
																				new getUserData().execute();
																			}
																			  
																			// Errors and cancellation are only logged; these
																			// callbacks call neither loginFinished nor
																			// loginFailedWithError.
																			public void onFacebookError(FacebookError e)
																			{  
																				UtilitiesClass.DebugLog("FACEBOOK ERROR: FB ERROR. MSG: " + e.getMessage() + ", CAUSE: " + e.getCause());
																			}
																			  
																			public void onError(DialogError e)
																			{
																				UtilitiesClass.DebugLog("ERROR: AUTH ERROR. MSG: " + e.getMessage() + ", CAUSE: " + e.getCause());
																			}
																			  
																			public void onCancel()
																			{
																				UtilitiesClass.DebugLog("CANCELLED: AUTH CANCELLED");
																			}
																		});

		}
		else
			loginFinished();
	}
	
	
	@Override
	public void share(HashMap<String, Object> shareItem)
	{
		Bundle parameters = new Bundle();
		// The app's Facebook id is read from shareParams under fid and must be present, because
		// toString is called on it.
		parameters.putString("api_key", GlobalSettings.shareParams.get("fid").toString());
		
		// Title and text are HTML-escaped. Without a title, the raw url becomes the post name, so
		// a share item needs at least a title or a url.
		if (shareItem.get("title") != null)
			parameters.putString("name", TextUtils.htmlEncode(shareItem.get("title").toString()));
		else
			parameters.putString("name", shareItem.get("url").toString());
		
		if (shareItem.get("text") != null)
			parameters.putString("description", TextUtils.htmlEncode(shareItem.get("text").toString()));
		else
			parameters.putString("description", "");
		
		if (shareItem.get("url") != null)
			parameters.putString("link", shareItem.get("url").toString());

		// If building the JSON fails, the post is sent without the actions entry.
		try
		{
			JSONObject actions = new JSONObject();
			actions.put("name", "Get " + GlobalSettings.appName);
			actions.put("link", GlobalSettings.appUrl.startsWith("http://") ? GlobalSettings.appUrl : "http://" + GlobalSettings.appUrl);
			parameters.putString("actions", actions.toString());
		}
		catch (JSONException e) {}
		
		// shareTask reads its arguments by position: image name or URL, then the parameter Bundle,
		// then the item id.
		new shareTask().execute(shareItem.get("itemimage"), parameters, shareItem.get("itemid"));
	}
	
	@Override
	public void logout()
	{
		// Logout errors are only printed; the stored keys are still cleared and logoutFinished is
		// still called.
		Activity a = ((GenericViewController)GlobalSettings.currentView).getActivity();
		
		try
		{
			GlobalSettings.userManager.facebook.logout(a);
		} 
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{		
			e.printStackTrace();
		}
		
		GlobalSettings.sharedPreferences.edit().putString("FBAccessTokenKey", null).commit();
		GlobalSettings.sharedPreferences.edit().putString("FBExpirationDateKey", null).commit();
		logoutFinished();
	}
	
	private class shareTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			try
			{
				if (params[0] != null)
				{
					// Local image names are loaded and uploaded as a photo; remote URLs are attached to a feed post
					if (!((String)params[0]).startsWith("http://") && !((String)params[0]).startsWith("https://"))
					{
						try
						{
							ImageUtilities imgUtils = new ImageUtilities();
							
							// this task holds the serial executor: the image task runs beside it, where it can
							ImageUtilities.imageNamed imageTask = imgUtils.new imageNamed();
							// The image is loaded by name through the parent activity. The call
							// blocks this background thread on the image task and on the value its
							// result holds, and the converted bytes go into the Bundle as source.
							Object[] imageParams = {((GenericViewController)GlobalSettings.currentView).parentActivity, (String)params[0]};
							((Bundle)params[1]).putByteArray("source", ImageUtilities.convertBitmaptoBlob((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageParams) : imageTask.execute(imageParams))
											.get().get()));
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						catch (ExecutionException e1)
						{
							e1.printStackTrace();
						}
						
						// The photo request is sent even when loading the image threw, in which
						// case the Bundle carries no source.
						GlobalSettings.userManager.facebook.request("me/photos", (Bundle)params[1], "POST");
					}
					else
					{
						((Bundle)params[1]).putString("picture", (String)params[0]);
						// A remote image is passed as the picture field of a feed post, next to
						// the link and text set in share.
						GlobalSettings.userManager.facebook.request("me/feed", (Bundle)params[1], "POST");
					}
				}
				else
				{
					// With no image, the parameters alone make a plain feed post.
					GlobalSettings.userManager.facebook.request("me/feed", (Bundle)params[1], "POST");
				}
				
				UtilitiesClass.DebugLog(params[1].toString());
				
				// The shareditem xAction with the item id is posted only after the request
				// returned without an exception.
				HashMap<String, Object> xAction = new HashMap<String, Object>();
				xAction.put("act", "shareditem");
				xAction.put("itemId", params[2]);
				GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
				
				((GenericViewController)GlobalSettings.currentView).getActivity().runOnUiThread(new Runnable()
				{
					public void run() 
				    {
						// The toast goes through runOnUiThread because doInBackground runs off the
						// main thread.
						Toast.makeText(((GenericViewController)GlobalSettings.currentView).getActivity(), "Shared on Facebook", Toast.LENGTH_SHORT).show();
					}
				});
			}
			catch (FileNotFoundException e)
			{
				// Request failures are only logged; no xAction or toast follows.
				UtilitiesClass.DebugLog("FB FNFEX: " + e.getMessage());
			}
			catch (MalformedURLException e)
			{
				UtilitiesClass.DebugLog("FB MALFORMED URL: " + e.getMessage());
			} 
			catch (IOException e)
			{
				UtilitiesClass.DebugLog("FB IOEX: " + e.getMessage());
			}
			
			return null;
		}
	}
	
	/**
	 * Fetches the me object and copies only non-empty fields into userData. optString gives an
	 * empty string for a missing key, so absent fields are skipped instead of throwing.
	 */
	public class getUserData extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				JSONObject temp = new JSONObject(GlobalSettings.userManager.facebook.request("me"));
				UtilitiesClass.DebugLog("Data received from Facebook: " + temp.toString());
				
				if (!temp.optString("email").equals(""))
					userData.put("e", temp.getString("email"));
 
				if (!temp.optString("link").equals(""))
					userData.put("furl", temp.getString("link"));
				
				if (!temp.optString("id").equals(""))
				{
					// The id supplies both the large picture URL and the uid that UserManager
					// later stores under fid.
					userData.put("pic", "http://graph.facebook.com/" + temp.getString("id") + "/picture?type=large");
					setUid(temp.getString("id"));
				}
				
				// The name is set only when both the first and the last name are present.
				if (!temp.optString("first_name").equals("") && !temp.optString("last_name").equals(""))
					userData.put("name", temp.getString("first_name") + " " + temp.getString("last_name"));
				
				if (!temp.optString("gender").equals(""))
					userData.put("gender", temp.getString("gender"));
	
				// loginFinished is called here from the background thread.
				loginFinished();
			}
			catch (MalformedURLException e)
			{
				// A malformed URL reports failure directly on this thread, while JSON and I/O
				// errors are posted to the UI thread before loginFailedWithError runs.
				loginFailedWithError(e.getMessage());
			}
			catch (final JSONException | IOException e)
			{
				((GenericViewController)GlobalSettings.currentView).getActivity().runOnUiThread(new Runnable()
				{
					public void run() 
				    {
						loginFailedWithError(e.getMessage());
					}
				});
			}
			
			return null;
		}
	}
}
