/*
 * Shows a favourites list through the ListViewController machinery, forcing a few config keys
 * before the parent's configureChild runs. When there are no elements, the list view is hidden and
 * a placeholder image with a caption is laid over the main layout. refreshElements reloads
 * nothing; it only schedules an idle-scroll pass on the list.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritesViewController extends ListViewController {

	public FavouritesViewController(Intent createIntent) {
		super(createIntent);
	}

	@Override
	public void configureChild() {
		
		// Without paramXml a fresh config map with a default title and list key is built;
		// otherwise configs must already exist, because the puts below assume it.
		if(paramXml == null){
			configs = new HashMap<String, Object>();
			configs.put("title","Favorites");
			configs.put("lcst", "favs");
		}
		
		if(GlobalSettings.deviceIsTablet){
			replacePadSettings();
		}

		// These keys are overwritten on every call, whatever the incoming config held.
		configs.put("roa", "yes");
		
		configs.put("ct", "0");
		if(elements == null){
			elements = new ArrayList<HashMap<String,Object>>();
		}
		
		// no favourites: show a placeholder image and text instead of the list
		if(elements.size() == 0){
			childView.setVisibility(View.INVISIBLE);
			
			RelativeLayout background = new RelativeLayout(parentActivity);
			ImageView noFavsImg = new ImageView(parentActivity);
			// The id lets the caption anchor below the image with a BELOW rule.
			noFavsImg.setId(R.id.ImageView);
			// The square side scales with the device ratio, e.g. 200 at ratio 1.5 gives 300 px.
			LayoutParams params = new LayoutParams(
					(int)(200 * GlobalSettings.ratioForImages),
					(int)(200 * GlobalSettings.ratioForImages));
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			noFavsImg.setLayoutParams(params);
			// An all-ones multiplier keeps every channel, then 0x66 is added to red, green and
			// blue, lightening the image.
			noFavsImg.setColorFilter( new LightingColorFilter(0xFFFFFFFF, 0x666666));

			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			imgreq.url = getVarValueString(configs, configs, "favi", "star.png");
			imgreq.contentMode = "aft";
			imgreq.backgroundLayout = background;
			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
			imgreq.imageView = noFavsImg;
			GlobalSettings.imageManager.getImageAndPlace(parentActivity, imgreq);
			
			TextView noFavsTxt = new TextView(parentActivity);
			params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.BELOW, R.id.ImageView);
			noFavsTxt.setLayoutParams(params);
			
			noFavsTxt.setMaxLines(1);
			noFavsTxt.setTypeface(UtilitiesClass.fontNamed(parentActivity, getVarValueString(configs, configs, "favf", "default")));
			noFavsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, getVarValueInteger(configs, configs, "favs", 13));
			noFavsTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "favc", "666666")));
			noFavsTxt.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "favbc", "FFFFFF00")));
			
			noFavsTxt.setText(getVarValueString(configs, configs, "nofav", "No favourites yet"));
			background.addView(noFavsImg);
			background.addView(noFavsTxt);
			// With nbtl set to yes the placeholder fills the whole main layout, so the navigation
			// bar is brought to front to stay visible; otherwise it starts below the title bar.
			if(getVarValueString(configs, configs, "nbtl", "no").equals("yes")){
                params = new LayoutParams(
    					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				background.setLayoutParams(params);
				mainLayout.addView(background);

				navigationBarLayout.bringToFront();
			} else {
				params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			    params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				background.setLayoutParams(params);
				mainLayout.addView(background);
			}
		}
		super.configureChild();
	}

	@Override
	public void refreshElements() {
		// After a 2000 ms delay the list's onIdleScroll is invoked.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.onIdleScroll();
			}
		}, 2000);
	}
}
