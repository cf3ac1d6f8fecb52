// Stand-in for the Twitter sign-in wrapper (com.twitter.android.Twitter): never reports a login.
// authorize answers with an error, there is never an access token, and posting a status fails.
package com.twitter.android;

import android.app.Activity;
import android.os.Bundle;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Twitter {

	public Twitter(String consumerKey, String consumerSecret) {
	}

	public void setAccessToken(String token, String secret) {
	}

	public boolean hasAccessToken() {
		return false;
	}

	public void setConfiguration() {
	}

	public Configuration getConfiguration() {
		return new ConfigurationBuilder().build();
	}

	public void authorize(Activity activity, TwDialogListener listener) {
		listener.onError("Twitter sign-in is not available");
	}

	public User getInfo() {
		return null;
	}

	public void updateStatus(String status) throws TwitterException {
		throw new TwitterException("Twitter is not available");
	}

	public interface TwDialogListener {
		public void onComplete(Bundle values);

		public void onError(String value);
	}
}
