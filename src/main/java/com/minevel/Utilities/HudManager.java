/*
 * Shows and hides one shared "Loading..." progress dialog kept in a static field. showHud posts
 * creation to the given Activity's UI thread, so isDisplayed stays false until that runs; hideHud
 * cancels the dialog and clears the field.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class HudManager {
	static ProgressDialog progress = null;
	
	public static boolean isDisplayed() {
		if(progress == null) return false;
		else return true;
	} 
	
	public static void showHud (final Context currentView) {
		((Activity)currentView).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress = ProgressDialog.show(currentView, "", "Loading...", true, false);
			}
		});
	}
	
	public static void hideHud () {
		if(progress != null) {
			progress.cancel();
			progress = null;
		}
	}
}
