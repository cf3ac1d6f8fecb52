package com.minevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.minevel.Main.Main;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.ContentServer;

/**
 * Does Android's part for the app under Robolectric: starts Main from the launcher intent, then
 * each activity and service the app starts, and runs the main looper while the app's background
 * work finishes.
 */
public class AppHost {

	public static final int PORT = 8765;

	public final List<Activity> activities = new ArrayList<Activity>();
	public final List<Service> services = new ArrayList<Service>();
	/** Intents for other apps or the system (no component of ours), in the order the app sent them. */
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	/**
	 * Holds the view tap() last touched, for type() to append to.
	 */
	View tapped;

	public static ContentServer startServer() throws Exception {
		// The directory is resolved from the working directory of the test run.
		return ContentServer.start(PORT, new File("stubs/server/content"));
	}

	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		return intent;
	}

	public Activity start() {
		return start(launcherIntent());
	}

	public Activity start(Intent intent) {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent);
		activities.add(main.get());
		// setup runs create, start and resume. settle then lets Main's loading, and any activity
		// it starts, run.
		main.setup();
		settle();
		return current();
	}

	/** Starts the components the app asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public boolean startRequested() {
		boolean started = false;
		Intent intent;
		// Services go first. Each gets create and one start command with startId 1.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// An intent with no component names no service of ours to build.
			if (intent.getComponent() == null) {
				outsideIntents.add(intent);
				continue;
			}
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
				started = true;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// The for-result queue is popped separately from the started queue, so the record is
			// matched to its intent by identity below.
			ShadowActivity.IntentForResult forResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (intent.getComponent() == null) {
				// Android resolves an implicit intent against the installed apps: ours is the one here
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
				if (info != null && info.activityInfo != null) intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
			// Anything that resolves to another package goes to outsideIntents and is never
			// started here.
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				outsideIntents.add(intent);
				continue;
			}
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				// The caller is taken before the new activity is added, since current() would
				// afterwards return the new one.
				Activity caller = activities.isEmpty() ? null : current();
				Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
				activities.add(activity);
				// Android hands the result of an activity started for result to the one that started it
				if (caller != null && forResult != null && forResult.intent == intent && forResult.requestCode >= 0 && activity.isFinishing())
					shadowOf(caller).callOnActivityResult(forResult.requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				started = true;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return started;
	}

	/** Runs the main looper and starts what the app asks for until nothing has happened for a while. */
	public void settle() {
		// Quiet means the looper is idle and nothing new has started for 600 ms. After 15 s the
		// method returns without failing.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 15000;
		while (System.currentTimeMillis() < end) {
			// Checked before idle() runs, so tasks that idle() clears still count as activity.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			idle();
			if (startRequested() || busy) quietSince = System.currentTimeMillis();
			if (System.currentTimeMillis() - quietSince > 600) return;
			// The pause gives real time to background threads, such as downloads from the stub
			// server, to post their results.
			sleep(25);
		}
	}

	/**
	 * Runs what is due on the main looper. An animation that posts its next step at once (a Gallery
	 * sliding an item to the centre) would run forever at a clock that stands still: while one runs,
	 * time passes a frame at a time, as on a device.
	 */
	static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int ran = 1; !looper.isIdle(); ran++) {
			looper.runOneTask();
			// For example, 1000 tasks in one go move the clock 160 ms.
			if (ran % 100 == 0) ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (or fails after ten seconds). */
	public void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			// Activities started during the wait are launched too, so the condition can be about
			// them.
			startRequested();
			if (condition.holds()) return;
			sleep(20);
		}
		throw new AssertionError("condition not reached; screen: " + screen());
	}

	/** Runs the main looper until a visible view shows the text (under a dialog too). */
	public void waitForText(final String text) {
		waitFor(new Condition() {
			public boolean holds() {
				// The second look searches the activity even while a dialog has the first look.
				return find(text) != null || find(current().getWindow().getDecorView(), text) != null;
			}
		});
	}

	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			// Returns the newest activity that is not finishing, or the newest one if all are
			// finishing.
			if (!activities.get(i).isFinishing()) return activities.get(i);
		}
		return activities.get(activities.size() - 1);
	}

	/** The texts of the visible views of the current activity, and of its dialog if one shows. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collect(current().getWindow().getDecorView(), texts);
		Dialog dialog = dialog();
		if (dialog != null) collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The dialog showing over the current activity, if one does: its window takes the touches and Back. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
			// A dialog shown by a child of the current activity counts too.
			if (shown.get(i).isShowing() && owner instanceof Activity && (owner == current() || ((Activity) owner).getParent() == current())) return shown.get(i);
		}
		return null;
	}

	/** The window that takes the touches and the keys: the dialog's if one shows, else the current activity's. */
	public Window window() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow() : current().getWindow();
	}

	static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		// a web view shows its page: the URL, or the text of the HTML it was handed
		String page = view instanceof WebView ? ((LoadingWebView) Shadow.extract(view)).page : null;
		if (page != null) texts.add("[web] " + page);
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** Types the text into the field last tapped, as the keyboard does. */
	public void type(String text) {
		if (!(tapped instanceof EditText)) throw new AssertionError("no field was tapped; screen: " + screen());
		((EditText) tapped).append(text);
		settle();
	}

	/** Finds the visible view showing the text: in the dialog if one shows, else in the current activity. */
	public View find(String text) {
		return find(window().getDecorView(), text);
	}

	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// The first match in depth-first order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// an empty field shows its hint
		if (view instanceof TextView && ((TextView) view).getText().length() == 0 && text.equals(String.valueOf(((TextView) view).getHint()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Touches the view as a finger does: down, then up, at its centre, through its window. */
	public void tap(View view) {
		tapped = view;
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		// Up comes 50 ms after down, well short of a long press.
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		// Dispatched from the root, the touch passes through the parents, which may intercept it,
		// as a real touch does.
		view.getRootView().dispatchTouchEvent(down);
		view.getRootView().dispatchTouchEvent(up);
		settle();
	}

	/** Touches the view that shows the text where a finger reaches it, once it shows (what the app loads may still be on its way). */
	public void tap(final String text) {
		waitFor(new Condition() {
			public boolean holds() {
				return find(text) != null;
			}
		});
		tap(find(text));
	}

	/** Holds a finger on the view for a second and a half (a long press), then lifts it. */
	public void hold(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Runs the looper for 1.5 s of real time while the finger is down.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; sleep(20)) idle();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Fires the scheduled alarm whose intent carries the text as an extra (the next alarm if null), as AlarmManager does at its time. */
	public void fireAlarm(String text) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// With no text, the earliest alarm is fired. Otherwise the first alarm whose extras hold a
		// value equal to the text is fired.
		ShadowAlarmManager.ScheduledAlarm next = text == null ? alarms.peekNextScheduledAlarm() : null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Bundle extras = shadowOf(alarm.operation).getSavedIntent().getExtras();
			for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
				// String.valueOf lets an extra of any type match by its string form.
				if (next == null && String.valueOf(extras.get(key)).equals(text)) next = alarm;
			}
		}
		if (next == null) throw new AssertionError("no alarm for \"" + text + "\"");
		alarms.fireAlarm(next);
		settle();
	}

	/** Presses Back: a dialog that shows takes the key, else the current activity goes back. */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// Both down and up are sent, since a dialog acts on Back when the key comes up.
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else current().onBackPressed();
		settle();
	}

	/**
	 * A dump for failure messages: the activity, the current view and every visible text.
	 */
	public String screen() {
		Activity activity = current();
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
		Object view = com.minevel.Main.GlobalSettings.currentView;
		if (view != null) out.append(" / ").append(view.getClass().getSimpleName());
		out.append('\n');
		for (String text : texts()) out.append("  ").append(text).append('\n');
		return out.toString();
	}

	static void sleep(long ms) {
		try {
			// An interrupt only cuts the pause short. The callers' loops check their own
			// deadlines.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
