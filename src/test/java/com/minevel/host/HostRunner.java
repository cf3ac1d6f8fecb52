package com.minevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host runner: starts the app as Android starts it (Main from the launcher intent) against
 * the content server stand-in that the start command runs, and prints each screen that comes up.
 * The system property host.steps gives what a user then does, separated by ';':
 * "tap:TEXT" touches the view showing TEXT, "back" presses Back, "wait:MS" lets MS milliseconds pass.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

	@Test
	public void run() {
		AppHost host = new AppHost();
		// the device's media player plays the media files the content server serves: half a minute each
		for (File file : new File("stubs/server/content").listFiles()) {
			if (file.getName().endsWith(".mp3") || file.getName().endsWith(".mp4"))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + AppHost.PORT + "/d/" + file.getName()), new ShadowMediaPlayer.MediaInfo(30000, 0));
		}
		host.start();
		System.out.println(host.screen());
		String steps = System.getProperty("host.steps", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() == 0) continue;
			System.out.println("-> " + step.trim());
			if (step.trim().equals("back")) host.back();
			else if (step.trim().startsWith("tap:")) host.tap(step.trim().substring(4));
			else if (step.trim().startsWith("wait:")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step.trim().substring(5))));
			host.settle();
			System.out.println(host.screen());
		}
	}
}
