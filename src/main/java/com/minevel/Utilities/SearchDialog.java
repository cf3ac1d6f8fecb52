/*
 * A dialog that reads a search string and hands it to the global action manager. In onCreate,
 * listeners are attached to the text field and buttons. Focusing the field forces the soft
 * keyboard to show. The search button and the keyboard's search action both hide the keyboard, put
 * the typed text under "sch" in the caller's xAction map, post that map for
 * GlobalSettings.currentView and close the dialog. Tapping the outer layout or pressing back
 * closes the dialog without posting anything.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;

import java.util.HashMap;

public class SearchDialog extends Dialog {
	
	LinearLayout searchLayout;
	SearchText searchText;
	ImageView searchButton;
	Activity activity;
	/**
	 * This is the caller's own map object, so each search writes its "sch" entry into that map,
	 * replacing any previous value.
	 */
	HashMap<String, Object> xAction;
	
	public SearchDialog(Activity activity, HashMap<String, Object> xAction) {
		
		super(activity, R.style.AudioManager);
		this.activity = activity;
		this.xAction = xAction;
		
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchdialog);
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		searchLayout = (LinearLayout)findViewById(R.id.SearchLayout);
		searchText = (SearchText)findViewById(R.id.searchText);
		searchButton = (ImageView)findViewById(R.id.searchButton);
		
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// The keyboard mode is set only when focus arrives, so the requestFocus call below is
			// what opens the keyboard when the dialog starts.
			@Override
			public void onFocusChange(View v, boolean hasFocus) { if(hasFocus) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); }
		});
		
		searchText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) { if(keyCode == KeyEvent.KEYCODE_BACK) cancel(); return false; }
		});
		
		// This must come after the focus listener is set, or the keyboard mode would not be
		// applied on the first focus.
		searchText.requestFocus();
		
		searchLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				cancel();
				
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				xAction.put("sch", searchText.getText().toString());
				GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, true);
				cancel();
				
			}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean retVal = false;
				
				// Any other action ID returns false, so the field handles those keys itself.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					retVal = true;
					InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
					xAction.put("sch", searchText.getText().toString());
					GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, true);
					cancel();
					
				}
				
				return retVal;
				
			}
		});
		
	}
	
}
