// Stand-in for the AdMob ad network adapter: its SDK can't be had, so the ad view never receives an ad
// (didReceiveAd is never called) and stays hidden, as AdManager leaves it GONE until an ad arrives.

package com.minevel.AdManager;

import android.app.Activity;
import android.view.View;

public class AdMobAdAdapter extends GenericAdAdapter
{
	Activity parentActivity;
	
	public AdMobAdAdapter(Activity parent_Activity)
	{
		parentActivity = parent_Activity;
	}
	
	public void initialize()
	{
		adView = new View(parentActivity);
	}
}
