/*
 * Base for ad adapters: initialize has to create adView, while start, pause, resume and stop do
 * nothing unless overridden.
 */
package com.minevel.AdManager;

import android.view.View;

public abstract class GenericAdAdapter
{
	public View adView;
	public int size;
	public int refreshInterval;
	public AdManager delegate;
	
	public abstract void initialize();
	
	public void start() {}
	
	public void pause() {}
	
	public void resume() {}
	
	public void stop() {}
}
