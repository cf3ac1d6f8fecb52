// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook): a sign-in service that
// never reports a login. authorize answers with an error, no session is ever valid and every Graph
// request fails with an IOException.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
	}

	public void setAccessExpiresIn(String expiresIn) {
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available", -1, null));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		return "true";
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		throw new IOException("Facebook is not available");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws FileNotFoundException, MalformedURLException, IOException {
		throw new IOException("Facebook is not available");
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
