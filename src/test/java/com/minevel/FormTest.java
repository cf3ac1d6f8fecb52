package com.minevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.DataSource;
import com.minevel.GenericViews.FormViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.host.AppTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

public class FormTest extends AppTest {

	FormViewController openForm() {
		host.start();
		host.tap("Forms");
		host.waitForText("Send booking");
		return (FormViewController) GlobalSettings.currentView;
	}

	static String stored(String gid, String key) {
		return UtilitiesClass.getDataFromGID(gid, key, "");
	}

	/** The value view of the form row titled so. */
	View valueOf(String title) {
		View row = (View) host.find(title).getParent().getParent();
		return ((ViewGroup) row.findViewById(R.id.descriptionRelativeLayout)).getChildAt(0);
	}

	/** Drags the wheel by whole items with a slow finger (no fling), through its window. */
	void drag(View wheel, int items) {
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		float x = at[0] + wheel.getWidth() / 2f, y = at[1] + wheel.getHeight() / 2f, d = items * wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		wheel.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, y - d / 2, 0));
		wheel.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y - d, 0));
		wheel.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y - d, 0));
		host.settle();
	}

	Intent lastOutside() {
		return host.outsideIntents.get(host.outsideIntents.size() - 1);
	}

	void takePhoto(int color) {
		host.tap("Photo");
		host.tap("Take a photo");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastOutside().getAction());
		Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		shadowOf(host.current()).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().putExtra("data", photo));
		host.settle();
	}

	@Test
	public void fieldsShowTheirXmlAndKeepTheirValuesUnderTheGid() {
		openForm();
		assertNotNull(host.find("About you"));
		assertNotNull(host.find("Your stay"));
		EditText name = (EditText) host.find("Your name");
		int nameFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		assertEquals(nameFlags, name.getInputType() & nameFlags);
		assertEquals(EditorInfo.IME_ACTION_NEXT, name.getImeOptions());
		EditText phone = (EditText) host.find("Number");
		assertEquals(InputType.TYPE_CLASS_NUMBER, phone.getInputType());
		assertEquals(EditorInfo.IME_ACTION_SEND, phone.getImeOptions());
		EditText password = (EditText) host.find("At least 6 letters");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		EditText message = (EditText) host.find("Hello!");
		int messageFlags = InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		assertEquals(messageFlags, message.getInputType() & messageFlags);
		assertEquals("Hello!", stored("booking", "message"));

		host.tap(name);
		host.type("Ana");
		host.tap(password);
		host.type("secret");
		assertEquals("Ana", stored("booking", "name"));
		assertEquals("secret", stored("booking", "password"));

		host.back();
		host.tap("Forms");
		host.waitForText("Send booking");
		assertEquals("Ana", ((EditText) valueOf("Name")).getText().toString());
		// res yes: the password is asked again
		assertEquals("", ((EditText) valueOf("Password")).getText().toString());
		assertEquals("", stored("booking", "password"));
	}

	@Test
	public void pickerWheelsStoreTheChosenValues() {
		openForm();
		host.tap("Double");
		Dialog picker = ShadowDialog.getLatestDialog();
		WheelView first = (WheelView) picker.findViewById(R.id.first);
		assertEquals(1, first.getCurrentItem());
		assertEquals(View.GONE, picker.findViewById(R.id.second).getVisibility());
		drag(first, 1);
		host.tap("Select");
		assertFalse(picker.isShowing());
		assertEquals("suite", stored("booking", "room"));
		assertNotNull(host.find("Suite"));

		host.tap("2 adults - no children");
		picker = ShadowDialog.getLatestDialog();
		drag(picker.findViewById(R.id.first), -1);
		drag(picker.findViewById(R.id.second), 2);
		host.tap("Select");
		assertEquals("1", stored("booking", "adults"));
		assertEquals("2", stored("booking", "children"));
		assertNotNull(host.find("1 adult - 2 children"));
	}

	@Test
	public void dateFieldStoresThePickedDateInItsFormat() {
		openForm();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar before = Calendar.getInstance();
		host.tap("Arrival");
		DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
		host.tap("+");
		host.tap("OK");
		Calendar after = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, 1);
		after.add(Calendar.DAY_OF_MONTH, 1);
		String arrival = stored("booking", "arrival");
		assertTrue(arrival, Arrays.asList(format.format(before.getTime()), format.format(after.getTime())).contains(arrival));
		assertNotNull(host.find(arrival));
		assertFalse(slider.isShowing());
	}

	@Test
	public void imageFieldSavesThePickedOrTakenImageResized() throws Exception {
		openForm();
		Activity activity = host.current();
		// a picture in the gallery, as the camera app stores it
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(0));
		cursor.close();
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		host.tap("Photo");
		host.tap("Choose from library");
		assertEquals(Intent.ACTION_PICK, lastOutside().getAction());
		assertEquals("image/*", lastOutside().getType());
		shadowOf(activity).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().setData(uri));
		host.settle();
		File saved = new File(activity.getFilesDir(), "photo");
		Bitmap image = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertTrue(Color.red(image.getPixel(32, 24)) > 200 && Color.blue(image.getPixel(32, 24)) < 50);
		assertEquals("&A-IMG&", stored("booking", "photo"));
		assertNotNull(((ImageView) valueOf("Photo")).getDrawable());

		takePhoto(Color.BLUE);
		image = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertTrue(Color.blue(image.getPixel(32, 24)) > 200 && Color.red(image.getPixel(32, 24)) < 50);
		assertEquals("&A-IMG&", stored("booking", "photo"));

		// a square picture, larger than the cell, is shown scaled down too
		for (HashMap<String, Object> e : ((FormViewController) GlobalSettings.currentView).elements) {
			if ("photo".equals(e.get("key"))) e.put("irh", "64");
		}
		takePhoto(Color.GREEN);
		assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getHeight());
		assertTrue(((BitmapDrawable) ((ImageView) valueOf("Photo")).getDrawable()).getBitmap().getWidth() < 64);
	}

	@Test
	public void pickedItemsThatAreNoPicturesLeaveTheFieldAsItWas() throws Exception {
		openForm();
		Activity activity = host.current();
		// the gallery answers with an item it has no row for
		host.tap("Photo");
		host.tap("Choose from library");
		shadowOf(activity).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/4242")));
		host.settle();
		// a file that is no picture, which the device's decoder does not read
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "notes.jpg");
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(0));
		cursor.close();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
		host.tap("Photo");
		host.tap("Choose from library");
		shadowOf(activity).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().setData(uri));
		host.settle();
		assertEquals("", stored("booking", "photo"));
		assertTrue(GlobalSettings.currentView instanceof FormViewController);
	}

	@Test
	public void anEmptyFormShowsEmpty() {
		host.start();
		HashMap<String, Object> configs = new HashMap<String, Object>();
		configs.put("vt", "fr");
		configs.put("title", "Nothing to fill");
		push("fr", configs, null);
		host.waitForText("Nothing to fill");
	}

	@Test
	public void multipartBodyGivesEachFieldItsPart() throws Exception {
		host.start();
		DataSource.DataRequest request = new DataSource.DataRequest();
		request.data = new HashMap<String, Object>();
		request.data.put("name", "Ana");
		request.data.put("photo", new byte[] { 1, 2, 3 });
		request.data.put("room", "double");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object part : DataSource.postBuilder(request)) body.write((byte[]) part);
		String text = body.toString("ISO-8859-1");
		assertTrue(text.startsWith("--" + GlobalSettings.boundary + "\r\nContent-Disposition: form-data; name=\""));
		// after each delimiter the next part's headers, after the last one nothing
		String[] parts = text.split("\r\n--" + GlobalSettings.boundary, -1);
		for (int i = 1; i < parts.length - 1; i++) assertTrue(parts[i], parts[i].startsWith("\r\nContent-Disposition: form-data; name=\""));
		assertEquals("\r\n", parts[parts.length - 1]);
		assertTrue(text.contains("name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Transfer-Encoding: image/jpg\r\n\r\n\u0001\u0002\u0003\r\n--"));
		assertTrue(text.contains("name=\"room\"\r\n\r\ndouble\r\n--"));
	}

	@Test
	public void requiredFieldStopsTheSubmitWithItsMessage() {
		openForm();
		host.tap("Send booking");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Please enter your name", shadowOf(alert).getMessage().toString());
		assertFalse(server.requests().contains("POST /d/form-sent.xml"));
		assertTrue(GlobalSettings.currentView instanceof FormViewController);
	}

	@Test
	public void everyValidatingNavigationChecksTheRequiredFields() {
		FormViewController form = openForm();
		for (String a : new String[] { "plv:", "rv:", "rlv:", "mv:", "mlv:" }) {
			HashMap<String, Object> element = new HashMap<String, Object>();
			element.put("a", a);
			element.put("pr", "form-sent.xml");
			ActionManager manager = new ActionManager();
			manager.performAction(manager.actionFromDictionary(element), form);
			host.settle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a, "Please enter your name", shadowOf(alert).getMessage().toString());
			alert.dismiss();
		}
		assertFalse(server.requests().contains("POST /d/form-sent.xml"));

		// p: does not validate on a form without validate yes; the note form has it
		host.tap("Quick note");
		host.tap("Send note");
		assertEquals("Please write a note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(server.requests().contains("POST /d/form-sent.xml"));
	}

	@Test
	public void submitPostsTheFormAndShowsWhatTheServerReceived() throws Exception {
		openForm();
		host.tap("Your name");
		host.type("Ana");
		takePhoto(Color.BLUE);
		host.tap("Send booking");
		host.waitForText("Received");
		assertTrue(GlobalSettings.currentView instanceof ListViewController);

		Map<String, String> form = server.lastForm();
		assertEquals("booking", form.get("data"));
		assertEquals("Ana", form.get("name"));
		assertEquals("Hello!", form.get("message"));
		assertEquals("double", form.get("room"));
		assertEquals("2", form.get("adults"));
		assertEquals("0", form.get("children"));
		assertEquals("mobileapp", form.get("client"));
		byte[] photo = server.lastFiles().get("photo");
		assertArrayEquals(Files.readAllBytes(new File(host.current().getFilesDir(), "photo").toPath()), photo);
		assertNotNull(host.find("Ana"));
		assertNotNull(host.find("image (" + photo.length + " bytes)"));
	}

	@Test
	public void everySectionStartsWithAFirstCell() {
		FormViewController form = openForm();
		Map<String, Object> shapes = new HashMap<String, Object>();
		for (HashMap<String, Object> e : form.elements) {
			if (!"g".equals(e.get("type"))) shapes.put((String) e.get("title"), e.get("groupedType"));
		}
		Map<String, Object> expected = new HashMap<String, Object>();
		for (String t : new String[] { "Name", "Room", "Send booking" }) expected.put(t, "first");
		for (String t : new String[] { "Phone", "Password", "Guests", "Arrival" }) expected.put(t, "middle");
		for (String t : new String[] { "Message", "Photo", "Quick note" }) expected.put(t, "last");
		assertEquals(expected, shapes);

		host.tap("Quick note");
		host.waitForText("Send note");
		form = (FormViewController) GlobalSettings.currentView;
		assertEquals("single", form.elements.get(1).get("groupedType"));
		assertEquals("single", form.elements.get(3).get("groupedType"));
	}

	@Test
	public void aFormWithoutGidSendsItsValues() {
		openForm();
		host.tap("Quick note");
		host.waitForText("Send note");
		host.tap("A few words");
		host.type("Back at six");
		assertEquals("Back at six", stored("default", "note"));
		host.tap("Send note");
		host.waitForText("Received");
		assertEquals("note", server.lastForm().get("data"));
		assertEquals("Back at six", server.lastForm().get("note"));
		assertNotNull(host.find("Back at six"));
	}
}
