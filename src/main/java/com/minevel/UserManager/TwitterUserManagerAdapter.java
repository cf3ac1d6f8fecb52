/*
 * Connects the user manager to Twitter through the Twitter client in GlobalSettings.userManager,
 * using twitter4j for user info and image upload. login authorizes when no access token is held
 * and saves the token and secret in shared preferences. getUserData then reads the profile and
 * calls loginFinished. share chooses the post text and hands it to shareTask with the link, image
 * and item id. shareTask appends link and image data, trims to 140 characters, updates the status
 * and posts a shareditem xAction. logout clears both the stored and the in-memory tokens.
 */
package com.minevel.UserManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.twitter.android.Twitter;

import java.io.IOException;
import java.util.HashMap;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterUserManagerAdapter extends UserManagerAdapter
{	
	@Override
	public String descriptiveImage()
	{
		return "twitter.png";
	}
	
	@Override
	public String loginText()
	{
		return "Login with Twitter";
	}
	
	@Override
	public String logoutText()
	{
		return "Logout of Twitter";
	}
	
	@Override
	public String shareText()
	{
		return "Twitter";
	}
	
	@Override
	public String uidName()
	{
		return "tid";
	}
	
	@Override
	public String userProfileText()
	{
		return "User Twitter profile";
	}
	
	@Override
	public void login()
	{
		// When a token is already held, login completes immediately without a dialog.
		if (!(GlobalSettings.userManager.twitter.hasAccessToken()))
		{
			Activity a = ((GenericViewController)GlobalSettings.currentView).getActivity();

			GlobalSettings.userManager.twitter.authorize(a, new Twitter.TwDialogListener()
			{
				public void onComplete(Bundle values)
				{
					GlobalSettings.sharedPreferences.edit().putString("TWAccessTokenKey", values.getString("access_token")).commit();
					GlobalSettings.sharedPreferences.edit().putString("TWSecretTokenKey", values.getString("secret_token")).commit();
					// getUserData runs synchronously inside the authorization callback.
					getUserData();
				}
				
				// Auth errors are only logged; the manager is not told that the login failed.
				public void onError(String value)
				{
					UtilitiesClass.DebugLog("ERROR: AUTH ERROR. MSG: " + value);
				}
			});
		}
		else
			loginFinished();
	}
	
	public void getUserData()
	{
		// A null user still completes the login, but then no uid or profile fields are set.
		User user = GlobalSettings.userManager.twitter.getInfo();
		
		if (user != null)
		{
			userData.put("name", user.getName());
			userData.put("pic", user.getProfileImageURL());
			// turl is built from the screen name, while the numeric id becomes the uid stored
			// under tid.
			userData.put("turl", "http://twitter.com/" + user.getScreenName());
			setUid(String.valueOf(user.getId()));
		}
	
		loginFinished();
	}
	
	@Override
	public void share(HashMap<String, Object> shareItem)
	{
		// A non-empty title is HTML-escaped and used; otherwise the text is used unescaped, so the
		// item must have a title or a text.
		String post = (shareItem.get("title") != null && !shareItem.get("title").toString().equals("")) ? TextUtils.htmlEncode(shareItem.get("title").toString()) : shareItem.get("text").toString();
		
		// shareTask reads these by position: post, url, image, item id.
		new shareTask().execute(post, shareItem.get("url"), shareItem.get("itemimage"), shareItem.get("itemid"));
	}
	
	@Override
	public void logout()
	{
		GlobalSettings.sharedPreferences.edit().putString("TWAccessTokenKey", null).commit();
		GlobalSettings.sharedPreferences.edit().putString("TWSecretTokenKey", null).commit();
		GlobalSettings.userManager.twitter.setAccessToken(null, null);
		logoutFinished();
	}
	
	private class shareTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			try
			{
				String twitterPost = (String)params[0];
				
				String toAdd = "";
				
				// Each extra piece is appended after a space; the link contributes whatever
				// XMLGetter's GetData returns for that URL.
				if ((String)params[1] != null)
					toAdd += " " + new XMLGetter().GetData((String)params[1]);
				
				if ((String)params[2] != null)
				{
					// Local asset images are uploaded first; remote image URLs are fetched like the link
					if (!((String)params[2]).startsWith("http://") && !((String)params[2]).startsWith("https://"))
					{
						// A local image is read from the parent activity's assets and uploaded
						// through the IMG_LY provider, and the value returned by upload is
						// appended. If the upload fails, it is logged and the post goes out
						// without it.
						ImageUpload provider = new ImageUploadFactory(GlobalSettings.userManager.twitter.getConfiguration()).getInstance(MediaProvider.IMG_LY);
						
						try
						{
							toAdd += " " + provider.upload((String)params[2], ((GenericViewController)GlobalSettings.currentView).parentActivity
									.getAssets().open((String)params[2]));
						}
						catch (TwitterException e)
						{
							UtilitiesClass.DebugLog("TwitterImgShare EX: " + e.toString());
						}
						catch (IOException e)
						{
							UtilitiesClass.DebugLog("TwitterImgShare IOException EX: " + e.toString());
						}
					}
					else
						toAdd += " " + new XMLGetter().GetData((String)params[2]);
				}
				
				// Only the post text is cut, so that post plus appended parts fit in 140
				// characters. For example, a 130-character post with 25 appended characters is cut
				// to 115, giving exactly 140.
				if (twitterPost.length() + toAdd.length() > 140)
					twitterPost = twitterPost.substring(0, 140 - toAdd.length());
					
				twitterPost += toAdd;

				GlobalSettings.userManager.twitter.updateStatus(twitterPost);
				
				HashMap<String, Object> xAction = new HashMap<String, Object>();
				xAction.put("act", "shareditem");
				xAction.put("itemId", params[3]);
				GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
				
				((GenericViewController)GlobalSettings.currentView).getActivity().runOnUiThread(new Runnable()
				{
					public void run() 
				    {
						Toast.makeText(((GenericViewController)GlobalSettings.currentView).getActivity(), "Shared on Twitter", Toast.LENGTH_SHORT).show();
					}
				});
			}
			catch (Exception e)
			{
				// Any failure, including a failed status update, is only logged; no xAction or
				// toast follows.
				UtilitiesClass.DebugLog("TW EX: " + e.getMessage());
			}
			
			return null;
		}	
	}
}
