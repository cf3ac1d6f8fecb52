/*
 * Exercises list screens, navigation, location, actions and answer parsing of the app. Most tests
 * start the app through the inherited host, tap labels to reach a screen, and then check texts,
 * view tags, colours and what the inherited server recorded as requests, forms or xactions. Other
 * tests call ActionManager, NavigatorController, ImageManager, XMLGetter and UtilitiesClass
 * directly, setting up their inputs by hand. Touch is simulated by sending MotionEvents to a root
 * view and then letting the host settle. Location comes from the shadow LocationManager, and
 * Target gives ActionManager an object whose methods record the arguments they receive.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.DataSource;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.PullToRefreshListView;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {

	/**
	 * Starts the app and taps each label in order, beginning on the start screen itself.
	 */
	void open(String... taps) {
		host.start();
		for (String text : taps) {
			host.tap(text);
		}
	}

	/**
	 * Depth-first search that returns the first match in child order, starting with the view
	 * itself, or null when none matches.
	 */
	static <T> T first(View view, Class<T> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	// the row (list item) that shows the text
	View row(String text) {
		// host.find must return a view that sits inside a row, since the loop stops only at an
		// ancestor whose id is mainRelativeLayout.
		View view = host.find(text);
		while (view.getId() != R.id.mainRelativeLayout) view = (View) view.getParent();
		return view;
	}

	// a finger put down on the view's centre and moved by dy in ten slow steps; lifted if asked
	float[] drag(View view, float dy, boolean lift) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The touch starts at the view's centre in window coordinates.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The events carry synthetic times, 100 ms apart from the down time, rather than real
		// clock time. For example, with dy 300 the fifth move lands at y + 150.
		for (int i = 1; i <= 10; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		if (lift) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + dy, 0));
		host.settle();
		// Returns the final x and y and the lift time t + 1100. A caller that passed lift false
		// can use them to send its own ACTION_UP.
		return new float[] { x, y + dy, t + 1100 };
	}

	Map<String, String> lastXaction(String act) {
		Map<String, String> found = null;
		// Scans every xaction the server recorded and keeps the last one whose act matches, or
		// null when none does.
		for (Map<String, String> x : server.xactions()) if (act.equals(x.get("act"))) found = x;
		return found;
	}

	void deviceAt(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		// Sets the shadow's last known GPS fix, so code that reads the last fix gets these
		// coordinates without waiting for an update.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void listShowsCellsSectionsZebraAndIndex() {
		open("Lists and navigation", "Sections and index");
		host.waitForText("Bansko");
		List<String> texts = host.texts();
		List<String> expected = Arrays.asList("Mountain places of Bulgaria", "B", "Bansko", "Pirin mountains", "The longest ski run in the country", "3",
				"Belmeken", "Borovets", "1350 m", "altitude", "C", "Chepelare", "Map", "D", "Dobrinishte");
		// Checks that the expected texts appear in this order, with other texts allowed in
		// between. at holds the index of the previous match, and each search starts just after it.
		int at = -1;
		for (String text : expected) {
			assertTrue(text + " after " + at + " in " + texts, texts.subList(at + 1, texts.size()).contains(text));
			// at moves by the match's index in the sublist plus one. For example, at -1 with a
			// match at sublist index 2 gives at 2.
			at += 1 + texts.subList(at + 1, texts.size()).indexOf(text);
		}
		// zebra: even rows take cc, odd rows acc
		assertEquals(0xffffffff, ((ColorDrawable) row("Bansko").getBackground()).getColor());
		assertEquals(0xffe8f0f8, ((ColorDrawable) row("Belmeken").getBackground()).getColor());

		// a touch on K in the index strip brings section K to the top (out of touch mode: its first row)
		PullToRefreshListView list = first(host.current().getWindow().getDecorView(), PullToRefreshListView.class);
		ViewGroup index = (ViewGroup) host.current().findViewById(R.id.sectionIndex);
		// The strip holds nine letters, and its fourth child is K.
		assertEquals(9, index.getChildCount());
		assertEquals(0, list.getFirstVisiblePosition());
		host.tap(index.getChildAt(3));
		assertEquals("K", ((TextView) index.getChildAt(3)).getText().toString());
		HashMap<?, ?> top = (HashMap<?, ?>) list.getItemAtPosition(list.getFirstVisiblePosition());
		assertTrue(top.toString(), "K".equals(top.get("sn")) || "Kartala".equals(top.get("n")));
		// a finger dragged past the strip's ends stays on its last, then its first letter
		int atK = list.getFirstVisiblePosition();
		long t = SystemClock.uptimeMillis();
		// Only moves are sent, with no ACTION_DOWN. The first move is 40 px below the strip's
		// bottom edge and the second 40 px above its top.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, index.getHeight() + 40, 0));
		host.settle();
		assertTrue(list.getFirstVisiblePosition() >= atK);
		index.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, -40, 0));
		host.settle();
		top = (HashMap<?, ?>) list.getItemAtPosition(list.getFirstVisiblePosition());
		assertTrue(top.toString(), "B".equals(top.get("sn")) || "Bansko".equals(top.get("n")));
	}

	@Test
	public void groupedListGivesEachSectionItsRoundedCells() {
		open("Lists and navigation", "Grouped list");
		host.waitForText("Skiing");
		// The parent of each row is tagged with the row's place in its section: first, last, or
		// single when the section has one row.
		assertEquals("first", ((View) row("Hiking").getParent()).getTag(R.id.groupedType));
		assertEquals("last", ((View) row("Jazz festival").getParent()).getTag(R.id.groupedType));
		assertEquals("single", ((View) row("Skiing").getParent()).getTag(R.id.groupedType));
		// The Winter section header comes before its only row, Skiing.
		assertTrue(host.texts().indexOf("Winter") < host.texts().indexOf("Skiing"));
		host.tap("Skiing");
		host.waitForText("From December to April");
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		open("Lists and navigation", "Sections and index");
		host.waitForText("Bansko");
		PullToRefreshListView list = first(host.current().getWindow().getDecorView(), PullToRefreshListView.class);
		// The finger stays down 300 px below where it started, so the header shows the release
		// prompt, and only the initial load's POST exists so far.
		float[] at = drag(list, 300, false);
		assertTrue(host.texts().contains("Release to refresh…"));
		assertEquals(1, requestCount("POST /d/lists-sections.xml"));
		// Lifting at the returned point and time starts the refresh, which makes the second POST.
		list.getRootView().dispatchTouchEvent(MotionEvent.obtain((long) at[2], (long) at[2], MotionEvent.ACTION_UP, at[0], at[1], 0));
		waitForRequests("POST /d/lists-sections.xml", 2);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				for (String text : host.texts()) if (text.startsWith("Last updated: ")) return true;
				return false;
			}
		});
		// After the refresh, the header returns to its pull prompt and the spinner is hidden.
		assertTrue(host.texts().contains("Pull to refresh…"));
		assertEquals(View.GONE, list.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		// a short pull that is let go early does not refresh
		drag(list, 40, true);
		assertEquals(2, requestCount("POST /d/lists-sections.xml"));
	}

	@Test
	public void cellImagesComeWhenScrollingStops() {
		open("Lists and navigation", "Sections and index");
		host.waitForText("Bansko");
		final ImageView logo = (ImageView) row("Bansko").findViewById(R.id.imgViewLogo);
		final ImageView zebra = (ImageView) row("Bansko").findViewById(R.id.mainBackgroundImage);
		// Both images start unprocessed. A lifted 20 px upward drag ends a scroll, after which the
		// logo and the zebra background load and are marked "1".
		assertEquals("0", logo.getTag(R.id.imageProcessed));
		assertEquals("0", zebra.getTag(R.id.imageProcessed));
		drag(first(host.current().getWindow().getDecorView(), PullToRefreshListView.class), -20, true);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return "1".equals(logo.getTag(R.id.imageProcessed)) && "1".equals(zebra.getTag(R.id.imageProcessed));
			}
		});
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
		// The logo's bitmap comes from guide.png on the server.
		assertTrue(server.requests().contains("GET /d/guide.png"));
	}

	@Test
	public void navigationPushesReplacesOpensModalsAndGoesBack() {
		open("Lists and navigation", "Navigation");
		// Remembering a hut makes the next push send it. The form check shows the push posting the
		// data parameter, the hut and client mobileapp.
		host.tap("Remember a hut");
		host.tap("Push a detail");
		host.waitForText("Sent with the request:");
		assertTrue(server.requests().contains("POST /d/lists-detail.xml"));
		assertEquals("From the list", server.lastForm().get("data"));
		assertEquals("Vihren hut", server.lastForm().get("hut"));
		assertEquals("mobileapp", server.lastForm().get("client"));
		host.tap("Back one screen");
		host.tap("Push with animation");
		host.waitForText("Back to the start");
		host.back();
		host.tap("Replace this screen");
		host.waitForText("This screen took the place of Navigation");
		host.back();
		host.waitForText("Grouped list");
		host.tap("Navigation");
		host.tap("Open a modal");
		host.waitForText("A screen opened over the others");
		// The modal shows no Modal text, and its title bar holds an image with a drawable.
		assertNull(host.find("Modal"));
		assertNotNull(first(host.current().findViewById(R.id.myTitleBarLayout), ImageView.class).getDrawable());
		host.tap("Cancel");
		host.tap("Open a modal");
		host.tap("Close");
		host.tap("Refresh");
		// Refresh brings the count of lists-nav.xml posts to three.
		waitForRequests("POST /d/lists-nav.xml", 3);
		host.tap("Push a detail");
		host.tap("Back to the start");
		host.waitForText("About Bansko");
		host.back();
		// Going back from the start screen finishes the activity.
		assertTrue(host.current().isFinishing());
	}

	@Test
	public void positionGoesWithTheRequestAsLatAndLng() {
		// With a last fix set, push, modal and replace each send the position as lat and lng form
		// fields in plain decimal form.
		deviceAt(41.8383, 23.4885);
		open("Lists and navigation", "Navigation", "Push with my position");
		host.waitForText("Sent with the request:");
		assertEquals("41.8383", server.lastForm().get("lat"));
		assertEquals("23.4885", server.lastForm().get("lng"));
		host.back();
		host.tap("Modal with my position");
		host.waitForText("A screen opened over the others");
		assertEquals("23.4885", server.lastForm().get("lng"));
		host.tap("Close");
		host.tap("Replace with my position");
		host.waitForText("This screen took the place of Navigation");
		assertEquals("41.8383", server.lastForm().get("lat"));
	}

	@Test
	public void positionWithoutALastFixWaitsForTheNextFix() {
		open("Lists and navigation", "Navigation");
		host.tap("Push with my position");
		final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With no last fix, the request waits until a location listener is registered. The fix
		// simulated to that listener then supplies lat and lng.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return !shadowOf(locations).getLocationUpdateListeners().isEmpty();
			}
		});
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8383);
		here.setLongitude(23.4885);
		shadowOf(locations).simulateLocation(here);
		host.waitForText("Sent with the request:");
		assertEquals("41.8383", server.lastForm().get("lat"));
		assertEquals("23.4885", server.lastForm().get("lng"));
	}

	@Test
	public void barsButtonsToolbarAndPopupMenu() {
		open("Lists and navigation", "Bars and menus");
		host.waitForText("Buttons above, toolbar below");
		TextView title = (TextView) host.current().findViewById(R.id.navigationBarTitle);
		assertEquals("Bars and menus", title.getText().toString());
		// The title's text colour and the title bar's background colour are checked as ARGB
		// values.
		assertEquals(0xffffeecc, title.getCurrentTextColor());
		assertEquals(0xff2a4d69, ((ColorDrawable) host.current().findViewById(R.id.myTitleBarLayout).getBackground()).getColor());
		host.tap("Info");
		host.waitForText("The left button");
		host.tap("Ok");
		host.tap("More");
		host.waitForText("Say hello");
		// The menu under More lists its own items and not the text "Not in this menu".
		assertNull(host.find("Not in this menu"));
		host.tap("Say hello");
		host.waitForText("Hello from the menu");
		host.tap("Ok");
		host.tap("Open the menu");
		host.tap("Open the detail");
		host.waitForText("Sent with the request:");
		assertEquals("From the menu", server.lastForm().get("data"));
		host.back();
		host.tap("Refresh");
		// Refresh causes a second lists-bars.xml POST, and Home returns to the start screen.
		waitForRequests("POST /d/lists-bars.xml", 2);
		host.tap("Home");
		host.waitForText("About Bansko");
		// the centre button of another screen
		host.tap("Lists and navigation");
		host.tap("Grouped list");
		host.waitForText("Skiing");
		// On the grouped list screen, the first child of centerNavigation is its centre button.
		host.tap(((ViewGroup) host.current().findViewById(R.id.centerNavigation)).getChildAt(0));
		host.waitForText("Summer and winter");
	}

	@Test
	public void searchPostsTheTermAndListsWhatMatches() {
		open("Lists and navigation", "Search");
		// Search opens a dialog. The IME search action posts an xaction with act search, the term
		// as sch, xmlname lists.xml and an avi value.
		TextView field = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.searchText);
		field.setText("bansko");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.waitForText("Search: bansko");
		Map<String, String> sent = lastXaction("search");
		assertEquals("bansko", sent.get("sch"));
		assertEquals("lists.xml", sent.get("xmlname"));
		assertNotNull(sent.get("avi"));
		assertTrue(host.texts().containsAll(Arrays.asList("About Bansko", "Bansko", "Contact")));
		assertFalse(host.texts().contains("Borovets"));
		host.tap("Bansko");
		host.waitForText("Sent with the request:");

		// the search button of the toolbar's advanced search; nothing matches
		host.tap("Back to the start");
		host.tap("Lists and navigation");
		host.tap("Bars and menus");
		// Find opens the advanced search dialog. Its search button sends act advsearch, and a term
		// that matches nothing leaves the list adapter with zero items.
		host.tap("Find");
		field = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.searchText);
		field.setText("zzz");
		host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.searchButton));
		host.waitForText("Search: zzz");
		assertEquals("zzz", lastXaction("advsearch").get("sch"));
		assertEquals(0, first(host.current().getWindow().getDecorView(), PullToRefreshListView.class).getAdapter().getCount());
	}

	@Test
	public void plainActionsOpenWhatTheyName() {
		deviceAt(41.84, 23.49);
		open("Lists and navigation", "Plain actions");
		host.tap("Alert");
		host.waitForText("Welcome to Bansko");
		host.tap("Ok");
		String[] cells = { "Web site", "Text the office", "Text a booking", "Mail the office", "Mail with a subject", "Mail a booking", "Call the office" };
		// Each of the seven cells sends one intent outside the app, in tap order. The web cell is
		// a VIEW, the text cells are SENDTO smsto, the call cell is a CALL on tel, and the mail
		// cells send choosers that wrap the mail intent.
		for (String cell : cells) host.tap(cell);
		List<Intent> sent = host.outsideIntents;
		assertEquals(7, sent.size());
		assertEquals(Intent.ACTION_VIEW, sent.get(0).getAction());
		assertEquals("http://www.bansko.bg/", sent.get(0).getDataString());
		assertEquals(Intent.ACTION_SENDTO, sent.get(1).getAction());
		assertEquals("smsto:+359749881", sent.get(1).getDataString());
		assertEquals("Book a room", sent.get(2).getStringExtra("sms_body"));
		Intent mail = sent.get(5).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, sent.get(5).getAction());
		assertEquals("info@bansko.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Rooms", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Two nights in March", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Rooms", ((Intent) sent.get(4).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(sent.get(3).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals(Intent.ACTION_CALL, sent.get(6).getAction());
		assertEquals("tel:+359749881", sent.get(6).getDataString());

		// The fade targets alpha 0.5. The first sample starts the animation at time 0, and the
		// sample at 5000 ms reads its end value.
		host.tap("Fade the list");
		Animation fade = host.current().findViewById(R.id.childView).getAnimation();
		Transformation end = new Transformation();
		fade.getTransformation(0, end);
		fade.getTransformation(5000, end);
		assertEquals(0.5f, end.getAlpha(), 0.001f);

		// a screen without oa fades from fully opaque
		host.back();
		// The action and its parameters are performed directly on the current screen. Its first
		// frame must be fully opaque.
		ActionManager manager = new ActionManager();
		HashMap<String, Object> cell = new HashMap<String, Object>();
		cell.put("a", "setalpha:d:");
		cell.put("pr", "0.25::1");
		manager.performAction(manager.actionFromDictionary(cell), GlobalSettings.currentView);
		host.settle();
		fade = host.current().findViewById(R.id.childView).getAnimation();
		fade.getTransformation(0, end);
		assertEquals(1f, end.getAlpha(), 0.001f);
		host.tap("Plain actions");

		host.tap("Save my resort");
		// Saving the resort stores Bansko under key resort of lists-prefs.
		assertEquals("Bansko", UtilitiesClass.getDataFromGID("lists-prefs", "resort", null));

		// The directions intent arrives eighth. Its maps URL puts the device fix in saddr and the
		// gondola in daddr.
		host.tap("Directions to the gondola");
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return host.outsideIntents.size() == 8;
			}
		});
		assertEquals("http://maps.google.com/maps?saddr=41.84,23.49&daddr=41.8383,23.4885", host.outsideIntents.get(7).getDataString());
	}

	@Test
	public void answersAndScreensWithoutTheirUsualParts() {
		open("Lists and navigation");
		host.waitForText("Sections and index");
		// dataLoaded is fed an answer by hand, bypassing the server.
		GenericViewController lists = (GenericViewController) GlobalSettings.currentView;
		// an answer that parses but holds no cfg shows the parse error, the screen stays
		lists.dataLoaded("<r><e><n>Only a cell</n></e></r>");
		assertEquals("Error parsing server response!", ShadowToast.getTextOfLatestToast());
		assertNotNull(host.find("Sections and index"));
		// the navigator's answer with neither a screen nor launch actions
		NavigatorController nav = new NavigatorController();
		// Each NavigatorController gets a delegate and a request resource before use. This first
		// one is handed an answer with an empty root directly.
		nav.delegate = lists;
		nav.request = new DataSource.DataRequest();
		nav.request.resource = "lists-none.xml";
		nav.dataLoaded("<r></r>");
		// a push and a replace whose caller set no animation
		nav = new NavigatorController();
		nav.delegate = lists;
		nav.request = new DataSource.DataRequest();
		nav.request.resource = "lists-detail.xml";
		nav.navigate();
		host.waitForText("Sent with the request:");
		host.back();
		host.tap("Navigation");
		nav = new NavigatorController();
		// replace uses the current screen as its delegate, so the replacing screen takes the place
		// of Navigation.
		nav.delegate = GlobalSettings.currentView;
		nav.request = new DataSource.DataRequest();
		nav.request.resource = "lists-replaced.xml";
		nav.replace();
		host.waitForText("This screen took the place of Navigation");

		// modifiers for a screen that loads its own configuration
		HashMap<String, Object> modifiers = new HashMap<String, Object>();
		// The modifier's title overrides the title that lists-replaced.xml supplies once the
		// screen loads its own configuration.
		modifiers.put("title", "Replaced, modified");
		Bundle args = new Bundle();
		args.putString("paramXml", "lists-replaced.xml");
		args.putSerializable("configModifiers", modifiers);
		ListViewController replaced = new ListViewController(new Intent());
		replaced.setArguments(args);
		((BaseActivity) host.current()).push(replaced, null);
		host.waitForText("Back one screen");
		assertEquals("Replaced, modified", ((TextView) host.current().findViewById(R.id.navigationBarTitle)).getText().toString());

		// a background video without a background colour
		HashMap<String, Object> configs = new HashMap<String, Object>();
		// A list screen whose config has a bv video file and no background colour still shows its
		// cell.
		configs.put("vt", "l");
		configs.put("title", "Video behind");
		configs.put("bv", "town.mp4");
		ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> cell = new HashMap<String, Object>();
		cell.put("n", "Over the video");
		elements.add(cell);
		push("l", configs, elements);
		host.waitForText("Over the video");
	}

	@Test
	public void postSettingSendsEveryRequestAsAForm() {
		host.start();
		host.waitForText("About Bansko");
		// With sendPostWithRequests set, even the home screen's refresh goes out as a POST, and
		// its form carries platform "3".
		GlobalSettings.sendPostWithRequests = true;
		((GenericViewController) GlobalSettings.currentView).refresh(false);
		waitForRequests("POST /d/home.xml", 1);
		assertEquals("3", server.lastForm().get("platform"));
	}

	@Test
	public void anImageViewShowsTheImageItAskedForLast() {
		host.start();
		host.waitForText("About Bansko");
		ImageView view = new ImageView(host.current());
		// Two requests target the same view: the remote one first, then the local clock.png, which
		// is set at once.
		ImageManager.ImageRequest remote = new ImageManager.ImageRequest();
		remote.url = "http://127.0.0.1:8765/d/guide.png";
		remote.imageView = view;
		GlobalSettings.imageManager.getImage(host.current(), remote, true);
		ImageManager.ImageRequest local = new ImageManager.ImageRequest();
		local.url = "clock.png";
		local.imageView = view;
		GlobalSettings.imageManager.getImage(host.current(), local, true);
		Bitmap clock = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// After the remote file is cached locally, the view must still hold the clock bitmap, so
		// the older remote load does not replace the newer request.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return ImageUtilities.checkIfImageLocal("http://127.0.0.1:8765/d/guide.png");
			}
		});
		host.settle();
		assertSame(clock, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	public static class Target {
		/**
		 * Holds the argument list from the last action performed on this object.
		 */
		public ArrayList<String> got;

		public void e_t_b_(ArrayList<String> args) {
			got = args;
		}

		public void closeModal(ArrayList<String> args) {
			got = args;
		}
	}

	@Test
	public void actionNamesAreMangledAndParametersSplitOnDoubleColons() {
		host.start();
		// Colons in an action name become underscores, so e:t:b: becomes e_t_b_. pr splits on ::,
		// and its trailing :: gives an empty third argument.
		ActionManager manager = new ActionManager();
		HashMap<String, Object> cell = new HashMap<String, Object>();
		cell.put("a", "e:t:b:");
		cell.put("pr", "info@bansko.example::Rooms::");
		ActionManager.Action action = manager.actionFromDictionary(cell);
		assertEquals("e_t_b_", action.action);
		Target target = new Target();
		manager.performAction(action, target);
		host.settle();
		assertEquals(Arrays.asList("info@bansko.example", "Rooms", ""), target.got);

		// An action without pr still gets one empty argument, and a cell without an a key yields
		// null.
		cell.clear();
		cell.put("a", "closeModal");
		action = manager.actionFromDictionary(cell);
		assertEquals("closeModal", action.action);
		manager.performAction(action, target);
		host.settle();
		assertEquals(Arrays.asList(""), target.got);
		cell.clear();
		assertNull(manager.actionFromDictionary(cell));
	}

	@Test
	public void sectionsCountTheElementsUpToTheirEnd() {
		// Each section's elementsCount is the running total of elements up to its end, not its own
		// count. A ends at 2, B at 3 and C at 5.
		HashMap<String, Object> parsed = new XMLGetter().XMLParse("<r><s><sn>A</sn></s><e/><e/><s><sn>B</sn></s><e/><s><sn>C</sn></s><e/><e/></r>",
				new ArrayList<String>(Arrays.asList("e", "s")));
		ArrayList<HashMap<String, Object>> sections = UtilitiesClass.getWrapper(parsed, "s");
		assertEquals("2", sections.get(0).get("elementsCount"));
		assertEquals("3", sections.get(1).get("elementsCount"));
		assertEquals("5", sections.get(2).get("elementsCount"));
	}
}
