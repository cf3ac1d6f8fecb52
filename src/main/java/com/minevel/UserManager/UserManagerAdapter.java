/*
 * Base for a login provider: subclasses give its texts and image and carry out login, logout and
 * share, then report through loginFinished, logoutFinished or loginFailedWithError, which keep
 * isLogged and uid in step and forward to GlobalSettings.userManager.
 */
package com.minevel.UserManager;

import com.minevel.Main.GlobalSettings;

import java.util.HashMap;

public abstract class UserManagerAdapter
{
	public boolean isLogged = false;
	protected HashMap<String, Object> userData = new HashMap<String, Object>();
	/**
	 * Starts as "0" and goes back to "0" on logout.
	 */
	String uid = "0";
	
	public abstract String descriptiveImage();
	
	public abstract String loginText();
	
	public abstract String logoutText();
	
	public abstract String shareText();
	
	public abstract String uidName();
	
	public abstract String userProfileText();
	
	public abstract void login();
	
	public abstract void logout();
	
	public abstract void share(HashMap<String, Object> shareItem);
	
	public String getUid()
	{
		return uid;
	}
	
	public void setUid(String uid)
	{
		this.uid = uid;
	}
	
	public void loginFinished()
	{
		isLogged = true;
		GlobalSettings.userManager.loginDoneWithUserData(userData);
	}
	
	public void logoutFinished()
	{
		isLogged = false;
		uid = "0";
	}
	
	public void loginFailedWithError(String error)
	{
		GlobalSettings.userManager.loginFailedWithError(error);
	}
}
