/*
 * Robolectric tests of favourites, the favourites list, event reminders and startup reminders:
 * each drives the app through the host helper's taps, backs and long presses, then checks what the
 * app left behind. Checks cover the latest alert dialog, the serialized lists under the
 * GlobalSettings preferences, the alarms the shadow AlarmManager holds, and the transactions the
 * test server recorded. A scheduled alarm is identified only by the alarm_message extra of its
 * PendingIntent, and every seeded preference is committed before host.start so the app reads it
 * when it starts.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minevel.GenericViews.FavouritesViewController;
import com.minevel.LocalContentSources.LCSNotifications.LocalNotification;
import com.minevel.Main.Main;
import com.minevel.Utilities.AlarmManagerAlert;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.host.AppTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavsTest extends AppTest {

	/**
	 * Restarts the app on each call, so the taps always begin at the start screen; with no entries
	 * it only starts the app.
	 */
	void open(String... entries) {
		host.start();
		for (String entry : entries) {
			host.tap(entry);
		}
	}

	void favourite(String item) {
		open("Favourites and reminders", item);
		host.tap("Favourite");
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the serialized string with a null default, so a key the app never wrote reaches
	 * deserialize as null; callers cast the result to the list they expect.
	 */
	static Object stored(String key) throws Exception {
		return ObjectSerializer.deserialize(prefs().getString(key, null));
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Returns the first alarm whose saved intent carries this message, or null, which later tests
	 * read as the alarm having been cancelled.
	 */
	static ScheduledAlarm alarm(String message) {
		for (ScheduledAlarm alarm : alarms()) {
			if (message.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message"))) return alarm;
		}
		return null;
	}

	/**
	 * Reads the message of the most recently created alert dialog, so it can still report a dialog
	 * that a tap has already closed.
	 */
	static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Counts the favoriteditem transactions for the gondola item; favouriting twice must leave
	 * this at 1.
	 */
	int favoritedItems() {
		int n = 0;
		for (Map<String, String> x : server.xactions()) {
			if ("favoriteditem".equals(x.get("act")) && "gondola".equals(x.get("itemId"))) n++;
		}
		return n;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void favouriteAddsTheItemOnceAndPostsIt() throws Exception {
		favourite("Gondola Lift");
		assertEquals("Item added to favorites!", latestAlert());
		ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) stored("appc_favs");
		assertEquals(1, favs.size());
		assertEquals("gondola", favs.get(0).get("itm"));
		assertEquals("Gondola Lift", favs.get(0).get("n"));
		assertEquals("alert:", favs.get(0).get("a"));
		assertEquals("", favs.get(0).get("prod"));
		assertEquals(1, favoritedItems());

		// The first alert is closed before the second tap so that the Favourite button on the item
		// screen receives it.
		host.tap("Ok");
		host.tap("Favourite");
		assertEquals("Item already in your favorites list!", latestAlert());
		assertEquals(1, ((ArrayList<?>) stored("appc_favs")).size());
		assertEquals(1, favoritedItems());
	}

	@Test
	public void favouritesScreenShowsThePlaceholderThenTheSavedItems() {
		open("Favourites and reminders", "My favourites");
		host.waitForText("No favourites yet");
		assertTrue(com.minevel.Main.GlobalSettings.currentView instanceof FavouritesViewController);
		host.back();
		host.tap("Gondola Lift");
		host.tap("Favourite");
		host.tap("Ok");
		host.back();
		host.tap("My favourites");
		host.waitForText("From the town to Banderitsa in 25 minutes");
		assertNotNull(host.find("Gondola Lift"));
		assertNotNull("the et template fills n2", host.find("Favourite"));
		assertNull(host.find("No favourites yet"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void longPressDeletesTheFavouriteAfterAsking() throws Exception {
		ArrayList<HashMap<String, Object>> favs = new ArrayList<HashMap<String, Object>>();
		for (String name : new String[] { "Gondola Lift", "Jazz Festival" }) {
			HashMap<String, Object> fav = new HashMap<String, Object>();
			fav.put("n", name);
			fav.put("itm", name);
			favs.add(fav);
		}
		// commit writes synchronously, so both entries are stored before open starts the app and
		// it loads the list.
		prefs().edit().putString("appc_favs", ObjectSerializer.serialize(favs)).commit();
		open("Favourites and reminders", "My favourites");
		host.waitForText("Jazz Festival");

		// a press that the list takes over (a scroll) asks nothing
		View row = host.find("Jazz Festival");
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// A down followed by a cancel and never an up, as a list does when it takes over a scroll,
		// must not count as a long press even after 800 ms pass.
		long t = SystemClock.uptimeMillis();
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, at[0] + 5, at[1] + 5, 0));
		// The loop body is empty; host.settle runs as the update step until the wall clock passes
		// the deadline.
		for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; host.settle()) {
		}
		assertNull(host.find("Delete entry?"));

		host.hold(host.find("Jazz Festival"));
		assertEquals("Delete entry?", latestAlert());
		host.tap("No");
		assertEquals(2, ((ArrayList<?>) stored("appc_favs")).size());

		host.hold(host.find("Jazz Festival"));
		host.tap("Yes");
		favs = (ArrayList<HashMap<String, Object>>) stored("appc_favs");
		assertEquals(1, favs.size());
		assertEquals("Gondola Lift", favs.get(0).get("n"));
		assertNull(host.find("Jazz Festival"));
		assertNotNull(host.find("Gondola Lift"));

		// Removing the last entry stores an empty list rather than dropping the key, so stored
		// returns a list of size 0.
		host.hold(host.find("Gondola Lift"));
		host.tap("Yes");
		host.waitForText("No favourites yet");
		assertEquals(0, ((ArrayList<?>) stored("appc_favs")).size());
	}

	// the alarm time of an item date (the server's dates are UTC) so many minutes before
	static long before(String date, int minutes) throws Exception {
		// Parses the UTC date as local time, then adds the whole hours of the current zone offset;
		// integer division truncates, so a +5:30 zone adds 5 hours. In a UTC+2 zone, 2030-08-10
		// 20:00:00 with 60 minutes parses to 18:00 UTC, becomes 20:00 UTC, and ends at 19:00 UTC.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		cal.add(Calendar.HOUR_OF_DAY, TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000);
		cal.add(Calendar.MINUTE, -minutes);
		return cal.getTimeInMillis();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scheduledNotificationsAreSetListedAndCancelled() throws Exception {
		open("Favourites and reminders", "Events");
		host.tap("Jazz Night");
		host.tap("Ski Opening");
		host.tap("New Year Fireworks");
		host.tap("Mountain Run");
		// Only Mountain Run raises this alert because it has no date, and it stores no
		// notification, which is why three are counted below.
		assertEquals("No date associated with item", latestAlert());
		host.tap("Ok");

		assertEquals(before("2030-08-10 20:00:00", 60), alarm("Jazz Night").triggerAtTime);
		assertEquals(before("2030-12-15 10:00:00", 5), alarm("Ski Opening").triggerAtTime);
		// The Fireworks alarm is found by its own message, not its title, and fires 1440 minutes,
		// one day, ahead.
		assertEquals(before("2030-12-31 23:59:00", 1440), alarm("Fireworks tomorrow night").triggerAtTime);
		ArrayList<LocalNotification> notifs = (ArrayList<LocalNotification>) stored("appc_notifs");
		assertEquals(3, notifs.size());
		assertEquals("Jazz Night", notifs.get(0).alertBody);

		host.back();
		host.tap("My notifications");
		host.waitForText("Fireworks tomorrow night");
		assertNotNull(host.find("Ski Opening"));
		assertNotNull(host.find("2030-08-10 20:00"));
		// Tapping a listed notification cancels just its alarm and removes it from the stored
		// list, leaving Ski Opening at the front.
		host.tap("Jazz Night");
		assertNull(alarm("Jazz Night"));
		assertNotNull(alarm("Ski Opening"));
		notifs = (ArrayList<LocalNotification>) stored("appc_notifs");
		assertEquals(2, notifs.size());
		assertEquals("Ski Opening", notifs.get(0).alertBody);
	}

	@Test
	public void firedAlarmNotifiesAndOpensTheAlert() {
		open("Favourites and reminders", "Events");
		host.tap("Ski Opening");
		// Notification id 112 is the id the fired alarm posts under, and tapping OK removes it.
		host.fireAlarm("Ski Opening");

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(112));
		assertEquals("Ski Opening", shadowOf(shadowOf(nm).getNotification(112)).getContentText().toString());
		Activity alert = host.current();
		assertTrue(alert instanceof AlarmManagerAlert);
		assertEquals("Ski Opening", latestAlert());

		host.tap("OK");
		assertNull(shadowOf(nm).getNotification(112));
		// The activity started right after the alert must be Main, and the alert must already be
		// finishing.
		assertTrue("OK opens the app", host.activities.get(host.activities.indexOf(alert) + 1) instanceof Main);
		assertTrue("the new Main closes the alert", alert.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void remindersFromTheParametersEachOnItsDayAndReplacedAtEachStart() throws Exception {
		ArrayList<LocalNotification> notifs = new ArrayList<LocalNotification>();
		LocalNotification jazz = new LocalNotification();
		jazz.alertBody = "Jazz Night";
		jazz.uid = "77";
		notifs.add(jazz);
		// One seeded event notification checks that the startup reminders neither schedule an
		// alarm for it nor overwrite it.
		prefs().edit().putString("appc_notifs", ObjectSerializer.serialize(notifs)).commit();

		long now = System.currentTimeMillis();
		host.start();
		host.waitForText("Favourites and reminders");
		assertEquals(2, alarms().size());
		long day = 24 * 3600 * 1000L;
		// Each reminder is expected one day and six days after the time read before start, within
		// a minute of tolerance.
		assertTrue(Math.abs(alarm("Plan your next day on the slopes").triggerAtTime - now - day) < 60000);
		assertTrue(Math.abs(alarm("Your ski pass ends soon").triggerAtTime - now - 6 * day) < 60000);
		assertEquals(2, ((ArrayList<LocalNotification>) stored("appc_localreminders")).size());

		// A second start must replace the two reminders, not add to them, and must leave
		// appc_notifs as seeded.
		host.start();
		host.waitForText("Favourites and reminders");
		assertEquals(2, alarms().size());
		assertEquals(2, ((ArrayList<LocalNotification>) stored("appc_localreminders")).size());
		notifs = (ArrayList<LocalNotification>) stored("appc_notifs");
		assertEquals(1, notifs.size());
		assertEquals("Jazz Night", notifs.get(0).alertBody);
	}
}
