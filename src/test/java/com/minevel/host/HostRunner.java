package com.minevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host runner: starts the app as Android starts it (Main from the launcher intent) against
 * the content server stand-in that the start command runs, and prints each screen that comes up.
 * The system property host.steps gives what a user then does, separated by ';':
 * "tap:TEXT" touches the view showing TEXT, "type:TEXT" types TEXT into the field that has the
 * focus and presses the keyboard's action key, "back" presses Back.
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
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AppHost host = new AppHost();
		host.start();
		System.out.println(host.screen());
		String steps = System.getProperty("host.steps", "");
		int shown = 0;
		for (String step : steps.split(";")) {
			if (step.trim().length() == 0) continue;
			System.out.println("-> " + step.trim());
			if (step.trim().equals("back")) host.back();
			else if (step.trim().startsWith("tap:")) tap(host, step.trim().substring(4));
			else if (step.trim().startsWith("type:")) type(host, step.trim().substring(5));
			System.out.println(host.screen());
			for (; shown < host.outsideIntents.size(); shown++) {
				Intent intent = host.outsideIntents.get(shown), inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("  => to another app: " + intent.toUri(0) + (inner != null ? " with " + inner.toUri(0) : ""));
			}
		}
	}

	// waits for the screen to show the text (what the app loads may still be on its way), then touches it
	static void tap(final AppHost host, final String text) {
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return host.find(text) != null;
			}
		});
		host.tap(text);
	}

	static void type(AppHost host, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View focus = dialog != null && dialog.isShowing() ? dialog.getCurrentFocus() : host.current().getCurrentFocus();
		TextView field = (TextView) focus;
		field.setText(text);
		field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		host.settle();
	}
}
