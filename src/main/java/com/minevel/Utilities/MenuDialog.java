/*
 * Shows a dialog that lists menu options, one row per map in menuOptions, with rows rendered and
 * handled by MenuDialogAdapter. The constructor only stores its arguments. Layout, colours and the
 * adapter are built in onCreate, where the adapter reads currentView back from this dialog.
 */
package com.minevel.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuDialog extends Dialog{
	/**
	 * Public so the adapter can read it and pass it to each chosen action.
	 */
	public GenericViewController currentView; 
	Context context;
	LinearLayout mainLayout;
	ArrayList<HashMap<String, Object>> menuOptions;
	ListView listView;
	MenuDialogAdapter adaptor;
	
	
	
	public MenuDialog(Context context, GenericViewController currentView, ArrayList<HashMap<String, Object>> menuOptions) {
		super(context, R.style.SocialShare);
		this.context = context;
		this.currentView =  currentView;
		this.menuOptions = menuOptions;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menudialog);
		
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		ShapeDrawable primaryBackground = new ShapeDrawable( new RectShape());
		primaryBackground.getPaint().setColor(GlobalSettings.mpc);
		mainLayout.setBackgroundDrawable(primaryBackground);
		
	  listView = (ListView) findViewById(R.id.listView); 
	  
	  // A separate drawable in the same mpc colour fills the 10-pixel gaps between rows, so the
	  // dividers blend into the dialog background.
	  ShapeDrawable primaryBackground1 = new ShapeDrawable( new RectShape());
	  primaryBackground1.getPaint().setColor(GlobalSettings.mpc);
	  listView.setDivider(primaryBackground1);
	  listView.setDividerHeight(10);
		  
	  // ADD ADAPTER
	  adaptor = new MenuDialogAdapter(context, this, menuOptions);
	  listView.setAdapter(adaptor);
		
	}
	

}
