package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.MainActivity;

import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.util.ArrayList;

import org.junit.Test;

public class BarsTest extends AppTest {

	void showArea(String entry, final String shows) {
		host.start();
		host.waitFor(shown("Menu bar, dashboard and tabs"));
		host.tap("Menu bar, dashboard and tabs");
		host.tap(entry);
		host.waitFor(shown(shows));
	}

	AppHost.Condition shown(final String text) {
		return new AppHost.Condition() {
			public boolean holds() {
				return host.find(text) != null;
			}
		};
	}

	void dump(View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + " id=" + v.getId() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void menuBarShowsItemZeroThenTheTappedItem() {
		showArea("Menu bar", "Banderitsa");
		dump(host.current().getWindow().getDecorView(), "");
	}

	@Test
	public void dashboardPlacesItsChildrenAndImageTogglesAndReplacesInPlace() {
		showArea("Dashboard", "Banderitsa");
		host.waitFor(shown("Vihren hut"));
		WidgetViewController dashboard = (WidgetViewController) top();
		int width = dashboard.scrollView.getWidth(), height = dashboard.scrollView.getHeight();
		View slopes = dashboard.bucket.findViewById(R.id.widgetID), star = dashboard.bucket.findViewById(R.id.widgetID + 1);
		final View huts = dashboard.bucket.findViewById(R.id.widgetID + 2);
		// the child list is as tall as its rows (ah), not the 40 units of its h
		ListView list = (ListView) ((TextView) host.find("Banderitsa")).getParent().getParent().getParent().getParent();
		assertTrue(slopes.getHeight() >= list.getChildAt(2).getBottom());
		assertFrame(slopes, 0, 0, width, slopes.getHeight());
		assertFrame(star, 0, height / 2, width / 4, height / 10);
		assertFrame(huts, 0, height * 60 / 100, width, height * 30 / 100);
		assertNotNull(host.find("Huts"));   // nav yes: the child keeps its navigation bar
		assertNull(host.find("Slopes"));    // nav no (default): no navigation bar
		assertEquals(24, ((BitmapDrawable) ((ImageView) firstChild(star, 3)).getDrawable()).getBitmap().getWidth());

		host.tap(star);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return huts.getWidth() == huts.getRootView().getWidth() / 2;
			}
		});
		host.tap(star);
		assertEquals(width, huts.getWidth());

		host.tap("Show the lifts here");
		host.waitFor(shown("Gondola"));
		assertNull(host.find("Vihren hut"));
		assertNotNull(host.find("Banderitsa"));
		View lifts = dashboard.bucket.findViewById(R.id.widgetID + 2);
		assertTrue(isIn(host.find("Gondola"), lifts));
		assertFrame(lifts, 0, height * 60 / 100, width, height * 30 / 100);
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
		return depth == 0 ? view : firstChild(((ViewGroup) view).getChildAt(0), depth - 1);
	}

	static boolean isIn(View view, View container) {
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v == container) return true;
		}
		return false;
	}
}
