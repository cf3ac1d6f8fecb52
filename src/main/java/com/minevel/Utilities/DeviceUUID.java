/*
 * Gives a device identifier that stays the same across calls: the first call stores ANDROID_ID in
 * private prefs, or a random 64-bit value in hex when ANDROID_ID is missing, the known shared
 * value or shorter than 15 characters, and later calls return the stored value.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.security.SecureRandom;

public class DeviceUUID {

	private static final String PREF_KEY = "openudid";
	// ANDROID_ID that many devices of one maker share
	private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

	public static String generateOpenUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if (udid == null) {
			udid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			if (udid == null || udid.equals(BUGGY_ANDROID_ID) || udid.length() < 15) {
				udid = Long.toHexString(new SecureRandom().nextLong());
			}
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		return udid;
	}
}
