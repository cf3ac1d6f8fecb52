/*
 * Activity that shows the "alarm_message" intent extra in a dialog and records itself in
 * GlobalSettings.alarmManagerAlert while it exists. Both buttons cancel notification 112; OK
 * starts Main as a launcher intent, and Dismiss ends the process.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;

public class AlarmManagerAlert extends Activity {
	public AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getIntent().getStringExtra("alarm_message"));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(112);
				Intent i = new Intent(AlarmManagerAlert.this, Main.class);
		        i.setAction(Intent.ACTION_MAIN);
		        i.addCategory(Intent.CATEGORY_LAUNCHER);
		        startActivity(i);
			}});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(112);
				System.exit(0);
			}});
		
		alertDialog.show();
		GlobalSettings.alarmManagerAlert = this;
	}

	@Override
	protected void onDestroy() {
		alertDialog.dismiss();
		// Clears the global only if it still points here, so a newer instance that already
		// registered is left in place.
		if (GlobalSettings.alarmManagerAlert == this)
			GlobalSettings.alarmManagerAlert = null;
		super.onDestroy();
	}
}
