/*
 * Robolectric tests of the menu bar, dashboard and tab bar, driven through AppHost and the test
 * server's XML pages. map() builds element maps for push(), top() returns the last fragment in
 * MainActivity's fragmentStack, and assertFrame checks a view's position and size. Dashboard
 * widgets are found by id: R.id.widgetID plus the element's position in the list.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BarsTest extends AppTest {

	void showArea(String entry, final String shows) {
		openHome();
		host.tap("Menu bar, dashboard and tabs");
		host.tap(entry);
		host.waitForText(shows);
	}

	@Test
	public void menuBarShowsItemZeroThenTheTappedItemUnderTheBar() {
		showArea("Menu bar", "Banderitsa");
		final TextView slopes = (TextView) host.find("Slopes"), huts = (TextView) host.find("Huts");
		// The bar is three levels above an item's label.
		final View bar = (View) slopes.getParent().getParent().getParent();
		View element = host.current().findViewById(R.id.menuBarElement);
		assertEquals(40, bar.getHeight());
		assertEquals(0xff2b4c6f, ((ColorDrawable) bar.getBackground()).getColor());
		assertEquals(16f, slopes.getTextSize(), 0.01f);
		assertEquals(0xffffffff, slopes.getCurrentTextColor());
		// The selected item's text is white; the others are 0xffc8d4e0.
		assertEquals(0xffc8d4e0, huts.getCurrentTextColor());
		assertEquals(24, iconWidth(huts));
		// The selected item's image arrives from the server later, so the test waits for its
		// 64-pixel width; unselected icons are 24 wide.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return iconWidth(slopes) == 64;   // the selected item's image, from the server
			}
		});
		assertTrue(isIn(host.find("Banderitsa"), element));
		// The element area starts right at the bottom of the bar's container.
		assertEquals(element.getTop(), ((View) bar.getParent()).getBottom());

		host.tap(huts);
		host.waitForText("Vihren hut");
		assertNull(host.find("Banderitsa"));
		assertTrue(isIn(host.find("Vihren hut"), element));
		assertEquals(0xffc8d4e0, slopes.getCurrentTextColor());
		assertEquals(0xffffffff, huts.getCurrentTextColor());
		assertEquals(24, iconWidth(slopes));
		assertEquals(64, iconWidth(huts));
	}

	/**
	 * Width of the bitmap in the icon ImageView next to the label, or 0 when it has no drawable.
	 */
	static int iconWidth(TextView label) {
		BitmapDrawable image = (BitmapDrawable) ((ImageView) ((View) label.getParent()).findViewById(android.R.id.icon)).getDrawable();
		return image == null ? 0 : image.getBitmap().getWidth();
	}

	@Test
	public void menuBarScrollHintsShowWhereItemsAreHidden() {
		openHome();
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		// Twelve items are wider than the bar, so the scroll range end is positive.
		for (int i = 0; i < 12; i++) items.add(map("n", "Item " + i, "vt", "l", "px", "bars-slopes.xml"));
		push("mb", map("vt", "mb", "lsi", "UITableNext.png", "rsi", "UITableNext.png"), items);
		host.waitForText("Banderitsa");
		HorizontalScrollView bar = (HorizontalScrollView) host.find("Item 0").getParent().getParent().getParent();
		// Children 1 and 2 of the bar's parent are the left and right scroll hints.
		View left = ((ViewGroup) bar.getParent()).getChildAt(1), right = ((ViewGroup) bar.getParent()).getChildAt(2);
		int end = bar.getChildAt(0).getWidth() - bar.getWidth();
		assertTrue(end > 0);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		// Halfway, both hints show. At the end only the left one shows, and back at 0 only the
		// right one.
		scroll(bar, end / 2);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		scroll(bar, end);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		scroll(bar, end / 2);
		scroll(bar, 0);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
	}

	static void scroll(HorizontalScrollView bar, int x) {
		bar.scrollTo(x, 0);
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP follows each scrollTo so the bar reacts as it would after a finger lift.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void dashboardPlacesItsChildrenAndImageTogglesAndReplacesInPlace() {
		showArea("Dashboard", "Banderitsa");
		host.waitForText("Vihren hut");
		WidgetViewController dashboard = (WidgetViewController) top();
		final int width = dashboard.scrollView.getWidth(), height = dashboard.scrollView.getHeight();
		View slopes = dashboard.bucket.findViewById(R.id.widgetID), star = dashboard.bucket.findViewById(R.id.widgetID + 1);
		// The three widgets take consecutive ids, in element order.
		final View huts = dashboard.bucket.findViewById(R.id.widgetID + 2);
		// the child list is as tall as its rows (ah), not the 40 units of its h
		ListView list = (ListView) ((TextView) host.find("Banderitsa")).getParent().getParent().getParent().getParent();
		// The child list must be at least as tall as the bottom of its third row.
		assertTrue(slopes.getHeight() >= list.getChildAt(2).getBottom());
		assertFrame(slopes, 0, 0, width, slopes.getHeight());
		assertFrame(star, 0, height / 2, width / 4, height / 10);
		// The huts frame is a y of 60%, a width of 100% and a height of 30% of the dashboard
		// scroll view.
		assertFrame(huts, 0, height * 60 / 100, width, height * 30 / 100);
		assertNotNull(host.find("Huts"));   // nav yes: the child keeps its navigation bar
		assertNull(host.find("Slopes"));    // nav no (default): no navigation bar
		assertEquals(24, ((BitmapDrawable) ((ImageView) firstChild(star, 3)).getDrawable()).getBitmap().getWidth());

		// The first tap on the star halves the huts width, which the test waits for. The second
		// tap restores the full width.
		host.tap(star);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return huts.getWidth() == width / 2;
			}
		});
		host.tap(star);
		assertEquals(width, huts.getWidth());

		// The action replaces the huts child in its slot: the same id and the same frame, now
		// holding the lifts list.
		host.tap("Show the lifts here");
		host.waitForText("Gondola");
		assertNull(host.find("Vihren hut"));
		assertNotNull(host.find("Banderitsa"));
		View lifts = dashboard.bucket.findViewById(R.id.widgetID + 2);
		assertTrue(isIn(host.find("Gondola"), lifts));
		assertFrame(lifts, 0, height * 60 / 100, width, height * 30 / 100);
	}

	@Test
	public void dashboardPlacesBy320x480UnitsOrSharesWithTheTabletAndLandscapeVariants() {
		openHome();
		Display display = host.current().getWindowManager().getDefaultDisplay();
		int width = display.getWidth(), height = display.getHeight();
		WidgetViewController dashboard = placeDashboard(false, false);
		int dashWidth = dashboard.scrollView.getWidth(), dashHeight = dashboard.scrollView.getHeight();
		// Plain numbers are 320x480 units scaled to the display. Example: on a 480x800 display, x
		// 32 gives 32*480/320 = 48 and y 48 gives 48*800/480 = 80. Percentages use the scroll
		// view's size instead.
		assertFrame(dashboard.bucket.findViewById(R.id.widgetID), 32 * width / 320, 48 * height / 480, 64 * width / 320, 96 * height / 480);
		assertFrame(dashboard.bucket.findViewById(R.id.widgetID + 1), dashWidth / 10, dashHeight / 10, dashWidth / 2, dashHeight / 4);
		assertEquals(0, dashboard.bucket.findViewById(R.id.widgetID + 2).getLeft());
		// x is the phone portrait value, padx tablet, lx landscape and padlx tablet landscape:
		// left 0, 100, 200 and 300 units.
		assertEquals(100 * width / 320, placeDashboard(true, false).bucket.findViewById(R.id.widgetID + 2).getLeft());
		assertEquals(200 * width / 320, placeDashboard(false, true).bucket.findViewById(R.id.widgetID + 2).getLeft());
		assertEquals(300 * width / 320, placeDashboard(true, true).bucket.findViewById(R.id.widgetID + 2).getLeft());
	}

	@Test
	public void dashboardKeepsEachChildWithItsElement() {
		openHome();
		ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		// An element that yields no widget still uses up its id, so huts is widgetID+1 and the
		// star is widgetID+2.
		elements.add(map("type", "label", "x", "0", "y", "0", "w", "10", "h", "10"));   // neither a screen nor an image: no widget
		elements.add(map("vt", "l", "px", "bars-dash-huts.xml", "nav", "yes", "ah", "yes", "x", "0", "y", "40%", "w", "100%", "h", "10%"));
		elements.add(map("type", "image", "i", "star.png", "avi", "dstar", "x", "0", "y", "80%", "w", "25%", "h", "10%"));
		push("wd", map("vt", "wd", "nbv", "no"), elements);
		host.waitForText("Vihren hut");
		WidgetViewController dashboard = (WidgetViewController) top();
		int width = dashboard.scrollView.getWidth(), height = dashboard.scrollView.getHeight();
		View huts = dashboard.bucket.findViewById(R.id.widgetID + 1), star = dashboard.bucket.findViewById(R.id.widgetID + 2);
		// the auto-height child got the height of its rows
		int hutsHeight = huts.getLayoutParams().height;
		assertTrue(hutsHeight > 0);

		// The arguments are the element's avi, the property, then the values to toggle between.
		// The star's w is 25%, so it becomes 50%.
		dashboard.toggle_(new ArrayList<String>(Arrays.asList("dstar", "w", "50%", "25%")));
		host.settle();
		assertEquals(width / 2, star.getWidth());
		// Toggling the star leaves the auto-height child's height alone.
		assertEquals(hutsHeight, huts.getLayoutParams().height);
		// a property the element does not hold yet, and one without its landscape variant
		dashboard.toggle_(new ArrayList<String>(Arrays.asList("dstar", "alpha", "0.5", "1")));
		// The star's h is 10%, and after the toggle it is height/5, which is 20%.
		dashboard.toggle_(new ArrayList<String>(Arrays.asList("dstar", "h", "20%", "30%", "10%", "15%")));
		host.settle();
		assertEquals(height / 5, star.getHeight());

		// replaced in place: the star is still the element that toggles
		host.tap("Show the lifts here");
		host.waitForText("Gondola");
		assertTrue(isIn(host.find("Gondola"), dashboard.bucket.findViewById(R.id.widgetID + 1)));
		assertTrue(isIn(star, dashboard.bucket));
		// After the replacement, toggling w again brings the star from 50% back to 25%: it kept
		// its toggled state.
		dashboard.toggle_(new ArrayList<String>(Arrays.asList("dstar", "w", "50%", "25%")));
		host.settle();
		assertEquals(width / 4, star.getWidth());
	}

	WidgetViewController placeDashboard(boolean tablet, boolean landscape) {
		// The flags are set before the push, so they hold while the dashboard places its elements.
		GlobalSettings.deviceIsTablet = tablet;
		GlobalSettings.currentOrientationIsLandscape = landscape;
		ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		elements.add(map("type", "image", "x", "32", "y", "48", "w", "64", "h", "96"));
		elements.add(map("type", "image", "x", "10%", "y", "10%", "w", "50%", "h", "25%"));
		elements.add(map("type", "image", "x", "0", "padx", "100", "lx", "200", "padlx", "300"));
		push("wd", map("vt", "wd", "nbv", "no"), elements);
		return (WidgetViewController) top();
	}

	@Test
	public void tabBarShowsEachTabsScreenAndTintsTheSelectedIcon() {
		openHome();
		// the intent Main builds for a root element with vt t
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBarViewController.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("paramXml", "bars-tabs.xml");
		TabBarViewController tabs = Robolectric.buildActivity(TabBarViewController.class, intent).setup().get();
		// An activity built outside the host must be added so that find and waitForText can see
		// its views.
		host.activities.add(tabs);
		host.waitForText("Banderitsa");
		TabWidget bar = tabs.tabHost.getTabWidget();
		assertEquals(3, bar.getTabCount());
		assertNotNull(host.find("Menu"));
		// The selected tab's icon gets a LightingColorFilter adding 0x39a3d7. The unselected one
		// has no filter until a tab is left, when it becomes 0x999999.
		assertEquals(0x39a3d7, tint(bar, 0));
		assertNull(((ImageView) bar.getChildTabViewAt(1).findViewById(R.id.tabsImage)).getColorFilter());
		assertEquals(R.drawable.tab_bg_unselected, shadowOf(bar.getBackground()).getCreatedFromResId());
		int[] tabsAt = new int[2], screenAt = new int[2];
		bar.getLocationInWindow(tabsAt);
		host.find("Banderitsa").getLocationInWindow(screenAt);
		// A larger y for the tab bar means it sits below the screen content.
		assertTrue(tabsAt[1] > screenAt[1]);   // tbp bottom
		// a picked image that the gallery has no row for
		tabs.onActivityResult(Integer.parseInt(GlobalSettings.appId + "2"), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/4242")));

		host.tap("Lifts");
		host.waitForText("Gondola");
		assertNull(host.find("Banderitsa"));
		// Opening the Lifts tab posts data=today to the server.
		assertEquals("today", server.lastForm().get("data"));
		assertEquals(0x999999, tint(bar, 0));
		assertEquals(0x39a3d7, tint(bar, 1));

		// a screen pushed in a tab stays in it, and Back through the tab bar's window goes back in it
		host.tap("Gondola");
		host.waitForText("Vihren hut");
		assertNotNull(host.find("Slopes"));
		long now = SystemClock.uptimeMillis();
		// A BACK press is sent as down and up 50 ms apart into the tab bar's window.
		tabs.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		tabs.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		host.waitForText("Gondola");
		assertNull(host.find("Vihren hut"));
	}

	@Test
	public void tabBarClosesTheSessionWithThePagesSeenAndStartsItAgainOnReturn() {
		openHome();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBarViewController.class);
		intent.putExtra("paramXml", "bars-tabs.xml");
		ActivityController<TabBarViewController> tabs = Robolectric.buildActivity(TabBarViewController.class, intent).setup();
		host.activities.add(tabs.get());
		host.waitForText("Banderitsa");
		String page = ((GenericViewController) GlobalSettings.currentView).avi;

		// Pausing and stopping sends sessionclose, with the avis of the pages seen joined by "::".
		tabs.pause().stop();
		host.settle();
		Map<String, String> close = server.xactions().get(server.xactions().size() - 1);
		assertEquals("sessionclose", close.get("act"));
		assertTrue(Arrays.asList(close.get("pages").split("::")).contains(page));

		// Returning to the foreground sends sessionstart again.
		tabs.restart().start().resume();
		host.settle();
		assertEquals("sessionstart", server.xactions().get(server.xactions().size() - 1).get("act"));
	}

	static int tint(TabWidget bar, int tab) {
		// The tab's icon must have a LightingColorFilter; the colour it adds is returned.
		return ((LightingColorFilter) ((ImageView) bar.getChildTabViewAt(tab).findViewById(R.id.tabsImage)).getColorFilter()).getColorAdd();
	}

	void openHome() {
		host.start();
		host.waitForText("Menu bar, dashboard and tabs");
	}

	static HashMap<String, Object> map(String... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Takes arguments as key, value pairs; an odd count throws on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	Fragment top() {
		ArrayList<Fragment> stack = ((MainActivity) host.current()).fragmentStack;
		return stack.get(stack.size() - 1);
	}

	static void assertFrame(View view, int x, int y, int w, int h) {
		assertEquals("x", x, view.getLeft());
		assertEquals("y", y, view.getTop());
		assertEquals("w", w, view.getWidth());
		assertEquals("h", h, view.getHeight());
	}

	static View firstChild(View view, int depth) {
		// Follows the first child down depth levels; the star's image is three levels down.
		return depth == 0 ? view : firstChild(((ViewGroup) view).getChildAt(0), depth - 1);
	}

	static boolean isIn(View view, View container) {
		// Walks up the parent chain until the parent is no longer a View.
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v == container) return true;
		}
		return false;
	}
}
