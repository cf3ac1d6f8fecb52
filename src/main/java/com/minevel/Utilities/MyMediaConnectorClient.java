/*
 * Scans a single file path into the media store. setScanner must hand over the connection before
 * it connects, because connecting starts the scan of path and the finished scan disconnects it.
 */
package com.minevel.Utilities;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

public class MyMediaConnectorClient implements MediaScannerConnectionClient {
	
	String path;
	MediaScannerConnection scanner;
	
	public MyMediaConnectorClient(String path) {
		this.path = path;
	}
	
	public void setScanner(MediaScannerConnection scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(path, null);
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}
}
