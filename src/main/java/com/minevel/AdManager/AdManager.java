/*
 * Builds one banner ad view through an adapter picked by GlobalSettings.adn and places it at the
 * top or bottom of the screen. It then resizes the main layout around the banner and starts the
 * adapter with the banner hidden. The adapter holds this manager as its delegate and shows the
 * banner by calling didReceiveAd. Pause, resume and stop calls are passed on to the same adapter.
 */
package com.minevel.AdManager;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

public class AdManager
{
	MainActivity parentActivity;
	GenericAdAdapter adAdapter;
	boolean isTop;
	boolean bannerIsVisible;
	
	public AdManager(MainActivity parent_Activity, RelativeLayout backgroundLayout, RelativeLayout mainLayout, String pos,int size, int refresh, boolean toolbarEnabled)
	{
		parentActivity = parent_Activity;
		
		// Any pos other than exactly "top" puts the banner at the bottom.
		if (pos.equals("top"))
			isTop = true;
		else
			isTop = false;
		
		// An unrecognised adn value falls back to the web-based custom adapter.
		if (GlobalSettings.adn.equals("admob"))
			adAdapter = new AdMobAdAdapter(parentActivity);
		else if (GlobalSettings.adn.equals("inmobi"))
			adAdapter = new InMobiAdAdapter(parentActivity);
		else if (GlobalSettings.adn.equals("jumptap"))
			adAdapter = new JumptapAdAdapter(parentActivity);
		else if (GlobalSettings.adn.equals("millennial"))
			adAdapter = new MillennialAdAdapter(parentActivity);
		else if (GlobalSettings.adn.equals("mobclix"))
			adAdapter = new MobclixAdAdapter(parentActivity);
		else
			adAdapter = new CustomAdAdapter(parentActivity);
		
		adAdapter.size = size;
		// The refresh interval is clamped to at least 20: a refresh of 5 becomes 20, and 30 stays
		// 30.
		adAdapter.refreshInterval = (refresh < 20) ? 20 : refresh;
		// The delegate must be set before initialize, because the custom adapter's page load can
		// call didReceiveAd on it.
		adAdapter.delegate = this;
		adAdapter.initialize();
		
		// If the adapter made no view, nothing is attached or started. pauseAds and resumeAds
		// still reach the adapter.
		if (adAdapter.adView != null)
		{
			adAdapter.adView.setId(R.id.adwhirl_layout);

			// Set up Ad layout
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			if (isTop)
			{
				if (mainLayout.findViewById(R.id.myTitleBarLayout) != null)
					lp.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				else
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			else if (toolbarEnabled)
			{
				lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
			}
			else
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adAdapter.adView.setLayoutParams(lp);

			adAdapter.adView.setBackgroundColor(Color.TRANSPARENT);
			
			// Add Ad to layout
			if (mainLayout.findViewById(R.id.myTitleBarLayout) != null && isTop)
				mainLayout.addView(adAdapter.adView);
			else
				backgroundLayout.addView(adAdapter.adView);

			// Scale Ad Layout
			lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			
			// A top banner leaves the main layout filling the parent, ending above the toolbar
			// only when one is enabled. A bottom banner makes it end above the ad.
			if (isTop)
			{
				if (toolbarEnabled)
					lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
			}
			else
				lp.addRule(RelativeLayout.ABOVE, R.id.adwhirl_layout);
			
			mainLayout.setLayoutParams(lp);
			
			// Start presenting banners
			bannerIsVisible = false;
			// The banner stays hidden until the adapter reports an ad, so no empty slot shows.
			adAdapter.adView.setVisibility(View.GONE);
			adAdapter.start();
		}
	}
	
	public void pauseAds()
	{
		adAdapter.pause();
	}
	
	public void resumeAds()
	{
		adAdapter.resume();
	}
	
	/**
	 * Assumes adView exists, since only adapters with a view were started.
	 */
	public void didReceiveAd()
	{
		bannerIsVisible = true;
		adAdapter.adView.setVisibility(View.VISIBLE);
	}
	
	public void stop()
	{
		if (adAdapter != null)
			adAdapter.stop();
	}
}
