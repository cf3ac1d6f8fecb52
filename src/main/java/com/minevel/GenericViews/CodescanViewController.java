/*
 * A screen that shows either configured HTML or a default page with a button that launches the QR
 * scanner, then acts on what was scanned. configureChild builds the page. Its minevel-act link is
 * routed through ActionManager with this controller as target, which reaches startListening.
 * startListening registers the controller in GlobalSettings and starts the scanner activity for a
 * result. processResult takes that result: it decodes the text in checkQRType into an app action
 * or a new contact, then leaves the screen through popBack. The canceled flag records whether the
 * last scan was abandoned, for callers of getState.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

public class CodescanViewController extends GenericViewController
{
	WebView webView;
	/**
	 * True only after a canceled scan. A successful scan or setState resets it.
	 */
	boolean canceled = false;

	public CodescanViewController(Intent gIntent)
	{
		super(gIntent);
	}

	public View initializeChild()
	{

		webView = new WebView(parentActivity);

		// In test mode the app cache is off, so content edits show up on reload.
		if (GlobalSettings.testMode)
			webView.getSettings().setAppCacheEnabled(false);

		// Enable JavaScript and plugins
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		// Turn on the scrollbars for the webview
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);

		// Show JavaScript alerts as native alerts
		webView.setWebChromeClient(new WebChromeClient() {
			// Page alerts become native alerts through this controller's alert_, and confirm lets
			// the script continue.
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				ArrayList<String> alert = new ArrayList<String>();
				alert.add(message);

				alert_(alert);
				result.confirm();

				return true;
			}
		});

		// Do not let webview open a real browser
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("minevel-act")) {
					ActionManager.Action act = new ActionManager.Action();

					Uri myUri = Uri.parse(url);

					if (myUri.getHost() != null)
						act.action = myUri.getHost().replace(".", "_");

					if (myUri.getQuery() != null) {
						act.params = myUri.getQuery().replace("%20", " ");
						if (!act.action.endsWith("_"))
							act.action += "_";
					}

					// Targeting this controller lets the page's startListening link call back into
					// it.
					act.target = CodescanViewController.this;
					ActionManager newAction = new ActionManager();
					newAction.performAction(act);
				} else
					view.loadUrl(url);

				return true;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		// Taps give the WebView focus so the page can take keyboard input. Returning false still
		// lets the WebView handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus())
						v.requestFocus();
					break;
				}

				return false;
			}
		});

		return webView;
	}

	public String[] padSettings() {
		return null;
	}

	public void configureChild()
	{
		String html = "";

		// Check for custom HTML
		if (getVarValueString(configs, configs, "cv", "no").equals("yes")
				&& configs.get("content") != null)
		{
			html = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/></head><body><div id='appc-header'></div><div id='appc-content'>";
			html += getString(configs, "content");
			html += "</div><div id='appc-footer'></div></body></html>";

			// Load new HTML
			webView.loadDataWithBaseURL("file:///android_asset/", html,
					"text/html", "UTF-8", null);
		} 
		else
		{
			// Build the default scanner page
			html = "<html><head><title>QR Code Scanner</title><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/>";

			// Add CSS
			html += "<style type=\"text/css\">";
			html += "body {font-size: 14;}";
			html += "#fireupbutton{";
			html += "moz-border-radius: 10px; -webkit-border-radius: 10px;";
			html += "border: 2px solid #CCCCCC;";
			html += "padding: 5px;";
			html += "margin-top: 50; display: inline-block;";
			html += "text-align: center;";
			html += "margin-left: auto; margin-right: auto;}";
			html += "A:link {color: black; text-decoration:none}";
			html += "A:visited {color: black; text-decoration:none}";
			html += "</style></head>";

			html += "<body bgcolor='white'><div id='appc-header'></div><div align='center' id='appc-content'>";
			html += "<div id='appc-image'>";
		
			html += "<img width=310 src='";
			// On retina screens the image name gets "@2x" appended.
			html += (ImageUtilities.hasRetina()) ? "pictureframe.png@2x' />" : "pictureframe.png' />";
			html += "</div>";
			
			html += "<div style='vertical-align: bottom;display:table-cell;'><span id='fireupbutton'>";
			// This link goes through shouldOverrideUrlLoading and becomes the action
			// "startListening".
			html += "<a href='minevel-act://startListening'>Fire up QR scanner</a>";
			html += "</span></div></div>";

			html += "<div id='appc-footer'></div></body></html>";

			// Load new HTML
			webView.loadDataWithBaseURL("file:///android_asset/", html,
					"text/html", "UTF-8", null);
		}
		
		// With as set to "yes", the scanner launches as soon as the page is configured, without a
		// tap.
		if (getVarValueString(configs, configs, "as", "no").equals("yes"))
			startListening(null);
	}
	
	public void startListening(ArrayList<String> params)
	{
		// Stored before launching the scanner; processResult clears it again when this kind of
		// controller is the current view.
		GlobalSettings.codeScanActivity = this;

		// Fire up camera app
		if (parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			FragmentActivity activity = null;
			
			// When a tab bar activity exists, it starts the scanner and so receives the result.
			if (GlobalSettings.tabBarView != null)
				activity = GlobalSettings.tabBarView;
			else
				activity = parentActivity;
			
			Intent intent = new Intent(activity, CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			// The request code is appId's digits followed by 0: appId "123" gives 1230. A
			// non-numeric appId makes parseInt throw.
			activity.startActivityForResult(intent, Integer.parseInt(GlobalSettings.appId + "" + 0));
		}
	}

	/**
	 * Only OK and CANCELED are handled; any other result code leaves state and screen unchanged.
	 */
	public void processResult(int resultCode, Intent intent)
	{
		if (GlobalSettings.currentView instanceof CodescanViewController)
			GlobalSettings.codeScanActivity = null;

		if (resultCode == Activity.RESULT_OK)
		{
			canceled = false;
			// The scan is handled before popBack, so its actions target the view that is current
			// before the pop.
			checkQRType(intent.getStringExtra("SCAN_RESULT"));
			
			popBack();
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			canceled = true;
			popBack();
		}
	}
	
	public void setState()
	{
		canceled = false;
	}
	
	public boolean getState()
	{
		return canceled;
	}
	
	/**
	 * The pop happens unless ap is set to something other than "yes". The inherited uri field is
	 * cleared along with it.
	 */
	public void popBack()
	{
		// Go back to wherever you were
		if (getVarValueString(configs, configs, "ap", "yes").equals("yes"))
		{
			ActionManager.Action newAction = new ActionManager.Action();
        	newAction.action = "pop";
	
        	ActionManager newActionManager = new ActionManager();
			newActionManager.performAction(newAction, GlobalSettings.currentView);
			uri = null;
		}
	}

	/**
	 * Each result type maps to an action code plus "::"-joined params, or, for address books, to a
	 * new contact.
	 */
	public void checkQRType(String contents)
	{

		// Check type of serialized QR code and do what needs to be done

		ParsedResult result = parseResult(contents);
		ParsedResultType type = result.getType();

		if (type.equals(ParsedResultType.ADDRESSBOOK))
		{
			// VCard name
			AddressBookParsedResult addressResult = (AddressBookParsedResult) result;

			String[] addresses = addressResult.getAddresses();
			String address = null;

			// Only the first address is kept for the contact.
			if (addresses != null && addresses.length >= 1)
				address = addresses[0];

			addContact(addressResult.getNames(),
					addressResult.getPhoneNumbers(), addressResult.getEmails(),
					addressResult.getNote(), address, addressResult.getOrg(),
					addressResult.getTitle(), addressResult.getURL(),
					addressResult.getBirthday());

			addresses = null;
		} else if (type.equals(ParsedResultType.URI))
		{
			// Open the scanned URI
			URIParsedResult uri = (URIParsedResult) result;

			ActionManager.Action newAction = new ActionManager.Action();
			newAction.action = "url_";
			newAction.params = uri.getURI();

			ActionManager newActionManager = new ActionManager();
			newActionManager.performAction(newAction, GlobalSettings.currentView);
		} 
		else if (type.equals(ParsedResultType.SMS))
		{
			SMSParsedResult sms = (SMSParsedResult) result;
			String numbers = "";

			// Numbers are joined with ";" and the final separator is cut off: ["111","222"] gives
			// "111;222".
			for (String number : sms.getNumbers())
				numbers += number + ";";
			
			numbers = numbers.substring(0, numbers.length() - 1);

			String body = sms.getBody();
			ActionManager.Action newAction = new ActionManager.Action();

			// A body switches to "sms_b_" with params "numbers::body". Without a body, it is
			// "sms_" with the numbers alone.
			if (body != null)
			{
				newAction.action = "sms_b_";
				newAction.params = numbers + "::" + body;
			} 
			else
			{
				newAction.action = "sms_";
				newAction.params = numbers;
			}

			ActionManager newActionManager = new ActionManager();
			newActionManager.performAction(newAction, GlobalSettings.currentView);
		}
		else if (type.equals(ParsedResultType.EMAIL_ADDRESS))
		{
			EmailAddressParsedResult email = (EmailAddressParsedResult) result;
			String addr = email.getEmailAddress();
			String subject = email.getSubject();
			String body = email.getBody();

			ActionManager.Action newAction = new ActionManager.Action();

			// The subject is needed for any longer form. A body without a subject falls through to
			// "e_", which carries the address only.
			if (body != null && subject != null)
			{
				newAction.action = "e_t_b_";
				newAction.params = addr + "::" + subject + "::" + body;
			} else if (subject != null)
			{
				newAction.action = "e_t_";
				newAction.params = addr + "::" + subject;
			} else
			{
				newAction.action = "e_";
				newAction.params = addr;
			}

			ActionManager newActionManager = new ActionManager();
			newActionManager.performAction(newAction, GlobalSettings.currentView);
		}
		else if (type.equals(ParsedResultType.TEL))
		{
			TelParsedResult tel = (TelParsedResult) result;
			ActionManager.Action newAction = new ActionManager.Action();
			newAction.action = "call_";
			newAction.params = tel.getNumber();

			ActionManager newActionManager = new ActionManager();
			newActionManager.performAction(newAction, GlobalSettings.currentView);
		} 
		else
		{
			// parseResult turns every type not handled above into a TextParsedResult, so this cast
			// holds.
			TextParsedResult text = (TextParsedResult) result;
			String posact = text.getText();

			if (posact.startsWith("minevel-act"))
			{
				ActionManager.Action act = new ActionManager.Action();
				if (posact.indexOf("?") != -1) {
					act.action = posact.substring(
							posact.indexOf("://") + 3, posact.indexOf("?"));
					act.action = act.action.replace(".", "_");
					act.params = posact.substring(posact.indexOf("?") + 1);
					act.params = act.params.replace("%20", " ");
					if (!act.action.endsWith("_"))
						act.action += "_";
				} else {
					act.action = posact.substring(posact.indexOf("://") + 3,
							posact.length());
				}

				act.target = GlobalSettings.currentView;
				ActionManager newAction = new ActionManager();
				newAction.performAction(act);
			}
		}
	}

	/**
	 * The text is wrapped as a QR result with no raw bytes or points. Types other than the six
	 * that checkQRType handles are turned into plain text.
	 */
	private static ParsedResult parseResult(String rawResult) {
		ParsedResult result = ResultParser.parseResult(new com.google.zxing.Result(rawResult, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
		switch (result.getType()) {
		case ADDRESSBOOK: case URI: case SMS: case EMAIL_ADDRESS: case TEL: case TEXT:
			return result;
		default: // the types checkQRType doesn't handle are read as text
			return new TextParsedResult(rawResult, null);
		}
	}

	/**
	 * Builds one batch: a raw contact with null account type and name, followed by data rows that
	 * point back to it. Only the first name is used, and a null names array gives a null display
	 * name.
	 */
	final void addContact(String[] names, String[] phoneNumbers,
			final String[] emails, final String note, final String address,
			final String org, final String title, final String website,
			final String birthday) {
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// The list is empty here, so this index is 0. That matches the literal 0 back-reference
		// used by the later rows.
		int rawContactInsertIndex = operationList.size();
		operationList.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		operationList.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME,
						names != null ? names[0] : null).build());

		// At most three phone numbers are stored: five numbers keep the first three. Emails use
		// the same cap.
		int numberCount = phoneNumbers == null ? 0 : Math.min(
				phoneNumbers.length, 3);
		for (int x = 0; x < numberCount; x++) {
			operationList
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
									0)
							.withValue(ContactsContract.Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, phoneNumbers[x])
							.withValue(Phone.TYPE, Phone.TYPE_MAIN).build());
		}

		numberCount = emails == null ? 0 : Math.min(emails.length, 3);
		for (int x = 0; x < numberCount; x++) {
			operationList
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
									0)
							.withValue(ContactsContract.Data.MIMETYPE,
									Email.CONTENT_ITEM_TYPE)
							.withValue(Email.DATA, emails[x])
							.withValue(Email.TYPE, Email.TYPE_OTHER).build());
		}

		// Note, address, organisation, website and birthday rows are added even when their values
		// are null.
		operationList
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(ContactsContract.Data.MIMETYPE,
								Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, note).build());

		operationList
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(ContactsContract.Data.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(StructuredPostal.FORMATTED_ADDRESS, address)
						.build());

		operationList
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(ContactsContract.Data.MIMETYPE,
								Organization.CONTENT_ITEM_TYPE)
						.withValue(Organization.COMPANY, org)
						.withValue(Organization.TITLE, title).build());

		operationList
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(ContactsContract.Data.MIMETYPE,
								Website.CONTENT_ITEM_TYPE)
						.withValue(Website.URL, website).build());

		operationList
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(ContactsContract.Data.MIMETYPE,
								Event.CONTENT_ITEM_TYPE)
						.withValue(Event.START_DATE, birthday)
						.withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());

		try
		{
			// All rows are applied as one batch, and res[0] is the raw contact insert. Any
			// exception is reported as "Contact not added".
			ContentProviderResult[] res = parentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			
			if (res != null && res[0] != null)
			{
				UtilitiesClass.DebugLog("URI added contact:" + res[0].uri);
				Toast.makeText(parentActivity, "Contact added", Toast.LENGTH_SHORT).show();
			} 
			else
				Toast.makeText(parentActivity, "Contact not added", Toast.LENGTH_SHORT).show();
		} 
		catch (Exception e)
		{
			Toast.makeText(parentActivity, "Contact not added", Toast.LENGTH_SHORT).show();
			UtilitiesClass.DebugLog(e.getMessage());
		}
	}
}
