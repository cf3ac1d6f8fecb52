/*
 * A single callback, doneLoading, with no arguments and no result.
 */
package com.minevel.Utilities;

public interface SplashScreenDelegate {
	public void doneLoading();
}
