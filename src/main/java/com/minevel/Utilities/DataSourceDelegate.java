/*
 * Callbacks that report either the loaded XML text or a failure.
 */
package com.minevel.Utilities;

public interface DataSourceDelegate {
	public void dataLoaded(String xml);
	public void failed();
}
