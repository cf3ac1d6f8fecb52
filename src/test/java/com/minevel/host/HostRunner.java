package com.minevel.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host runner: starts the app as Android starts it (Main from the launcher intent) against
 * the content server stand-in that the start command runs, and prints each screen that comes up.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

	@Test
	public void run() {
		AppHost host = new AppHost();
		host.start();
		System.out.println(host.screen());
	}
}
