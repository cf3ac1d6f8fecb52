package com.minevel.LocalContentSources;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * The favourites saved by the fav: action (prefs appc_favs), in the order they were saved: the
 * "Delete entry?" long press removes the entry at the element's listPosition from that same list.
 */
public class LCSFavorites extends LocalContentSource {

	@SuppressWarnings("unchecked")
	@Override
	public void retrieve() {
		ArrayList<HashMap<String, Object>> favs = null;
		try {
			favs = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_favs", null));
		} catch (IOException e) {
			UtilitiesClass.DebugLog("Favourites could not be read: " + e.getMessage());
		}
		if (favs == null) {
			favs = new ArrayList<HashMap<String, Object>>();
		}
		for (HashMap<String, Object> fav : favs) {
			applyTemplate(fav);
		}
		delegate.setElementsAndContinue(favs, null);
	}
}
