/*
 * Drives the gallery screens end to end under Robolectric. Each test starts the app through the
 * inherited host, reaches a photo grid, paged grid, slideshow or cover flow by tapping labels, and
 * then checks which picture files the inherited server was asked for. Pictures are named
 * gallery-N.png with N counted from 1, so the cell at adapter position p shows picture p + 1; that
 * is why visible positions are compared with picture numbers plus one. Looper time is advanced
 * with idle so that delayed loading work runs, and waits poll the host until a condition holds.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.CoverFlow.CoverFlow;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.PhotoGalleryView;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.Utilities.ImageManager;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

public class GalleryTest extends AppTest {

	/** Android's media provider, which the media scanner hands the saved picture to. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Set by call to the arg it was given. It is volatile so that the polling condition in the
		 * save test sees a write made on any thread.
		 */
		static volatile String scanned;

		/**
		 * Records only the argument of the most recent call, whatever the method name. It returns
		 * an empty Bundle so the caller never gets null back.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			return new Bundle();
		}

		/**
		 * The remaining provider methods do nothing: onCreate reports success, and the others
		 * return null or zero.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * The taps run in order, so each label must be on the screen that the previous tap opened.
	 */
	void open(String... taps) {
		host.start();
		host.tap("Gallery and cover flow");
		for (String tap : taps) host.tap(tap);
	}

	<T extends View> T find(Class<T> cls) {
		// Searches from the current screen's root view, so it works only while
		// GlobalSettings.currentView is a GenericViewController.
		return find(((GenericViewController) GlobalSettings.currentView).getView(), cls);
	}

	/**
	 * Depth-first search that returns the first view, in child order, that is an instance of cls,
	 * starting with the view itself. A view that is not a group and does not match yields null.
	 */
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) return cls.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Moves the main looper's clock forward by ms so that posted and delayed tasks run, then lets
	 * the host settle whatever work those tasks started.
	 */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	boolean requested(int picture) {
		// The request string must match exactly, with the GET verb and the /d/ prefix.
		return server.requests().contains("GET /d/gallery-" + picture + ".png");
	}

	void waitForPicture(final int picture) {
		// Blocks until the server has recorded the GET for that picture number.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return requested(picture);
			}
		});
	}

	static String processed(ViewGroup grid, int cell) {
		// The tests read "0" as not yet loaded and "1" as loaded. cell is a child index of the
		// grid, so it equals the adapter position only while the first row is at the top.
		return (String) grid.getChildAt(cell).findViewById(R.id.image).getTag(R.id.imageProcessed);
	}

	String title() {
		// For the slideshow this reads like "5 of 15".
		return ((TextView) ((GenericViewController) GlobalSettings.currentView).getView().findViewById(R.id.navigationBarTitle)).getText().toString();
	}

	/** A finger moving over the view, stopping before it lifts (no fling). */
	void drag(View view, float x0, float y0, float x1, float y1) {
		// The coordinates are relative to the view, so its window location is added before the
		// events are sent to the root view.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// Ten moves, 10 ms of looper time apart, walk from the start to the end point in tenths.
		// For example, going from y 900 to y 100, the fourth move lands at 900 + (100 - 900) * 4 /
		// 10 = 580.
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0] + x0 + (x1 - x0) * i / 10, at[1] + y0 + (y1 - y0) * i / 10, 0));
		}
		// The 200 ms pause before the lift lets the touch velocity die down, so lifting does not
		// start a fling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
	}

	@Test
	public void gridLoadsItsThumbnailsAndRunsTheActionOfTheTappedCell() {
		// The grid shows only part of its 15 cells, so the last visible position must lie between
		// 3 and 13. Nothing is fetched before the looper is idled.
		open("Photo grid");
		final PhotoGalleryView grid = find(PhotoGalleryView.class);
		final int last = grid.getLastVisiblePosition();
		assertTrue(last >= 3 && last < 14);
		assertNotNull(host.find("Red"));
		assertEquals("0", processed(grid, 0));
		assertFalse(requested(1));

		// After two seconds of looper time, pictures 1 to last + 1 are fetched and both the first
		// and last visible cells become "1". Picture last + 2 is never asked for.
		idle(2000);
		waitForPicture(last + 1);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return "1".equals(processed(grid, 0)) && "1".equals(processed(grid, last));
			}
		});
		assertFalse(requested(last + 2));

		// Reopening the grid reuses the pictures already loaded: the first cell is processed at
		// once, and the request count does not change.
		host.back();
		host.tap("Photo grid");
		int asked = server.requests().size();
		assertEquals("1", processed(find(PhotoGalleryView.class), 0));
		assertEquals(asked, server.requests().size());

		// Tapping Purple runs that cell's action, which posts the slideshow request and opens a
		// screen with a Play button.
		host.tap("Purple");
		assertTrue(server.requests().contains("POST /d/gallery-slideshow.xml"));
		assertNotNull(host.find("Play"));
	}

	@Test
	public void picturesOfRowsAndPagesThatLeaveTheScreenAreDroppedFromTheQueue() {
		open("Photo grid");
		ImageManager.PhotosQueue queue = GlobalSettings.imageManager.photosQueue;
		PhotoGalleryView grid = find(PhotoGalleryView.class);
		int first;
		// holding the queue keeps the loader waiting (it takes requests under the queue's lock)
		synchronized (queue) {
			// While the lock is held, the queue holds one request per visible cell. The drag then
			// scrolls those rows away before the loader can take any of them.
			idle(2000);
			assertEquals(grid.getLastVisiblePosition() + 1, queue.size());
			drag(grid, 160, 900, 160, 100);
			// the host's window is not in touch mode, so the grid later goes back to its selected first cell
			first = grid.getFirstVisiblePosition();
		}
		// Pictures of rows that left the screen, 1 to first, are never fetched. Those from first +
		// 1 through 15 are.
		assertTrue(first > 3);
		waitForPicture(15);
		for (int picture = 1; picture <= first; picture++) assertFalse(requested(picture));
		for (int picture = first + 1; picture <= 15; picture++) assertTrue(requested(picture));

		host.back();
		// The same holds for pages. The first page, pictures 1 to 3, is swiped away before it
		// loads, and the next page's pictures, starting at 4, are fetched.
		host.tap("Paged grid");
		ViewFlow flow = find(ViewFlow.class);
		synchronized (queue) {
			idle(2000);
			drag(flow, 300, 100, 40, 100);
			idle(1000);
		}
		waitForPicture(6);
		for (int picture = 1; picture <= 3; picture++) assertFalse(requested(picture));
		assertTrue(requested(4));
	}

	@Test
	public void pagedGridShowsPagesOfRowsTimesColumnsAndLoadsEachPageWhenShown() {
		open("Paged grid");
		ViewFlow flow = find(ViewFlow.class);
		// The adapter has three pages. Each page item is a list, with 3 entries on the first page
		// and 2 on the last.
		assertEquals(3, flow.getAdapter().getCount());
		assertEquals(3, ((List<?>) flow.getAdapter().getItem(0)).size());
		assertEquals(2, ((List<?>) flow.getAdapter().getItem(2)).size());
		assertFalse(requested(1));

		// Only the shown page loads: pictures up to 3 are fetched, and 4 is not.
		idle(2000);
		waitForPicture(3);
		assertFalse(requested(4));

		// A 260 px leftward drag moves to adapter index 1, whose pictures 4 to 6 load while 7 does
		// not.
		drag(flow, 300, 100, 40, 100);
		idle(1000);
		assertEquals(1, flow.mCurrentAdapterIndex);
		waitForPicture(6);
		assertFalse(requested(7));
	}

	@Test
	public void aPageScrolledDownLoadsThePicturesItShows() {
		host.start();
		// Builds the config and twelve elements by hand, each element's i key pointing at gallery
		// picture 1 to 12, and pushes them as a screen of view type p.
		HashMap<String, Object> configs = new HashMap<String, Object>();
		for (String[] kv : new String[][] { { "vt", "p" }, { "title", "Tall pages" }, { "r", "6" }, { "c", "1" }, { "isw", "300" }, { "ish", "300" } })
			configs.put(kv[0], kv[1]);
		ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		for (int picture = 1; picture <= 12; picture++) {
			HashMap<String, Object> element = new HashMap<String, Object>();
			element.put("i", "http://127.0.0.1:8765/d/gallery-" + picture + ".png");
			elements.add(element);
		}
		push("p", configs, elements);
		PhotoGalleryView page = find(PhotoGalleryView.class);
		// Scrolling before any idle means loading starts from the first visible position. Picture
		// 1, which is off screen, is never requested.
		page.setSelection(3);
		host.settle();
		int first = page.getFirstVisiblePosition();
		assertTrue(first > 0);
		idle(2000);
		waitForPicture(first + 1);
		assertFalse(requested(1));
	}

	@Test
	public void slideshowOpensAtTheTappedPictureAndPlaysAndTogglesItsBars() throws Exception {
		open("Slideshow");
		// Opened from the menu, the slideshow starts at the first picture. Opened by tapping
		// Purple in the grid, it starts at the fifth, whose element has itm g5.
		assertEquals("1 of 15", title());

		host.back();
		host.tap("Photo grid");
		host.tap("Purple");
		assertEquals("5 of 15", title());
		ViewFlow flow = find(ViewFlow.class);
		assertEquals("g5", ((HashMap<?, ?>) flow.getSelectedView().findViewById(R.id.image).getTag(R.id.listItem)).get("itm"));
		waitForPicture(5);

		// One tap on the shown picture hides the bars, title included, and a second tap brings
		// them back.
		host.tap(flow.getSelectedView());
		assertNull(host.find("5 of 15"));
		host.tap(flow.getSelectedView());
		assertNotNull(host.find("5 of 15"));

		// Play advances the slideshow to 6 of 15, and the second Play stops it. After 2.5 s of
		// real time, the title and adapter index 5 are unchanged.
		host.tap("Play");
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return title().equals("6 of 15");
			}
		});
		host.tap("Play");
		Thread.sleep(2500);
		host.settle();
		assertEquals("6 of 15", title());
		assertEquals(5, flow.mCurrentAdapterIndex);
	}

	@Test
	public void savePicSavesTheShownPictureAndSharePicHandsItToTheShareDialog() throws Exception {
		// Registers MediaProvider under the media authority so that the scanner's call after a
		// save reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		open("Photo grid", "Purple");
		waitForPicture(5);

		host.tap("Save");
		// Save first asks for confirmation. After Yes, the test waits for both the "Photo saved"
		// toast and the provider call.
		assertEquals("Save to my photos?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		host.tap("Yes");
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return "Photo saved".equals(ShadowToast.getTextOfLatestToast()) && MediaProvider.scanned != null;
			}
		});
		// Exactly one png lands in external Pictures. Its pixel at (10, 10) is the purple of
		// picture 5, and its path is what the scanner received.
		File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertEquals(Color.rgb(150, 50, 170), BitmapFactory.decodeFile(saved[0].getPath()).getPixel(10, 10));
		assertEquals(saved[0].getPath(), MediaProvider.scanned);

		host.tap("Share");
		assertTrue(ShadowDialog.getLatestDialog() instanceof SocialShareDialog);
		// The dialog keeps the shared item in a private field, read here through reflection. It
		// carries the fifth element's title, image URL and item id.
		Field field = SocialShareDialog.class.getDeclaredField("shareItem");
		field.setAccessible(true);
		HashMap<?, ?> shared = (HashMap<?, ?>) field.get(ShadowDialog.getLatestDialog());
		assertEquals("Purple picture", shared.get("title"));
		assertEquals("http://127.0.0.1:8765/d/gallery-5.png", shared.get("itemimage"));
		assertEquals("g5", shared.get("itemid"));
		ShadowDialog.getLatestDialog().dismiss();

		// a picture that can't be had leaves no empty file
		((GenericViewController) GlobalSettings.currentView).elements.get(4).put("i", "http://127.0.0.1:8765/d/gallery-lost.png");
		// The element at index 4 now points at a picture the server cannot supply.
		host.tap("Save");
		host.tap("Yes");
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return server.requests().contains("GET /d/gallery-lost.png");
			}
		});
		// Busy-waits one second of wall time, settling the host on each pass, so that a late write
		// would show up before the file count is checked.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; host.settle()) {
		}
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles().length);
	}

	@Test
	public void coverFlowShowsTheElementImagesAndRunsTheActionOfTheCentredOne() {
		open("Cover flow");
		CoverFlow flow = find(CoverFlow.class);
		// The centred item starts as the first element, g1.
		View centred = flow.getSelectedView();
		assertEquals("g1", ((HashMap<?, ?>) centred.getTag(R.id.listItem)).get("itm"));
		assertNotNull(host.find("Red"));
		ViewGroup.LayoutParams image = centred.findViewById(R.id.ImageView).getLayoutParams();
		// The test expects the image view to be 120 wide and 135 tall, written as 90 + 45.
		assertEquals(120, image.width);
		assertEquals(90 + 45, image.height);
		waitForPicture(1);

		// an item beside the centre slides to it; tapped there, it runs its action
		host.tap("Green");
		// The first tap on Green only slides g2 to the centre. The second tap, on the now-centred
		// item, runs its action, which opens the slideshow at 2 of 15.
		assertEquals("g2", ((HashMap<?, ?>) flow.getSelectedView().getTag(R.id.listItem)).get("itm"));
		host.tap("Green");
		assertEquals("2 of 15", title());
	}
}
