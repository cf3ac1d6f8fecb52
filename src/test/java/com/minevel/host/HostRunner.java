package com.minevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host runner: starts the app as Android starts it (Main from the launcher intent) against
 * the content server stand-in that the start command runs, and prints each screen that comes up.
 * The system property host.steps gives what a user then does, separated by ';':
 * "tap:TEXT" touches the view showing TEXT (or the empty field with that hint) once it shows, "hold:TEXT"
 * long-presses it, "type:TEXT" types into the field last tapped, "back" presses Back,
 * "alarm" fires the next scheduled alarm, "alarm:TEXT" the one whose intent carries TEXT,
 * "link:URL" taps a link of the page, "scan:TEXT" has the camera read TEXT at the next scan,
 * "locate:LAT,LNG" gives the device's position, "register:ID" and "push:PAYLOAD" are C2DM's
 * broadcasts, "wait:MS" lets MS milliseconds pass, "enter:TEXT" types TEXT into the field that has the
 * focus and presses the keyboard's action key. host.apn=yes starts as main.xml with apn yes.
 * What the app hands to other apps (browser, dialer, mail...) is printed after the screen.
 * The device knows its position (Bansko), as a phone with location on does.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

	@Test
	public void run() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.84);
		here.setLongitude(23.48);
		// Set before the app starts, so its first lookup of the last known position finds one.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AppHost host = new AppHost();
		// the device's media player plays the media files the content server serves: half a minute each
		for (File file : new File("stubs/server/content").listFiles()) {
			// Only .mp3 and .mp4 files get a length. MediaInfo(30000, 0) means 30 000 ms long and
			// prepared without delay. The URL must match the app's byte for byte, port included.
			if (file.getName().endsWith(".mp3") || file.getName().endsWith(".mp4"))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + AppHost.PORT + "/d/" + file.getName()), new ShadowMediaPlayer.MediaInfo(30000, 0));
		}
		// a phone of the era: camera and GPS
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		// Bypasses host.start, so the activity is added to host.activities by hand. apn is set
		// after setup, so code that ran during setup saw it unset.
		if (System.getProperty("host.apn", "").equals("yes")) {
			ActivityController<Main> main = Robolectric.buildActivity(Main.class, AppHost.launcherIntent());
			host.activities.add(main.get());
			main.setup();
			GlobalSettings.apn = true;
			host.settle();
		} else host.start();
		System.out.println(host.screen());
		String steps = System.getProperty("host.steps", "");
		// Intents handed out before the first step count as already shown and are never printed.
		int shown = host.outsideIntents.size();
		// An empty property splits to [""]; blank steps are skipped.
		for (String step : steps.split(";")) {
			if (step.trim().length() == 0) continue;
			System.out.println("-> " + step.trim());
			// A step matching none of these forms does nothing but settle and print the screen.
			if (step.trim().equals("back")) host.back();
			else if (step.trim().startsWith("tap:")) host.tap(step.trim().substring(4));
			else if (step.trim().startsWith("hold:")) host.hold(host.find(step.trim().substring(5)));
			else if (step.trim().equals("alarm")) host.fireAlarm(null);
			else if (step.trim().startsWith("alarm:")) host.fireAlarm(step.trim().substring(6));
			else if (step.trim().startsWith("type:")) host.type(step.trim().substring(5));
			else if (step.trim().startsWith("scan:")) CaptureActivity.scannedText = step.trim().substring(5);
			else if (step.trim().startsWith("link:")) link(host.current().getWindow().getDecorView(), step.trim().substring(5));
			else if (step.trim().startsWith("locate:")) locate(step.trim().substring(7).split(","));
			else if (step.trim().startsWith("register:")) c2dm("REGISTRATION", "registration_id", step.trim().substring(9));
			else if (step.trim().startsWith("push:")) c2dm("RECEIVE", "payload", step.trim().substring(5));
			else if (step.trim().startsWith("wait:")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step.trim().substring(5))));
			else if (step.trim().startsWith("enter:")) enter(host, step.trim().substring(6));
			host.settle();
			System.out.println(host.screen());
			// Prints only the intents added during this step; shown carries over to the next step.
			for (; shown < host.outsideIntents.size(); shown++) {
				// EXTRA_INTENT is the wrapped target, as in a chooser intent; it is null for a
				// plain intent.
				Intent intent = host.outsideIntents.get(shown), inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("  => to another app: " + intent.toUri(0) + (inner != null ? " with " + inner.toUri(0) : ""));
			}
		}
	}

	/**
	 * Depth first, in child order. If a WebView's client returns false, the search goes on to
	 * later WebViews.
	 */
	static boolean link(View view, String url) {
		if (view instanceof WebView) return shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading((WebView) view, url);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (link(((ViewGroup) view).getChildAt(i), url)) return true;
		}
		return false;
	}

	/**
	 * Decimal degrees, "LAT,LNG" as in "41.84,23.48"; both parts are required. Unlike the fixed
	 * start position, this reaches the app's location listeners.
	 */
	static void locate(String[] latLng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(latLng[0]));
		location.setLongitude(Double.parseDouble(latLng[1]));
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	static void c2dm(String action, String extra, String value) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		// The category is the app's package name, so only this app's receivers for C2DM's action
		// take the broadcast.
		intent.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra(extra, value);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	static void enter(AppHost host, String text) {
		// The focused view must be a TextView.
		TextView field = (TextView) host.window().getCurrentFocus();
		field.setText(text);
		// Keeps only the action bits, e.g. IME_ACTION_SEARCH|IME_FLAG_NO_EXTRACT_UI (0x10000003)
		// gives 3, the search action the field was set up with.
		field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		host.settle();
	}
}
