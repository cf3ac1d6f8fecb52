// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): every call does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void setLogEvents(boolean logEvents) {
	}

	public static void setAge(int age) {
	}

	public static void setGender(byte gender) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId) {
	}
}
