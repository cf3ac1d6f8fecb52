/*
 * Tests the C2DM push flow. With apn set, the app asks on start; Yes sends a REGISTER intent out,
 * and the later registration id reaches the test server and sets a preference. No sends
 * UNREGISTER. An incoming message becomes a notification and an alert on the current screen, both
 * while the app is up and after the user has left it. Broadcasts are built with the C2DM action
 * prefix and the app's package as category.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends AppTest {

	/**
	 * The exact question text searched for on screen.
	 */
	static final String ASK = "Receive Push Notifications from Bansko Vacation Guide ?";

	Context app = RuntimeEnvironment.getApplication();

	/** Starts the app as with apn yes in main.xml: the setting is made once Main has read main.xml. */
	void startWithApn() {
		// Main is built by hand instead of through host.start, so that apn can be set after setup;
		// it is added to host.activities so the host's lookups and taps see it.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, AppHost.launcherIntent());
		host.activities.add(main.get());
		main.setup();
		GlobalSettings.apn = true;
		home();
	}

	/**
	 * Settles and then waits until the home screen's "About Bansko" text is shown.
	 */
	void home() {
		host.settle();
		host.waitForText("About Bansko");
	}

	/** Google's C2DM service sends the app a broadcast. */
	void c2dm(String action, String extra, String value) {
		// For example, "RECEIVE" gives the action com.google.android.c2dm.intent.RECEIVE.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		// C2DM broadcasts carry the receiving app's package as category.
		intent.addCategory(app.getPackageName());
		intent.putExtra(extra, value);
		app.sendBroadcast(intent);
		host.settle();
	}

	String alert() {
		// Message of the most recent alert dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tests expect exactly one posted notification and take the first.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void yesRegistersAndTheRegistrationIdGoesToTheServer() {
		startWithApn();
		assertNotNull(host.find(ASK));
		host.tap("Yes");
		// The last intent sent out of the app is the REGISTER request; the preference stays false
		// until a registration id arrives.
		Intent register = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("c2dm-sender@example.com", register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		assertFalse(GlobalSettings.sharedPreferences.getBoolean("pushNotificationsActivated", false));

		// The id is forwarded to the test server, and only then is the preference set.
		c2dm("REGISTRATION", "registration_id", "APA91-bansko-1234");
		assertEquals("APA91-bansko-1234", server.pushId());
		assertTrue(GlobalSettings.sharedPreferences.getBoolean("pushNotificationsActivated", false));

		// the next start (a new process: nothing asked yet) does not ask again
		host.back();
		// The static flag survives between starts in one test process, while a real new process
		// would begin with it false.
		GlobalSettings.pushRequested = false;
		startWithApn();
		assertNull(host.find(ASK));
	}

	@Test
	public void apnNoNeverAsksAndNoUnregisters() {
		// A normal start leaves apn off, so the question never appears.
		host.start();
		home();
		assertNull(host.find(ASK));

		host.back();
		startWithApn();
		// No sends the UNREGISTER request out of the app.
		host.tap("No");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", host.outsideIntents.get(host.outsideIntents.size() - 1).getAction());
		assertTrue(GlobalSettings.sharedPreferences.getBoolean("pushNotificationsActivated", false));
	}

	@Test
	public void aPushShowsItsPayloadOnTheScreenThatIsUp() {
		host.start();
		home();
		// One message shows up three ways: as notification text, as an alert message and as text
		// on screen.
		c2dm("RECEIVE", "payload", "Fresh snow on the slopes");
		assertEquals("Fresh snow on the slopes", shadowOf(notification()).getContentText());
		assertEquals("Fresh snow on the slopes", alert());
		assertNotNull(host.find("Fresh snow on the slopes"));
	}

	@Test
	public void aPushAfterTheUserLeftOpensTheAppAndTheFirstScreenAlertsIt() {
		host.start();
		home();
		// Back leaves the app before the message arrives, so only the notification shows it.
		host.back();
		c2dm("RECEIVE", "payload", "The gondola opens at 8");
		Notification notification = notification();
		assertEquals("The gondola opens at 8", shadowOf(notification).getContentText());

		// the user taps the notification: Android starts the activity it holds
		host.start(shadowOf(notification.contentIntent).getSavedIntent());
		home();
		// The activity started from the notification carries the payload in its
		// "PushNotificationPayload" extra.
		assertEquals("The gondola opens at 8", host.activities.get(2).getIntent().getStringExtra("PushNotificationPayload"));
		assertEquals("The gondola opens at 8", alert());
		assertNotNull(host.find("The gondola opens at 8"));
	}
}
