package com.minevel.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host runner: starts the app as Android starts it (Main from the launcher intent) against
 * the content server stand-in that the start command runs, and prints each screen that comes up.
 * The system property host.steps gives what a user then does, separated by ';':
 * "tap:TEXT" touches the view showing TEXT (or the empty field with that hint), "hold:TEXT"
 * long-presses it, "type:TEXT" types into the field last tapped, "back" presses Back,
 * "alarm" fires the next scheduled alarm, "alarm:TEXT" the one whose intent carries TEXT.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

	@Test
	public void run() {
		AppHost host = new AppHost();
		host.start();
		System.out.println(host.screen());
		String steps = System.getProperty("host.steps", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() == 0) continue;
			System.out.println("-> " + step.trim());
			if (step.trim().equals("back")) host.back();
			else if (step.trim().startsWith("tap:")) host.tap(step.trim().substring(4));
			else if (step.trim().startsWith("hold:")) host.hold(host.find(step.trim().substring(5)));
			else if (step.trim().equals("alarm")) host.fireAlarm(null);
			else if (step.trim().startsWith("alarm:")) host.fireAlarm(step.trim().substring(6));
			else if (step.trim().startsWith("type:")) host.type(step.trim().substring(5));
			System.out.println(host.screen());
		}
	}
}
