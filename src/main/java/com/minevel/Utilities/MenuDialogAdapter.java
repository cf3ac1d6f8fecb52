/*
 * Turns each option map into a full-width button row. Tapping a row cancels the dialog and runs
 * that row's action against the dialog's current view. The map is re-tagged on the button in every
 * getView call, so a recycled button's single listener acts on the row it now shows.
 */
package com.minevel.Utilities;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialogAdapter extends BaseAdapter {
	Context context;
	GenericViewController currentView;
	ArrayList<UserManagerAdapter> adapters;
	ActionManager actionManager;
	ActionManager.Action newAction;
	MenuDialog md;
	ArrayList<HashMap<String, Object>> menuOptions;
	
	public MenuDialogAdapter(Context context,MenuDialog md, ArrayList<HashMap<String, Object>> menuOptions) {
		
		this.context = context;
		this.md = md;
		this.menuOptions = menuOptions;
		this.currentView = this.md.currentView;
		
	}

	@Override
	public Object getItem(int I) {
		return menuOptions.get(I);
	}

	@Override
	public long getItemId(int I) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getCount() {
		return menuOptions.size();
	}

	@Override
	public View getView(int I, View convertView, ViewGroup viewGroup) {
		
		Button itemBox;
		
		// Styling, height and the click listener are set only on newly created buttons. Recycled
		// buttons keep theirs and only get a new tag and label below.
		if (convertView == null) {
			itemBox = new Button(context);
    	itemBox.setBackgroundResource(R.drawable.close_button_selector);
			itemBox.setTextColor(Color.WHITE);

    	AbsListView.LayoutParams  lp = new AbsListView.LayoutParams (
    			android.view.ViewGroup.LayoutParams.FILL_PARENT,
    			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	itemBox.setLayoutParams(lp);  
			int buttonHeight;

			if (!GlobalSettings.deviceIsTablet) {
				buttonHeight = (int) (40 * GlobalSettings.ratioForImages);
			
			} else {
				buttonHeight = 70;
			}
			
			
			// Set Height
			itemBox.getLayoutParams().height = buttonHeight;
			
			
			
			// Each newly created button replaces this shared field's ActionManager. Listeners read
			// the field at click time, so every row uses the latest one.
			actionManager = new ActionManager();
			
			itemBox.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					md.cancel();
					// The tag is cast to HashMap unchecked. If actionFromDictionary returns null,
					// the tap only closes the dialog.
					newAction = actionManager.actionFromDictionary((HashMap<String, Object>) view.getTag(R.id.listItem));
					if (newAction != null) {
						actionManager.performAction(newAction, md.currentView);
						newAction = null;
					}
				}
				
				
			});
			
		} else {
			itemBox = (Button)convertView;
		}
		

		HashMap<String, Object> element = menuOptions.get(I);
		itemBox.setTag(R.id.listItem, element);
		// The row label is the map's "t" entry.
		itemBox.setText(GenericViewController.getString(element, "t"));

		return itemBox;
	}

}
