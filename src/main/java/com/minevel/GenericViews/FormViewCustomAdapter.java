/*
 * Builds the rows of a settings-style form list from a list of item maps, where each item's "type"
 * string picks the row kind: section header, single- or multi-line text field, value picker, date
 * picker, image slot, or action button, and items with no type get a plain button. Entered values
 * live outside the views, in a store reached through UtilitiesClass.putDataToGID and
 * getDataFromGID under the controller's gid and each item's "key". Recycled rows are therefore
 * rebuilt from that store on every bind. Tappable rows are marked with a content description and
 * keyed tags in getView, and the touch listener attached once per inflated view reads these on
 * release to open a picker dialog, a date slider or an image picker, or to run an action. Date
 * choices come back through mDateSetListener, which writes the store and calls
 * notifyDataSetChanged so the row is rebound with the new text.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.ImagePickerDialog;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.PickerDialog;
import com.minevel.Utilities.UtilitiesClass;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Adapter for the form list owned by a FormViewController; it reads that controller's
 * parentActivity, display and gid, and holds itemList, sectionPositions and configs by reference
 * from the constructor or updateAdapter.
 */
public class FormViewCustomAdapter extends BaseAdapter {
	
	/**
	 * Obtained once in the constructor from the activity and used to inflate R.layout.formitem
	 * whenever the list supplies no view to reuse.
	 */
	LayoutInflater inflater;
	Activity activity;
	/**
	 * Owning controller; its gid names the storage group that every field reads and writes, and it
	 * is handed to dialogs and actions.
	 */
	FormViewController formView = null;
	/**
	 * Holds the item of the last image row tapped, with the form's "gid" added; it stays set after
	 * the dialog opens and is replaced on the next image tap.
	 */
	public HashMap<String, Object> imagePickerSettings = null;
	/**
	 * One map per row, in display order; getCount, getItem and getView index it directly, so a
	 * position must stay below its size.
	 */
	public ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Positions that are section rows; isEnabled checks only whether a key is present, and never
	 * reads the mapped value. When null, no row is disabled by position.
	 */
	public HashMap<Integer, Integer> sectionPositions = null;
	/**
	 * Form-wide style defaults such as "ch", "cc", "csc" and "bc", passed alongside each item to
	 * the GenericViewController lookups; getCellSeparatorColor reads it directly, so it must not
	 * be null once a card row is drawn.
	 */
	public HashMap<String, Object> configs = null;

	int groupType = -1;
	
	/**
	 * Swaps the three data references without calling notifyDataSetChanged, so the caller must do
	 * that afterwards for the list to redraw.
	 */
	public void updateAdapter(ArrayList<HashMap<String, Object>> itemList, HashMap<Integer, Integer> spos, HashMap<String, Object> configs) {
		this.itemList = itemList;
		this.sectionPositions = spos;
		this.configs = configs;
	}
	
