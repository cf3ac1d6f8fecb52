// Stand-in for zxing's camera scanner (com.google.zxing.client.android.CaptureActivity), which no
// registry serves and which needs a camera: it shows nothing and answers at once. If a text was
// handed to it in scannedText (by a test or the host), it returns that text as a QR code scan and
// clears the field; otherwise the scan is cancelled.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	public static String scannedText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (scannedText != null) {
			Intent result = new Intent("com.google.zxing.client.android.SCAN");
			result.putExtra("SCAN_RESULT", scannedText);
			result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
			scannedText = null;
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
