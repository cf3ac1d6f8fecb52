/*
 * Minimal controller that keeps the intent's "paramXml" and "viewType" extras and shows the
 * viewType string in a TextView, with no configuration and no pad settings.
 */
package com.minevel.Main;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;

public class Test extends GenericViewController {
	
	String viewType;
	
	public Test(Intent curIntent){
		paramXml = curIntent.getStringExtra("paramXml");
		viewType = curIntent.getStringExtra("viewType");
	}
	
	@Override
	public View initializeChild() {
		TextView tv = new TextView(parentActivity);
		tv.setText(viewType);
		return tv;
	}

	@Override
	public void configureChild() {}
	
	@Override
	public String[] padSettings() {return null;}
}