	/**
	 * Returning false makes the list ask isEnabled for each position instead of treating every row
	 * as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	  @Override
	  public boolean isEnabled(int position) {
	    // A position listed in sectionPositions is disabled whatever its value; for example, keys
	    // 0 and 5 make rows 0 and 5 unselectable. Every other position gets BaseAdapter's default.
	    if (sectionPositions != null) {
	      return (sectionPositions.get(position) != null) ? false : super.isEnabled(position);
	    }
	    return super.isEnabled(position);
	  }
	
	/**
	 * Takes the activity from formView.parentActivity, so that field must already be set; the
	 * three collections are stored as given, not copied.
	 */
	public FormViewCustomAdapter(FormViewController formView, ArrayList<HashMap<String, Object>> itemList, HashMap<Integer, Integer> spos, HashMap<String, Object> configs) {
		this.formView = formView;
		this.itemList = itemList;
		this.sectionPositions = spos;
		this.configs = configs;
		activity = formView.parentActivity;
		inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {

		return this.itemList.size();
	}

	@Override
	public Object getItem(int position) {

		return itemList.get(position);
	}

	/**
	 * Every row reports id 0, so rows are told apart only by position.
	 */
	@Override
	public long getItemId(int position) {

		return 0;
	}
	
	/**
	 * Per-row cache stored as the view's default tag, so the findViewById lookups run only when a
	 * view is first inflated; newAction is the ActionManager that this view's touch listener uses
	 * for "b" rows.
	 */
	public static class ViewHolder {
		
		RelativeLayout mainLayout = null;
		RelativeLayout nameLayout = null;
		RelativeLayout descriptionLayout = null;
		RelativeLayout accessoryLayout = null;
		ImageView imgViewAccessory = null;
		ActionManager newAction = null;
		GradientDrawable background = null;
		
	}
	
	/**
	 * Returns the eight radii that GradientDrawable.setCornerRadii takes, as x,y pairs for the
	 * top-left, top-right, bottom-right and bottom-left corners. "first" rounds only the top
	 * corners and "last" only the bottom ones, so a run of first, middle…, last reads as one
	 * rounded card of 10 px corners. "middle" gets square corners, and any other string, such as a
	 * lone cell's, rounds all four. A null type throws at type.equals.
	 */
	public float[] getGroupedCornerType(String type) {
		
		float[] value;
		
		if (type.equals("first")) {
			
			value = new float[]{10,10, 10,10 , 0,0, 0,0};
			
		}
		else if (type.equals("middle")) {
			
			value = new float[]{0,0, 0,0 , 0,0, 0,0};
			
		}
		else if (type.equals("last")) {
			
			value = new float[]{0,0, 0,0 , 10,10, 10,10};
			
		}
		else {
			
			value = new float[]{10,10, 10,10 , 10,10, 10,10};
			
		}
		
		return value;
		
	}
	
	/**
	 * An explicit "csc" colour wins; otherwise a contrasting colour is derived from the form
	 * background "bc", which defaults to "ffffff" when missing.
	 */
	public int getCellSeparatorColor() {
		
		if (configs.get("csc") != null) {
			return UtilitiesClass.getColorFromString(configs.get("csc").toString());
		}
		else
			return UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff")));
		
		
	}
	
	/**
	 * Scratch field reused while building child views; each branch creates new params, applies
	 * them and then sets the field back to null, so no two views share one params object.
	 */
	RelativeLayout.LayoutParams relativeLayoutParams;
	
	/**
	 * Binds one row: it reuses or inflates the view, clears everything a previous binding may have
	 * left, then builds fresh child views for the item's type. Because the children are recreated
	 * on each bind, the listeners attached to them are discarded with removeAllViews and never
	 * accumulate on a recycled row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			
	    	convertView = inflater.inflate(R.layout.formitem , null);
	        holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
			holder.nameLayout = (RelativeLayout)convertView.findViewById(R.id.nameRelativeLayout);
			holder.descriptionLayout = (RelativeLayout)convertView.findViewById(R.id.descriptionRelativeLayout);
			holder.accessoryLayout = (RelativeLayout)convertView.findViewById(R.id.accessoryRelativeLayout);
			holder.imgViewAccessory = (ImageView)convertView.findViewById(R.id.imgViewAccessory);
			holder.newAction = new ActionManager();
			holder.background = new GradientDrawable  ();
			
			// The holder goes in the default tag slot; the keyed tags R.id.listItem, dvpos and
			// dv2pos are separate slots and do not overwrite it.
			convertView.setTag(holder);
			
			// Final copy so the anonymous listener can reach this view's own ActionManager.
			final ViewHolder clickHolder = holder;
			
			// The cell type is stored in the content description and selects the action on release
			convertView.setOnTouchListener(new View.OnTouchListener() { 
				// Returns true for every event, so the row handles the whole gesture itself; only
				// ACTION_UP does anything, and only when getView has marked the row with a content
				// description.
				@Override public boolean onTouch(View v, MotionEvent event) { 
					
			        switch (event.getAction()) { 

			        case MotionEvent.ACTION_UP: 

                   		
			        	if (v.getContentDescription() != null) {
		        			if (v.getContentDescription().equals("p")) {
		        				
		        				// Opens the value picker with this adapter, the controller's
		        				// display, the item (which already carries "gid") and the current
		        				// selection indices; dv2pos is tagged only for items with a second
		        				// titles/values pair, so -1 is passed otherwise.
		        				PickerDialog p = new PickerDialog(v.getContext(), FormViewCustomAdapter.this, formView.display, (HashMap<String, Object>)v.getTag(R.id.listItem), (Integer)v.getTag(R.id.dvpos), (v.getTag(R.id.dv2pos) != null) ? (Integer)v.getTag(R.id.dv2pos) : -1);
		        				p.show();
		        			}
		        			else if (v.getContentDescription().equals("dp")) {
		        				
		        				// The slider starts at the current time, not at the stored date;
		        				// the chosen date reaches mDateSetListener, which gets the row's
		        				// item back from the slider.
		        				final Calendar c = Calendar.getInstance();
		        				DateTimeSlider slider = new DateTimeSlider(v.getContext(), mDateSetListener, c, (HashMap<String, Object>)v.getTag(R.id.listItem));
		        	            slider.show();
		        			}
		        			else if (v.getContentDescription().equals("b")) {
		        				
		        				// The keyboard is hidden first, so a focused text field's keyboard
		        				// does not stay over whatever the action brings up.
		        				InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        				
		        				// The row's item map is turned into an action and run against the
		        				// controller.
		        				clickHolder.newAction.performAction(clickHolder.newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), formView);
		        			}
		        			else if (v.getContentDescription().equals("i")) {
		        				
		        				// This adapter is registered globally, and the tapped item is
		        				// recorded together with the form's gid, before the dialog is
		        				// shown.
		        				GlobalSettings.imagePickerAdapter = FormViewCustomAdapter.this;
		        				imagePickerSettings = (HashMap<String, Object>)v.getTag(R.id.listItem);
		        				imagePickerSettings.put("gid", formView.gid);
		        				
		        				ImagePickerDialog ip = new ImagePickerDialog(activity);
		        				ip.show();
		        			}
		        			
	        			}
			        
			        break; 
			            
			        default: 
			            
			        break; 
			            
			        } 
			        return true; 
			    } 

			}); 

		} else holder = (ViewHolder)convertView.getTag();
		
		// Clears the markers and tags a recycled view may carry; without this, a text-field row
		// reusing a picker row's view would still open the picker on release.
		convertView.setContentDescription(null);
		convertView.setTag(R.id.listItem, null);
		convertView.setTag(R.id.dvpos, null);
		convertView.setTag(R.id.dv2pos, null);
		// Old children are dropped, and the name column, accessory arrow and background return to
		// the base state that each branch builds on.
		holder.nameLayout.removeAllViews();
		holder.descriptionLayout.removeAllViews();
		holder.nameLayout.setVisibility(View.VISIBLE);
		holder.imgViewAccessory.setVisibility(View.GONE);
		holder.mainLayout.setBackgroundDrawable(null);
		
		
		HashMap<String, Object> listItem = itemList.get(position);
		
        
		// Row height comes from "ch", looked up with the item and configs through
		// getVarValueIntegerRatio, with a default of 40 on retina displays and 24 otherwise; the
		// same pair of defaults sizes image thumbnails below.
		if (ImageUtilities.hasRetina()) {
			
			holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 40)));
			
		}
		else {
			
			holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 24)));
			
		}
		
		// The inflated layout places mainLayout inside a FrameLayout; its padding is reset here
		// and widened to 10 px per side only for card rows, so header rows span the full width.
		FrameLayout frameLayout = (FrameLayout)holder.mainLayout.getParent();
		frameLayout.setPadding(0, 0, 0, 0);
		
		String gtype = "empty";
		
		// Items with no "type" at all skip this whole block and become a plain button at the end.
		if (listItem.get("type") != null) {
			
			gtype = GenericViewController.getVarValueString(listItem, listItem, "type", "empty");
			
			// Section header: the name column is hidden, the height comes from "sh" or wraps the
			// text, and the styling uses the "s" keys (sal, sf, ss, sc, slp) rather than the cell
			// keys.
			if (gtype.equals("g")) {
			
	        	holder.nameLayout.setVisibility(View.GONE);
	        	
	        	// "sh" is read as a plain integer, not scaled through getVarValueIntegerRatio the
	        	// way "ch" is.
	        	if (listItem.get("sh") != null) {
					
					holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, GenericViewController.getVarValueInteger(listItem, listItem, "sh", 10)));
					
				}
				else {
					
					holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					
				}
				
	        	TextView title = new TextView(activity);
				title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
				title.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "sal", "l")));
				title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "sf", "default")));
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ss", 16));
				title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sc", "000000")));
				// "slp" sets equal left and right padding, while top and bottom stay at 5 px.
				title.setPadding(GenericViewController.getVarValueInteger(listItem, listItem, "slp", 5), 5, GenericViewController.getVarValueInteger(listItem, listItem, "slp", 5), 5);
				holder.descriptionLayout.addView(title);
				
	        }
	        else {
	        	
	        	// Every non-header row gets a fresh card background: fill from "cc" (white by
	        	// default), corners from the item's "groupedType", and a 1 px border in the
	        	// separator colour. The item must carry "groupedType", because toString on a
	        	// missing value throws.
	        	GradientDrawable background = new GradientDrawable();
	        	background.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "cc", "ffffff")));
				background.setCornerRadii(getGroupedCornerType(listItem.get("groupedType").toString()));
				background.setStroke(1, getCellSeparatorColor());
	        	
	        	holder.mainLayout.setBackgroundDrawable(background);
	        	frameLayout = (FrameLayout)holder.mainLayout.getParent();
				frameLayout.setPadding(10, 0, 10, 0);
				
	        	// Single-line text field: the title sits on the left in nameLayout, the editable
	        	// value sits in descriptionLayout, and the value is mirrored into the gid store
	        	// under "key".
	        	if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("tf")) {
	        		
	        		final String key = GenericViewController.getVarValueString(listItem, listItem, "key", "default");
	        		
	            	TextView title = new TextView(activity);
	                title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
	                title.setEllipsize(TruncateAt.END);
	                title.setSingleLine(true);
	                title.setMaxLines(1);
	                title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
	                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
	                title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
	                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	                title.setLayoutParams(relativeLayoutParams);
	                relativeLayoutParams = null;
	                holder.nameLayout.addView(title);
	                
	                EditText description = new EditText(activity);
	                description.setHint(GenericViewController.getVarValueString(listItem, listItem, "plh", ""));
	                
	                // With "res" set to "yes", the stored value is wiped on every bind until the
	                // user edits the field; editing sets "saved" to "yes" in the item, which stops
	                // further wipes.
	                if (GenericViewController.getVarValueString(listItem, listItem, "res", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no")) {
	                	UtilitiesClass.putDataToGID(formView.gid, key, "");
	                }
	                
	                // An empty stored value falls back to the item's "dv" default, which is
	                // written back so the store holds what the field shows. For example, an empty
	                // store with dv "10" leaves both the store and the field at "10".
	                String temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
					
					if (temp.equals("")) {
						temp = GenericViewController.getVarValueString(listItem, listItem, "dv", "");
                		UtilitiesClass.putDataToGID(formView.gid, key, temp);
                	}
					
					// The text is set before the TextWatcher is attached, so filling the field
					// here neither marks the item saved nor rewrites the store.
					description.setText(temp);
                
                description.setBackgroundColor(Color.TRANSPARENT);
                description.setHintTextColor(Color.LTGRAY); 
                description.setEllipsize(TruncateAt.END);
                description.setSingleLine(true);
                description.setMaxLines(1);
                description.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "df", "default")));
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15));
                description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
                description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
                
                // Keyboard type "kt": "nbp" gives digits and "decp" gives digits with a decimal
                // point; "alph", "nap" and any other value keep the EditText's default input type.
                String kt = GenericViewController.getVarValueString(listItem, listItem, "kt", "alph");
                
                if (kt.equals("nbp")) {
            		description.setInputType(InputType.TYPE_CLASS_NUMBER);
            	}
                else if (kt.equals("decp")) {
            		description.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            	}
                
                // When "sec" equals 1, input is masked. Text kinds replace their input type with
                // the text password variation, while numeric kinds keep their class and add the
                // number password variation.
                if (kt.equals("alph") || kt.equals("nap")) {
                	if (GenericViewController.getVarValueInteger(listItem, listItem, "sec", 0) == 1) description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	}
                else {
                	if (GenericViewController.getVarValueInteger(listItem, listItem, "sec", 0) == 1) description.setInputType(description.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
                
                // "at" adds one capitalization flag: "s" for sentences, "w" for words, "ac" for
                // all characters; "no" or an unknown value adds none.
                String at = GenericViewController.getVarValueString(listItem, listItem, "at", "no");
                
                if (!at.equals("no")) {
                	
                	if (at.equals("s")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                	else if (at.equals("w")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                	else if (at.equals("ac")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }
                
                // "act" set to "no" turns suggestions off and "yes" requests auto-correct;
                // "default" or any other value leaves the flags unchanged.
                String act = GenericViewController.getVarValueString(listItem, listItem, "act", "default");
        		
        		if (!act.equals("default")) {
            	
            		if (act.equals("no")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            		else if (act.equals("yes")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            	
            	}
                
                // Enter-key action from "kdbt": "0" and "6" give Done, "1" Go, "3" Next, "4"
                // Search and "5" Send; other strings such as "2" leave the EditText's own IME
                // option.
                String kdbt = GenericViewController.getVarValueString(listItem, listItem, "kdbt", "0");
            	
            	if (kdbt.equals("0") || kdbt.equals("6")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_DONE);
            	}
            	else if (kdbt.equals("1")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_GO);
            	}
            	else if (kdbt.equals("3")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            	}
            	else if (kdbt.equals("4")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            	}
            	else if (kdbt.equals("5")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_SEND);
            	}
                
                // Each keystroke writes the whole current text to the store at once, so nothing
                // needs flushing when the row scrolls away; afterTextChanged flags the item so the
                // "res" wipe no longer applies.
                description.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    	
                    	listItem.put("saved", "yes");
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    	
                    	UtilitiesClass.putDataToGID(formView.gid, key, String.valueOf(s));
                    	
                    }
                });
                
                // Any editor action only hides the keyboard; returning true marks it handled, so
                // the default handling for that action is skipped.
                description.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	        @Override
        	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	        
        	        		InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	        		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

        	            return true;
        	        }
        	    });
                
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                description.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                // Right padding "dpad", 10 px by default, keeps the text off the card's edge.
                description.setPadding(0, 0, GenericViewController.getVarValueInteger(listItem, listItem, "dpad", 10), 0);
                holder.descriptionLayout.addView(description);
            }
            else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("ta")) {
            	
            	final String key = GenericViewController.getVarValueString(listItem, listItem, "key", "default");
            	
            	TextView title = new TextView(activity);
                title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
                title.setEllipsize(TruncateAt.END);
                title.setSingleLine(true);
                title.setMaxLines(1);
                title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
                title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                holder.nameLayout.addView(title);
                
                EditText description = new EditText(activity);
                description.setHint(GenericViewController.getVarValueString(listItem, listItem, "plh", ""));
                
                if (GenericViewController.getVarValueString(listItem, listItem, "res", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no")) {
                	UtilitiesClass.putDataToGID(formView.gid, key, "");
                }
                
                String temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
				
				if (temp.equals("")) {
					temp = GenericViewController.getVarValueString(listItem, listItem, "dv", "");
            		UtilitiesClass.putDataToGID(formView.gid, key, temp);
            	}
				
				description.setText(temp);
                
                description.setBackgroundColor(Color.TRANSPARENT);
                description.setHintTextColor(Color.LTGRAY); 
                description.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "df", "default")));
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15));
                description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
                description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
                
                String kt = GenericViewController.getVarValueString(listItem, listItem, "kt", "alph");
                
                // For "alph" and "nap", the multi-line flag is ORed into whatever type is set, so
                // "sec" 1 yields text password plus multi-line; "nbp" and "decp" set numeric types
                // without it.
                if (kt.equals("alph")) {
                	if (GenericViewController.getVarValueInteger(listItem, listItem, "sec", 0) == 1) description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            		description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            	}
                else if (kt.equals("nap")) {
                	if (GenericViewController.getVarValueInteger(listItem, listItem, "sec", 0) == 1) description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                	description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            	}
                else if (kt.equals("nbp")) {
            		description.setInputType(InputType.TYPE_CLASS_NUMBER);
            	}
                else if (kt.equals("decp")) {
            		description.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            	}
                
                // Numeric or unknown "kt" values add the number password variation when "sec" is
                // 1.
                if (!kt.equals("alph") && !kt.equals("nap")) {
                	if (GenericViewController.getVarValueInteger(listItem, listItem, "sec", 0) == 1) description.setInputType(description.getInputType() | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
                
                String at = GenericViewController.getVarValueString(listItem, listItem, "at", "no");
                
                if (!at.equals("no")) {
                	
                	if (at.equals("s")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                	else if (at.equals("w")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                	else if (at.equals("ac")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }
                
                String act = GenericViewController.getVarValueString(listItem, listItem, "act", "default");
        		
        		if (!act.equals("default")) {
            	
            		if (act.equals("no")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            		else if (act.equals("yes")) description.setInputType(description.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            	
            	}
                
                String kdbt = GenericViewController.getVarValueString(listItem, listItem, "kdbt", "0");
            	
            	if (kdbt.equals("0") || kdbt.equals("6")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_DONE);
            	}
            	else if (kdbt.equals("1")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_GO);
            	}
            	else if (kdbt.equals("3")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            	}
            	else if (kdbt.equals("4")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            	}
            	else if (kdbt.equals("5")) {
            		description.setImeOptions(EditorInfo.IME_ACTION_SEND);
            	}
                
            	// As in the text field, the store is updated on each keystroke and the item is
            	// marked saved after each edit.
            	description.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    	
                    	listItem.put("saved", "yes");
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    	
                    	UtilitiesClass.putDataToGID(formView.gid, key, String.valueOf(s));
                    	
                    }
                });
            	
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                description.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                description.setPadding(0, 0, GenericViewController.getVarValueInteger(listItem, listItem, "dpad", 10), 0);
                holder.descriptionLayout.addView(description);
            }
            else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("p") || GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("mv")) {
            	
            	convertView.setContentDescription("p");
            	// The item receives the form's gid and is tagged on the row; this is how the touch
            	// listener hands it to the dialog.
            	listItem.put("gid", formView.gid);
				convertView.setTag(R.id.listItem, listItem);
				
				final String key = GenericViewController.getVarValueString(listItem, listItem, "key", "default");
				final String key2 = GenericViewController.getVarValueString(listItem, listItem, "key2", "default");
				
            	TextView title = new TextView(activity);
                title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
                title.setEllipsize(TruncateAt.END);
                title.setSingleLine(true);
                title.setMaxLines(1);
                title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
                title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                holder.nameLayout.addView(title);
                
                TextView description = new TextView(activity);
                // "titles" and "values" are parallel lists, and the second pair is optional; each
                // is read as a list of strings, or null when absent.
                ArrayList<String> titles = GenericViewController.getVarArrayString(listItem, listItem, "titles", null);
                ArrayList<String> values = GenericViewController.getVarArrayString(listItem, listItem, "values", null);
                
                ArrayList<String> titles2 = GenericViewController.getVarArrayString(listItem, listItem, "titles2", null);
                ArrayList<String> values2 = GenericViewController.getVarArrayString(listItem, listItem, "values2", null);
                
                // A reset clears both keys, key2 included, even when the item has no second list.
                if (GenericViewController.getVarValueString(listItem, listItem, "res", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no")) {
                	UtilitiesClass.putDataToGID(formView.gid, key, "");
                	UtilitiesClass.putDataToGID(formView.gid, key2, "");
                }
				
                String content = "";
				String temp = "";
                int dvpos = -1;
                temp = UtilitiesClass.getDataFromGID(formView.gid, key, "");
				
				if (temp.equals("")) {
					temp = GenericViewController.getVarValueString(listItem, listItem, "dv", "");
            		UtilitiesClass.putDataToGID(formView.gid, key, temp);
            	}
                
                // The stored value is found by its index in "values" and shown with the title at
                // the same index. For example, values ["s","m","l"], titles
                // ["Small","Medium","Large"] and stored "m" give index 1 and the text "Medium". A
                // value missing from the list gives -1, no text and a dvpos tag of -1.
                dvpos = values.indexOf(temp);
                
                content += ((dvpos != -1) ? titles.get(dvpos) : "");
                convertView.setTag(R.id.dvpos, dvpos);
                
                // The second pair is used only when both lists exist; continuing the example,
                // values2 ["r","b"], titles2 ["Red","Blue"] and stored "b" give "Medium - Blue".
                if (titles2 != null && values2 != null) {
                	
                	temp = UtilitiesClass.getDataFromGID(formView.gid, key2, "");
					
					if (temp.equals("")) {
						temp = GenericViewController.getVarValueString(listItem, listItem, "dv2", "");
                		UtilitiesClass.putDataToGID(formView.gid, key2, temp);
                	}
                    
                    dvpos = values2.indexOf(temp);
                    
                    content += ((dvpos != -1) ? " - " + titles2.get(dvpos) : "");
                    convertView.setTag(R.id.dv2pos, dvpos);
                    
                }
                
                description.setText(content);
                description.setEllipsize(TruncateAt.END);
                description.setSingleLine(true);
                description.setMaxLines(1);
                description.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "df", "default")));
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15));
                description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
                description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Aligned to the right edge of descriptionLayout, with 10 px right padding before
                // the accessory arrow.
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                description.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                description.setPadding(0, 0, 10, 0);
                holder.descriptionLayout.addView(description);
                
                
                // The accessory arrow is made visible and its layout params are set to 20×20
                // before the request reads them as the container size.
                holder.imgViewAccessory.setVisibility(View.VISIBLE);
                holder.imgViewAccessory.getLayoutParams().height = 20;
                holder.imgViewAccessory.getLayoutParams().width = 20;
                
                
                // The arrow image is requested from the image manager as a local-only load, with
                // activity and fadein off, straight into this row's accessory views.
                ImageRequest imgreq = new ImageRequest();

                imgreq.url = "UITableNext.png";
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.backgroundLayout = holder.accessoryLayout;
                imgreq.imageView = holder.imgViewAccessory;

                imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
                imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;

                imgreq.loadOnlyLocal = true;

                GlobalSettings.imageManager.getImage(activity, imgreq, false);
                
                
            }
            else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("dp")) {
            	
            	// Marks the row for the date slider; the content description and the listItem tag
            	// are what the touch listener reads.
            	convertView.setContentDescription("dp");
            	listItem.put("gid", formView.gid);
				convertView.setTag(R.id.listItem, listItem);
				
				String key = GenericViewController.getVarValueString(listItem, listItem, "key", "default");
				
            	TextView title = new TextView(activity);
                title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
                title.setEllipsize(TruncateAt.END);
                title.setSingleLine(true);
                title.setMaxLines(1);
                title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
                title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                holder.nameLayout.addView(title);
                
                TextView description = new TextView(activity);
                
                if (GenericViewController.getVarValueString(listItem, listItem, "res", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no")) {
                	UtilitiesClass.putDataToGID(formView.gid, key, "");
                }
				
				// Unlike text fields and pickers, there is no "dv" fallback here, so an empty
				// store shows an empty value.
				String content = UtilitiesClass.getDataFromGID(formView.gid, key, "");
                description.setText(content);
                
                
                description.setEllipsize(TruncateAt.END);
                description.setSingleLine(true);
                description.setMaxLines(1);
                description.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "df", "default")));
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ds", 15));
                description.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));
                description.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "al", "r")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                description.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                description.setPadding(0, 0, 10, 0);
                holder.descriptionLayout.addView(description);
                
                
                holder.imgViewAccessory.setVisibility(View.VISIBLE);
                holder.imgViewAccessory.getLayoutParams().height = 20;
                holder.imgViewAccessory.getLayoutParams().width = 20;
                
                
                ImageRequest imgreq = new ImageRequest();

                imgreq.url = "UITableNext.png";
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.backgroundLayout = holder.accessoryLayout;
                imgreq.imageView = holder.imgViewAccessory;

                imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
                imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;

                imgreq.loadOnlyLocal = true;

                GlobalSettings.imageManager.getImage(activity, imgreq, false);
                
            }
            else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("i")) {
            	
            	convertView.setContentDescription("i");
            	// No gid is put into the item here; the touch listener adds it when the row is
            	// tapped.
            	convertView.setTag(R.id.listItem, listItem);
            	
            	final String key = GenericViewController.getVarValueString(listItem, listItem, "key", "default");
            	
            	TextView title = new TextView(activity);
                title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
                title.setEllipsize(TruncateAt.END);
                title.setSingleLine(true);
                title.setMaxLines(1);
                title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
                title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
                relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                title.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                holder.nameLayout.addView(title);
                
                ImageView description = new ImageView(activity);
                
                // A reset also deletes the image file named after the key, so the store entry and
                // the file are cleared together.
                if (GenericViewController.getVarValueString(listItem, listItem, "res", "no").equals("yes") && GenericViewController.getVarValueString(listItem, listItem, "saved", "no").equals("no")) {
                	UtilitiesClass.putDataToGID(formView.gid, key, "");
                	new File(activity.getFilesDir() + "/" + key).delete();
                }
				
				String content = UtilitiesClass.getDataFromGID(formView.gid, key, "");
                
				// The store entry only signals whether an image exists; the bitmap itself is read
				// from filesDir/key.
				if (!content.equals("")) {
                
	                // The first decode fills in only outWidth and outHeight, without allocating
	                // pixels, so the sample size can be chosen before the real decode.
	                BitmapFactory.Options opt = new BitmapFactory.Options();
	                opt.inJustDecodeBounds = true;
	                opt.inDither = false;
	                opt.inPurgeable = true;
	                opt.inInputShareable = true;
	                opt.inTempStorage = new byte[1024];
	                
	                // First pass reads only the bounds to pick a sample size matching the cell height
	                BitmapFactory.decodeFile(activity.getFilesDir() + "/" + key, opt);
	                opt.inJustDecodeBounds = false;
	                
	                
					
					// inSampleSize is the larger side divided by the thumbnail size, rounded down
					// by integer division. For example, 800×600 at size 40 gives 800/40 = 20,
					// 300×500 at size 24 gives 500/24 = 20, and 30×20 at size 40 gives 1.
					// BitmapFactory may apply a lower power of two than the value given.
					if (ImageUtilities.hasRetina()) {
						
						int icoSize = GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 40);
						
		                if (opt.outWidth > opt.outHeight && opt.outWidth > icoSize) {
		                    opt.inSampleSize = opt.outWidth / icoSize;
		                }
		                else if (opt.outHeight >= opt.outWidth && opt.outHeight > icoSize) {
		                    opt.inSampleSize = opt.outHeight / icoSize;
		                }
		                else opt.inSampleSize = 1;
						
					}
					else {
						
						int icoSize = GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 24);
						
		                if (opt.outWidth > opt.outHeight && opt.outWidth > icoSize) {
		                    opt.inSampleSize = opt.outWidth / icoSize;
		                }
		                else if (opt.outHeight >= opt.outWidth && opt.outHeight > icoSize) {
		                    opt.inSampleSize = opt.outHeight / icoSize;
		                }
		                else opt.inSampleSize = 1;
						
					}
	                
	                // The second decode, with bounds-only off, returns the sampled bitmap; if the
	                // file cannot be read, decodeFile returns null and the view stays blank.
	                description.setImageBitmap(BitmapFactory.decodeFile(activity.getFilesDir() + "/" + key, opt));
					
	                System.gc(); 
				}
                
                // The thumbnail box is a ch×ch square pinned to the right, using the same retina
                // and non-retina defaults as the row height.
                if (ImageUtilities.hasRetina()) {
					
                	relativeLayoutParams = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 40), GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 40));
					
				}
				else {
					
					relativeLayoutParams = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 24), GenericViewController.getVarValueIntegerRatio(listItem, configs, "ch", 24));
					
				}
                
                relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                description.setLayoutParams(relativeLayoutParams);
                relativeLayoutParams = null;
                description.setPadding(0, 0, 10, 0);
                holder.descriptionLayout.addView(description);
                
                
                
                holder.imgViewAccessory.setVisibility(View.VISIBLE);
                holder.imgViewAccessory.getLayoutParams().height = 20;
                holder.imgViewAccessory.getLayoutParams().width = 20;
                
                
                ImageRequest imgreq = new ImageRequest();

                imgreq.url = "UITableNext.png";
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.backgroundLayout = holder.accessoryLayout;
                imgreq.imageView = holder.imgViewAccessory;

                imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
                imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;

                imgreq.loadOnlyLocal = true;

                GlobalSettings.imageManager.getImage(activity, imgreq, false);
                
                
            }
            else if (GenericViewController.getVarValueString(listItem, listItem, "type", "empty").equals("b")) {
            	
            	holder.nameLayout.setVisibility(View.GONE);
            	convertView.setContentDescription("b");
            	convertView.setTag(R.id.listItem, listItem);
            	
            	TextView title = new TextView(activity);
            	title.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
            	title.setEllipsize(TruncateAt.END);
            	title.setSingleLine(true);
            	title.setMaxLines(1);
            	title.setTypeface(UtilitiesClass.fontNamed(activity, GenericViewController.getVarValueString(listItem, configs, "nf", "defaultBold")));
            	title.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(listItem, configs, "ns", 16));
            	title.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
            	relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            	title.setLayoutParams(relativeLayoutParams);
            	relativeLayoutParams = null;
            	holder.descriptionLayout.addView(title);
            	
            	 
                
            }
			
		}
		}
		else {
        	
        	// Items without "type" show a standard Button with the title across the full width,
        	// and no card, since the background was cleared above.
        	holder.nameLayout.setVisibility(View.GONE);
        	
        	Button button = new Button(activity);
        	button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        	button.setText(GenericViewController.getVarValueString(listItem, listItem, "title", ""));
        	holder.descriptionLayout.addView(button);
			
        }
		
		return convertView;
	}
    
	/**
	 * Shared by every date row; the slider returns the item it was opened with, so one listener
	 * serves them all.
	 */
	private DateSlider.OnDateSetListener mDateSetListener =
        new DateSlider.OnDateSetListener() {

            public void onDateSet(DateSlider view, Calendar selectedDate) {
            	
            	HashMap<String, Object> listItem = view.getListItem();
            	
            	SimpleDateFormat sdf;
            	
            	// The item's "df" is a SimpleDateFormat pattern; when empty, it falls back to "MMM
            	// d, yyy", which prints a short month name, the unpadded day and the full year,
            	// because three y's do not shorten the year.
            	String format = GenericViewController.getVarValueString(listItem, listItem, "df", "");
            	
            	if (format != null && !format.equals("")) sdf = new SimpleDateFormat(format);
            	else sdf = new SimpleDateFormat("MMM d, yyy");
            	
            	String newDate = sdf.format(selectedDate.getTime());
            	
            	// The date is stored under the item's key; marking the item saved keeps a "res"
            	// reset from wiping it on rebind, and notifyDataSetChanged redraws the row with
            	// the new text.
            	UtilitiesClass.putDataToGID(formView.gid, GenericViewController.getVarValueString(listItem, listItem, "key", "default"), newDate);
            	listItem.put("saved", "yes");
            	notifyDataSetChanged();
            	
                // The slider is closed only after the value has been stored and the list
                // refreshed.
                view.cancel();

            }

        };
	
}
