// Stand-in for the Facebook Android SDK's DialogError: the error the sign-in stand-in reports.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
