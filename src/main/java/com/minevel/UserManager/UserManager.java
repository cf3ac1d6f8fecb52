/*
 * Coordinates login and sharing across the registered provider adapters and keeps the merged user
 * profile. When a request needs a login, it is stored as a pending action or share with a flag,
 * and the matching adapter's login or a SocialLoginDialog is started. loginDoneWithUserData later
 * merges the profile, persists it under lastUserData, posts a userlogged xAction and runs whatever
 * was pending. The adapters reach the public Facebook and Twitter clients through
 * GlobalSettings.userManager.
 */
package com.minevel.UserManager;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;
import com.facebook.android.Facebook;
import com.twitter.android.Twitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class UserManager
{
	public Facebook facebook;
	public Twitter twitter;
	
	/**
	 * Filled by registerUserAdapter in registration order, and that order decides which logged-in
	 * adapter handles a share with no provider.
	 */
	public ArrayList<UserManagerAdapter> adapters;
	Object delegate;
	boolean actionStarted;
	String dataR;
	ArrayList<xActionRequest> pendingRequests;
	
	/**
	 * Persisted as a serialized string under lastUserData in shared preferences; it holds an
	 * unlogged marker until a login has been saved.
	 */
	public HashMap<String, Object> userData;
	
	public UserManager()
	{
		adapters = new ArrayList<UserManagerAdapter>();
		actionRequested = false;
		shareRequested = false;
		
		try
		{
			// The last saved profile is restored on construction; a read error is only printed.
			if (GlobalSettings.sharedPreferences.getString("lastUserData", null) != null)
				userData = (HashMap<String, Object>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("lastUserData", null));
			else
			{
				userData = new HashMap<String, Object>();
				userData.put("unlogged", "yes");
			}
			
			UtilitiesClass.DebugLog("Init with user data: " + userData.entrySet());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		requestedAction = null;
	}
	
	/**
	 * Set while an action waits for a login; loginDoneWithUserData runs requestedAction when it
	 * sees this flag.
	 */
	boolean actionRequested;
	ActionManager.Action requestedAction;
	
	/**
	 * Runs the action at once when its provider, or any adapter if it names none, is logged in;
	 * otherwise it stores the action and starts a login. A null action only shows the login
	 * dialog, which is how login works.
	 */
	public void loginAndExecuteAction(ActionManager.Action action)
	{
		if (action != null)
		{
			if (action.loginProvider != null)
			{
				for (UserManagerAdapter adp : adapters)
				{
					// Providers are matched by uidName, so loginProvider must be fid or tid to
					// reach one of the two adapters; when nothing matches, nothing happens.
					if (action.loginProvider.equals(adp.uidName()))
					{
						// An empty action string never starts a login or an action.
						if (adp.isLogged && action.action.length() > 0)
							new ActionManager().performAction(action);
						else
						{
							if (action.action.length() > 0)
							{
								actionRequested = true;

								if (requestedAction != null)
									requestedAction = null;
								
								requestedAction = action;
								adp.login();
							}
						}
						
						break;
					}
				}
			}
			else
			{
				if (this.isLogged() && action.action.length() > 0)
					new ActionManager().performAction(action);
				else
				{
					if (action.action.length() > 0)
					{
						actionRequested = true;
						
						if (requestedAction != null)
							requestedAction = null;
						
						requestedAction = action;
						SocialLoginDialog soc = new SocialLoginDialog(((GenericViewController)GlobalSettings.currentView).getActivity());
						soc.show();
					}
				}
			}
		}
		else
			new SocialLoginDialog(((GenericViewController)GlobalSettings.currentView).getActivity()).show();
	}
	
	/**
	 * Uses the same pending scheme as actions, but for a share item.
	 */
	boolean shareRequested;
	HashMap<String, Object> requestedShare;
	
	public void loginAndExecuteShare(HashMap<String, Object> shareItem)
	{
		String type = (String) shareItem.get("provider");
		
		if (type != null)
		{
			for (UserManagerAdapter adp : adapters)
			{
				// Shares match on shareText, not on uidName, so provider must be Facebook or
				// Twitter; an empty item map is ignored.
				if (adp.shareText().equals(type))
				{
					if (adp.isLogged && shareItem.size() > 0)
						adp.share(shareItem);
					else
					{
						if (shareItem.size() > 0)
						{
							shareRequested = true;
							
							if (requestedShare != null)
								requestedShare = null;
							
							requestedShare = shareItem;
							adp.login();
						}
					}
					
					break;
				}
			}
		}
		else
		{
			if (this.isLogged() && shareItem.size() > 0)
			{
				for (UserManagerAdapter adp : adapters)
				{
					// With no provider, the first logged-in adapter in registration order does the
					// share.
					if (adp.isLogged)
					{
						adp.share(shareItem);
						break;
					}
				}	
			}
			else
			{
				if (shareItem.size() > 0)
				{
					shareRequested = true;
					
					if (requestedShare != null)
						requestedShare = null;
					
					requestedShare = shareItem;
					SocialLoginDialog soc = new SocialLoginDialog(((GenericViewController)GlobalSettings.currentView).getActivity());
					soc.show();
				}
			}
		}
	}
	
	public void login()
	{
		loginAndExecuteAction(null);
	}
	
	public void logout()
	{
		for (UserManagerAdapter adp : adapters)
		{
			if (adp.isLogged)
				adp.logout();
		}
	}
	
	public void registerUserAdapter(String uadapter)
	{
		UserManagerAdapter adp = null;
		
		// Only these two names create an adapter.
		if (uadapter.equals("FacebookUserManagerAdapter"))
			adp = new FacebookUserManagerAdapter();
		
		else if (uadapter.equals("TwitterUserManagerAdapter"))
			adp = new TwitterUserManagerAdapter();
		
		adapters.add(adp);
	}
	
	public void loginDoneWithUserData(HashMap<String, Object> uData)
	{
		// Incoming values overwrite existing keys, and each adapter whose uid is not 0 adds that
		// uid under its uidName.
		for (String newKey : uData.keySet())
			userData.put(newKey, uData.get(newKey));
		
		for (UserManagerAdapter adp : adapters)
		{
			if (!adp.getUid().equals("0"))
				userData.put(adp.uidName(), adp.getUid());
		}
		
		UtilitiesClass.DebugLog("Login done, saving user data: " + userData.toString());
		
		try
		{
			// Serialization errors are swallowed, and the in-memory profile stays updated either
			// way.
			GlobalSettings.sharedPreferences.edit().putString("lastUserData", ObjectSerializer.serialize(userData)).commit();
		}
		catch (IOException e) {}
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "userlogged");
		GlobalSettings.xActionManager.postXActionWithData(data, GlobalSettings.currentView, false);
		
		// The pending action runs before the pending share. Both flags are cleared afterwards, but
		// requestedAction and requestedShare keep their last values.
		if (actionRequested)
			new ActionManager().performAction(requestedAction);
		
		if (shareRequested)
		{
			String shareText = (String) requestedShare.get("provider");
			
			for (UserManagerAdapter adp : adapters)
			{
				// without a provider, the share goes through the one the user logged in with
				if (shareText == null ? adp.isLogged : adp.shareText().equals(shareText))
				{
					adp.share(requestedShare);
					break;
				}
			}
		}
		
		shareRequested = false;
		actionRequested = false;
	}
	
	public void loginFailedWithError(String error)
	{
		// Only the action flag is cleared, so a pending share stays flagged and runs on a later
		// successful login.
		actionRequested = false;
		
		// The dialog is built on the current view's activity, so this has to run on the UI thread.
		AlertDialog alertDialog = new AlertDialog.Builder(((GenericViewController)GlobalSettings.currentView).getActivity()).create();
		alertDialog.setMessage("Login failed");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			} 
		});
		
		alertDialog.show();
	}
	
	/**
	 * Each change is written through to lastUserData at once.
	 */
	public void setUserInfo(String info, String key)
	{
		userData.put(key, info);

		try
		{
			GlobalSettings.sharedPreferences.edit().putString("lastUserData", ObjectSerializer.serialize(userData)).commit();
		}
		catch (IOException e) {}

		UtilitiesClass.DebugLog("Set user data: " + info + " for key " + key);
	}
	
	public String getUserInfo(String key)
	{
		// Returns null for a key that is absent.
		return (String) userData.get(key);
	}
	
	/**
	 * True when any registered adapter reports isLogged.
	 */
	public boolean isLogged()
	{
		boolean logged = false;
		
		for (UserManagerAdapter adp : adapters)
		{
			if (adp.isLogged)
			{
				logged = true;
				break;
			}
		}
		
		return logged;
	}
	
	public class xActionRequest
	{
		HashMap<String, Object> data;
		boolean showHud, async;
		Object del;
	}
}
