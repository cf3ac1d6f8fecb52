/*
 * Binds a list of item maps to row views inflated from one row layout, styling each row from
 * per-item values and list-wide configs looked up through the GenericViewController helpers.
 * getView either inflates a new row, caches its views in a ViewHolder and attaches two touch
 * listeners, or reuses the holder stored in a recycled row's tag. It then builds a section header,
 * a spacer, or a full cell with logo, texts, detail box, badge, accessory and background image.
 * The listeners read the bound item back from view tags, and the resting colour from the content
 * description that getView writes, so these must be set on every bind. In the favourites view a
 * press starts a thread that waits for a long press and then posts to the favDel handler, which
 * offers to delete that entry from the stored favourites.
 */
package com.minevel.GenericViews;

import static com.minevel.GenericViews.GenericViewController.getInteger;
import static com.minevel.GenericViews.GenericViewController.getString;
import static com.minevel.GenericViews.GenericViewController.getVarValueInteger;
import static com.minevel.GenericViews.GenericViewController.getVarValueIntegerRatio;
import static com.minevel.GenericViews.GenericViewController.getVarValueString;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * itemList is indexed directly by list position, sectionPositions marks header rows, and configs
 * supplies list-wide style values. The long-press flags near the end belong to the adapter, not to
 * a row, so all rows share them and only one press is tracked at a time.
 */
public class ListViewCustomAdapter extends BaseAdapter {
	
	// Properties
	
	ListViewController listView;
	/**
	 * Rows in display order, including separator and spacer rows. getCount, getItem and getView
	 * index it by position, and ArrayList.get throws for a position outside its size.
	 */
	ArrayList<HashMap<String,Object>> itemList;
	/**
	 * Keys are positions of section rows. isEnabled only checks for a non-null value under the
	 * position, so any mapped value disables that row; a null map leaves every row to the
	 * BaseAdapter rule.
	 */
	HashMap<Integer, Integer> sectionPositions;
	/**
	 * List-wide settings; many lookups pass this map as both map arguments. The grouped-style
	 * check used throughout compares its "ls" value, with "p" as fallback, against "g".
	 */
	HashMap<String, Object> configs;
	Activity activity;
	/**
	 * Passed unchanged as the last argument of every imageManager.getImage call made while
	 * binding.
	 */
	boolean imageAsync;
	LayoutInflater inflater;
	/**
	 * Scratch params reused while binding: each block creates a fresh instance, applies it to one
	 * view and sets the field back to null, so no two views end up sharing one params object.
	 */
	RelativeLayout.LayoutParams relativeLayoutParams;
	/**
	 * Both are set to zero at the start of every getView call.
	 */
	int accessoryWidth, badgeWidth ;
	
	// Constructor
	public ListViewCustomAdapter (ListViewController listView, ArrayList<HashMap<String,Object>> itemList, HashMap<Integer, Integer> sectionPositions, 
	                              HashMap<String, Object> configs, boolean async){
		
		this.listView = listView;
		this.itemList = itemList;
		this.sectionPositions = sectionPositions;
		this.configs = configs;
		// Taken from the controller, so its parentActivity must already be set; the activity
		// supplies the inflater, the fonts and the display width used for the content layout.
		this.activity = listView.parentActivity;
		this.imageAsync = async;
		// The inflater is fetched once here and used for every new row in getView.
		this.inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Swaps the three references without copying them. A redraw needs notifyDataSetChanged, which
	 * this method does not call. The touch listeners read configs from the field at event time, so
	 * after a swap existing rows highlight with the new settings.
	 */
	public void updateAdapter (ArrayList<HashMap<String,Object>> itemList, HashMap<Integer, Integer> sectionPositions, HashMap<String, Object> configs){
		
		this.itemList = itemList;
		this.sectionPositions = sectionPositions;
		this.configs = configs;
	}
	
	// ViewHolder is used to achieve performance optimization
	public static class ViewHolder {
			/**
			 * Views cached from an inflated row so that a recycled row is rebound without
			 * findViewById lookups; the holder is stored as the row's untagged tag.
			 */
			RelativeLayout mainLayout = null;
			ImageView mainBackgroundImage = null;
			ImageView imgViewLogo = null;
			TextView txtViewLogo = null;
			RelativeLayout contentLayout = null;
			TextView txtViewName = null;
			TextView txtViewSubtitle = null;
			TextView txtViewDescription = null;
			RelativeLayout detailLayout = null;
			ImageView imgViewDetailLogo = null;
			TextView txtViewDetailName = null;
			TextView txtViewDetailDescription = null;
			RelativeLayout badgeLayout = null;
			TextView txtViewBadge = null;
			RelativeLayout accessoryLayout = null;
			ImageView imgViewAccessory = null;
			TextView txtViewAccessory = null;
			/**
			 * One action helper per row, shared by both touch listeners to run the item's cell or
			 * accessory action.
			 */
			ActionManager newAction;
			/**
			 * Reused by the cell listener to paint the grouped highlight and to restore it;
			 * getView builds a fresh drawable on each bind instead.
			 */
			GradientDrawable background;
	}
	
	/* @override */
	
	public boolean areAllItemsEnabled () {
		
		// Returning false makes the list ask isEnabled for each position, which is how section
		// rows become unselectable.
		return false;
	}
	
	public boolean isEnabled (int position) {
		
		// A position with an entry in sectionPositions is disabled; every other position gets the
		// BaseAdapter answer, which is true.
		if (sectionPositions != null){
			
			if (sectionPositions.get(position) != null){
				
				return false;
			}
			
			else {
				
				return super.isEnabled(position);
			}
		}
		
		else {
			
			return super.isEnabled(position);
		}
	}
	
	/* @override */
	
	public int getCount() {
		
		// Separators and spacers count too, since they occupy positions in itemList like regular
		// cells.
		return itemList.size();
	}

	/* @override */
	
	public Object getItem(int position) {

		return itemList.get(position);
	}

	/* @override */
	
	public long getItemId(int position) {

		// Every row reports id 0; rows are told apart by adapter position and by each item's
		// listPosition entry instead.
		return 0;
	}

	/* @override */
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// ViewHolder is used to achieve performance optimization
		final ViewHolder holder;
		
		// Resets local vars
		accessoryWidth = 0;
		badgeWidth = 0;
		
		// A null convertView means a new row: the layout is inflated, its views are cached and the
		// listeners are attached once. The listeners outlive the item that was bound when they
		// were created, so they read row data from view tags at event time and capture only the
		// holder.
		if (convertView == null) {
			
			holder = new ViewHolder();

			// Inflated with no parent. mainLayout later receives FrameLayout params, and its
			// parent is cast to FrameLayout near the end of getView, so the row layout must keep
			// mainLayout inside a FrameLayout.
			convertView = inflater.inflate (R.layout.listitem, null);
			
			holder.mainLayout = (RelativeLayout) convertView.findViewById (R.id.mainRelativeLayout);
			holder.mainBackgroundImage = (ImageView) convertView.findViewById(R.id.mainBackgroundImage);
			holder.imgViewLogo = (ImageView) convertView.findViewById (R.id.imgViewLogo);
			holder.txtViewLogo = (TextView) convertView.findViewById (R.id.txtViewLogo);
			holder.contentLayout = (RelativeLayout) convertView.findViewById (R.id.contentRelativeLayout);
			holder.txtViewName = (TextView) convertView.findViewById (R.id.txtViewName);
			holder.txtViewSubtitle = (TextView) convertView.findViewById (R.id.txtViewSubtitle);
			holder.txtViewDescription = (TextView) convertView.findViewById (R.id.txtViewDescription);
			holder.detailLayout = (RelativeLayout) convertView.findViewById (R.id.contentSecondaryRelativeLayout);
			holder.imgViewDetailLogo = (ImageView) convertView.findViewById (R.id.imgViewDetailLogo);
			holder.txtViewDetailName = (TextView) convertView.findViewById (R.id.txtViewDetailName);
			holder.txtViewDetailDescription = (TextView) convertView.findViewById (R.id.txtViewDetailDescription);
			holder.badgeLayout = (RelativeLayout) convertView.findViewById (R.id.badgeRelativeLayout);
			holder.txtViewBadge = (TextView) convertView.findViewById (R.id.txtViewBadge);
			holder.accessoryLayout = (RelativeLayout) convertView.findViewById (R.id.accessoryRelativeLayout);
			holder.imgViewAccessory = (ImageView) convertView.findViewById (R.id.imgViewAccessory);
			holder.txtViewAccessory = (TextView) convertView.findViewById (R.id.txtViewAccessory);
			// Each new row gets its own ActionManager and GradientDrawable; recycled rows keep
			// theirs across binds.
			holder.newAction = new ActionManager ();
			holder.background = new GradientDrawable ();
			
			// The holder becomes the row's untagged tag; the keyed tags R.id.listItem and
			// R.id.groupedType are set separately during each bind.
			convertView.setTag (holder);
		
			// Long press support
			
			holder.accessoryLayout.setOnTouchListener(new View.OnTouchListener (){
				
				


				// On DOWN the accessory icon is lightened and, in the favourites view, long-press
				// detection starts. On UP the accessory action runs unless a long press has
				// already fired. Each branch returns true, so this listener keeps every accessory
				// touch and the row listener does not get it.
				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					switch (event.getAction()){
					
					case MotionEvent.ACTION_DOWN:
						
					    // Sets the highlight color
		    			holder.imgViewAccessory.setColorFilter (null);
		    			// LightingColorFilter multiplies each channel by the first colour and then
		    			// adds the second; a full multiplier plus a constant offset lightens the
		    			// icon while it is pressed. Clearing the filter first drops any earlier
		    			// tint.
		    			holder.imgViewAccessory.setColorFilter (new LightingColorFilter (0xFFFFFFFF, 0x00CCCCCC));
						
		    			// Favourites
		    			
						if (GlobalSettings.currentView instanceof com.minevel.GenericViews.FavouritesViewController){
							
							// set here, before the thread starts, so that a release that comes first is not lost
							isPotentialLongPress = true;
							
							// The wait runs off the UI thread so touch events keep arriving; a
							// release that clears isPotentialLongPress within about 500 ms stops
							// it before any dialog is posted.
							new Thread (new Runnable(){
								
								public void run (){
									
									// Checks for long press action
									
									if (isLongPressDetected () == true){
										
										// Set before posting, so the following ACTION_UP knows the
										// press was long and skips the normal accessory action.
										longPress = true;
										
										Message msg = favDel.obtainMessage();
										
										// Carries the row's displayed name and its listPosition as
										// a string. view is the touched accessory layout, whose
										// R.id.listItem tag getView refreshes on every bind.
										String [] content = new String [] {holder.txtViewName.getText().toString(), getString ((HashMap<String, Object>)view.getTag (R.id.listItem), "listPosition")};
										
										msg.obj = content;
										
										// Posting through the handler moves the dialog onto the
										// thread that owns favDel's looper instead of this waiting
										// thread.
										favDel.sendMessage(msg);
									}
								}
							}).start();
						}
						
						// Returning true on DOWN keeps the rest of the gesture, including
						// ACTION_UP, coming to this listener.
						return true;
						
					case MotionEvent.ACTION_UP:
						
		    			// Resets the highlight color
		    			holder.imgViewAccessory.setColorFilter (null);
		    			
		    			// Checks for long press action
		    			
		    			if (longPress){
		    				
		    				// A long press uses up its own release: the flag is reset for the next
		    				// touch and the break skips the accessory action.
		    				longPress = false;
		    				
		    				break;
		    			}
		    			
		    			// Clearing the flag lets a waiting detection thread see the release on its
		    			// next 10 ms poll and give up. The selected row is then stored from the
		    			// item's listPosition entry, not from the adapter position, and
		    			// actionFromDictionaryAccessory picks the accessory action from the tagged
		    			// item, with listView.genericAction passed along to performAction.
		    			isPotentialLongPress = false;
		    			
		    			// Registers selected row
		    			
		    			listView.selectedItem = getInteger ((HashMap<String, Object>)view.getTag (R.id.listItem), "listPosition");
	    			
		    			// Performs the accessory action
		        			
		    			holder.newAction.performAction (holder.newAction.actionFromDictionaryAccessory ((HashMap<String,Object>)view.getTag (R.id.listItem)), listView, listView.genericAction);

		    			break;
		    			
					default:
						
						break;
					}
					
	    			// Resets the highlight color
	    			holder.imgViewAccessory.setColorFilter (null);
	    			
	    			// Reached after UP and any other event except DOWN, which returned earlier;
	    			// the filter is cleared again so the icon never stays lit.
	    			return true;
				}
				
			});
			
			// Adds support for background color highlight
			
			convertView.setOnTouchListener (new View.OnTouchListener (){


				
				// On DOWN the highlight colour from configs "scc" is painted and long-press
				// detection may start. On UP the row's own colour is restored and the cell action
				// runs. CANCEL, sent when the list takes the touch for a scroll, only stops
				// detection. Rows whose content description is "separator" get no highlight and
				// run no action.
				@SuppressWarnings("deprecation")
				public boolean onTouch (final View view, MotionEvent event){
					
					switch (event.getAction()){
						
					case MotionEvent.ACTION_DOWN:
						
			    		// getView sets the content description on every bind, either to
			    		// "separator" or to the row's colour string, so every row it has bound has
			    		// one here.
			    		if (!view.getContentDescription().equals ("separator")){
			    			
			    			// If the list is grouped, makes the entire cell pressable
			    			
			    			if (getVarValueString (configs, configs, "ls", "p").equals ("g")){
			    				
			    				// Grouped rows keep their rounded shape while highlighted, so the
			    				// holder's shared drawable is recoloured instead of a flat colour
			    				// being set. Its corners come from the R.id.groupedType tag that
			    				// getView stores for grouped cells.
			    				holder.background.setColor (UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "scc", "0000fe88")));
			    				holder.background.setCornerRadii (getGroupedCornerType (view.getTag (R.id.groupedType).toString()));
			    				// A 1 px stroke in the separator colour draws the border of each
			    				// grouped cell.
			    				holder.background.setStroke(1, getCellSeparatorColor ());
				    			holder.mainLayout.setBackgroundDrawable(holder.background);
			    			}
			    			
			    			else {
			    				
				    			// Sets highlight color
				    			holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "scc", "0000fe88")));
			    			}
				    		
				    		if (GlobalSettings.currentView instanceof com.minevel.GenericViews.FavouritesViewController){
				    			
				    			// set here, before the thread starts, so that a release that comes first is not lost
				    			isPotentialLongPress = true;
				    			
				    			new Thread (new Runnable(){
				    				
				    				public void run (){
				    					
										// Checks for long press action
										
										if (isLongPressDetected () == true){
											
											longPress = true;
											
											Message msg = favDel.obtainMessage();
											
											String [] content = new String [] {holder.txtViewName.getText().toString(), getString (((HashMap<String, Object>)view.getTag (R.id.listItem)), "listPosition")};
											
											msg.obj = content;
											
											favDel.sendMessage(msg);
										}
									}
								}).start();
				    		}
			    		}
			    		
			    		return true;
			    		
					// For a non-separator row, the saved colour is restored and the long-press
					// result decides whether the cell action runs. For a separator row this case
					// has no break, so control continues into the ACTION_CANCEL case and only
					// detection is cleared.
					case MotionEvent.ACTION_UP:
			    		
	    				if (!view.getContentDescription().equals ("separator")){
	    					
			    			// If the list is grouped, makes the entire cell pressable
			    			
			    			if (getVarValueString (configs, configs, "ls", "p").equals ("g")){
			    				
			    				// The content description holds the colour string getView chose
			    				// for this row, for example the "acc" value for an odd
			    				// listPosition, so restoring it needs no fresh lookup.
			    				holder.background.setColor (UtilitiesClass.getColorFromString (view.getContentDescription().toString()));
			    				holder.background.setCornerRadii (getGroupedCornerType (view.getTag (R.id.groupedType).toString()));
			    				holder.background.setStroke(1, getCellSeparatorColor ());
			    				holder.mainLayout.setBackgroundDrawable(holder.background);
			    			}
			    			
			    			else {
			    				
				    			// Resets highlight color
				    			holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString (view.getContentDescription().toString()));
			    			}
	    				
	    					// Checks for long press action
	    					
	    					if (longPress){
	    						
	    						// The long press was already handled through the dialog, so the
	    						// flag is reset and the break skips the cell action.
	    						longPress = false;
	    						
	    						break;
	    					}
	    					
	    					// Clearing the flag ends any waiting detection thread.
	    					// actionFromDictionary then reads the whole-cell action from the
	    					// tagged item, where the accessory listener reads the accessory action
	    					// instead.
	    					isPotentialLongPress = false;
	    					
	    					// Registers selected row
	    					
	    					listView.selectedItem = getInteger ((HashMap<String, Object>)view.getTag (R.id.listItem), "listPosition");
	    					
	    					// Performs the action for the entire cell
	    					
	    					holder.newAction.performAction (holder.newAction.actionFromDictionary ((HashMap<String,Object>)view.getTag (R.id.listItem)), listView, listView.genericAction);
	    				
	    					break;
	    				}
	    				
					// The waiting thread sees the cleared flag on its next 10 ms poll and returns
					// false, so no dialog appears after a scroll.
					case MotionEvent.ACTION_CANCEL:
						
						// The list took the touch (a scroll): no long press
						isPotentialLongPress = false;
						
						break;
						
					default:break;
				}
			    
				// Runs for every event except DOWN, which returned earlier, and repaints the saved
				// row colour so no highlight survives a cancel or a move. Unlike the UP branch,
				// the grouped path here also requires the R.id.groupedType tag and falls back to a
				// flat colour when it is missing.
				if (!view.getContentDescription().equals ("separator")){
	    			
	    			// If the list is grouped, makes the entire cell pressable
	    			
	    			if (getVarValueString (configs, configs, "ls", "p").equals ("g") && view.getTag (R.id.groupedType) != null){
	    				
	    				holder.background.setColor (UtilitiesClass.getColorFromString (view.getContentDescription().toString()));
	    				holder.background.setCornerRadii (getGroupedCornerType (view.getTag (R.id.groupedType).toString()));
	    				holder.background.setStroke(1, getCellSeparatorColor ());
		    			holder.mainLayout.setBackgroundDrawable(holder.background);
	    			}
	    			
	    			else {
	    				
		    			// Resets highlight color
		    			holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString (view.getContentDescription().toString()));
	    			}
				}
	    		
	    		// Consuming every event keeps the whole gesture on this listener.
	    		return true;
			}
			
			});	
		}
		
		else {

			// On a recycled row, the holder saved at first inflation gives back the same views,
			// drawable, action helper and listeners.
			holder = (ViewHolder) convertView.getTag();
		}

		// Revert image settings
		
		holder.imgViewLogo.setTag (R.id.imageProcessed, "0");
		// Every image slot gets its R.id.imageProcessed tag set to "0" before this bind issues new
		// image requests, replacing whatever the row's previous item left there.
		holder.imgViewDetailLogo.setTag (R.id.imageProcessed, "0");
		holder.imgViewAccessory.setTag (R.id.imageProcessed, "0");
		holder.mainBackgroundImage.setTag (R.id.imageProcessed, "0");
		
		// Starts populating each row
		
		HashMap<String,Object> listItem = itemList.get (position);
		
		// Separator detected
		
		if (listItem.get ("elementsCount") != null){
			
			// Sets the identifier
			
			convertView.setContentDescription ("separator");
			
			// Detects if it's a table
			
			if (holder.mainLayout.findViewById (R.id.tableImage) != null){
				
				// A tableImage view may remain inside mainLayout from an earlier use of this row;
				// it is removed so the separator shows only its title or its line.
				holder.mainLayout.removeView (holder.mainLayout.findViewById (R.id.tableImage));
			}
			
			// Processes section header
			
			if (listItem.get ("sn") != null){

				holder.txtViewName.setVisibility (View.VISIBLE);
				// A row with "elementsCount" is a separator. With "sn" it becomes a titled section
				// header; without "sn" it becomes a spacer further down.
				holder.txtViewName.setText (listItem.get ("sn").toString());
				
				// If style is custom
				
				if (!getVarValueString (configs, configs, "scs", "no").equals ("no")){
					
					// Sets the height of the row
					
					if (getVarValueInteger (listItem, configs, "sh", -1) != -1){
						
						// The header height comes from "sh". -1 is the not-set fallback and
						// selects wrap-content height instead.
						holder.mainLayout.setLayoutParams (new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, getVarValueInteger (listItem, configs, "sh", -1)));
					}
					
					else {
						
						holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					}
					
					// Sets name font
					
					holder.txtViewName.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "sf", "defaultBold")));
					
					// Sets name color
					
					holder.txtViewName.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "sc", "ffffff")));
					
					// Sets name size
					
					holder.txtViewName.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "ss", 16));
	
					// Sets name alignment
					
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// getAlignmentList turns the alignment string into the rule passed to addRule;
					// "l" is the fallback.
					relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "sal", "l")));
					// Header titles get a 5 px left inset and a top margin taken from "stp".
					relativeLayoutParams.setMargins (5, getVarValueInteger (listItem, configs, "stp", 0), 0, 0);
					
					// Sets name position
					
					holder.txtViewName.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
					
					// Sets bg color
					
					holder.mainLayout.setBackgroundColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "sbc", "888888")));
				}
				
				// Else default table
				
				else {
					
					// Sets name font
					
					holder.txtViewName.setTypeface (Typeface.DEFAULT_BOLD);
					
					// Sets name size
					
					holder.txtViewName.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
	
					// Sets name alignment
					
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList ("l"));
					relativeLayoutParams.setMargins (5, 0, 0, 0);
					
					// Sets name position
					
					holder.txtViewName.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
					
					// Sets dimensions
					
					holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					
					// Plain lists draw white text on grey; grouped lists draw grey text on a
					// transparent background so the header sits between the rounded groups.
					if (!getVarValueString (configs, configs, "ls", "p").equals ("g")){
						
						// Sets name color
						
						holder.txtViewName.setTextColor(Color.WHITE);
						
						// Sets bg color
						
						holder.mainLayout.setBackgroundColor(Color.GRAY);
					}
					
					else {
						
						// Sets name color
						
						holder.txtViewName.setTextColor(Color.GRAY);
						
						// Sets bg color
						
						holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				
				// Reset other tables items
				
				holder.txtViewName.setMaxLines(1);
				// Header rows reuse the cell layout, so every cell-only view is hidden; otherwise
				// a recycled regular row would still show its old logo, texts and accessory.
				holder.imgViewLogo.setVisibility (View.GONE);
				holder.txtViewLogo.setVisibility (View.GONE);
				holder.txtViewSubtitle.setVisibility (View.GONE);
				holder.txtViewDescription.setVisibility (View.GONE);
				holder.imgViewDetailLogo.setVisibility (View.GONE);
				holder.txtViewDetailName.setVisibility (View.GONE);
				holder.txtViewDetailDescription.setVisibility (View.GONE);
				holder.detailLayout.setVisibility (View.GONE);
				holder.txtViewBadge.setVisibility(View.GONE);
				holder.txtViewAccessory.setVisibility (View.GONE);
				holder.imgViewAccessory.setVisibility (View.GONE);
				holder.mainBackgroundImage.setVisibility (View.GONE);
			}
			
			// Processes spacer
			
			else {
					
				// If style is plain
				
				if (!getVarValueString (configs, configs, "ls", "p").equals ("g")){
					
					// Sets default background
					
					holder.mainLayout.setBackgroundColor (getCellSeparatorColor ());
					
					// Sets dimensions
					
					holder.mainLayout.setLayoutParams (new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
				}
				
				// If style is grouped
				
				else {
					
					// Grouped spacers collapse to zero height; the gaps between groups come from
					// the bottom padding added to "single" and "last" cells at the end of getView.
					holder.mainLayout.setLayoutParams (new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));
				}
				
				// Spacers show no content at all: in plain lists the row is a 1 px line painted in
				// the separator colour, and every child view is hidden.
				holder.imgViewLogo.setVisibility (View.GONE);
				holder.txtViewLogo.setVisibility (View.GONE);
				holder.txtViewName.setVisibility (View.GONE);
				holder.txtViewSubtitle.setVisibility (View.GONE);
				holder.txtViewDescription.setVisibility (View.GONE);
				holder.imgViewDetailLogo.setVisibility (View.GONE);
				holder.txtViewDetailName.setVisibility (View.GONE);
				holder.txtViewDetailDescription.setVisibility (View.GONE);
				holder.detailLayout.setVisibility (View.GONE);
				holder.txtViewBadge.setVisibility(View.GONE);
				holder.txtViewAccessory.setVisibility (View.GONE);
				holder.imgViewAccessory.setVisibility (View.GONE);
				holder.mainBackgroundImage.setVisibility (View.GONE);
			}
		}
		
		// Regular cell
		
		else {
			
			// If the row has dimensions
			
			if (getVarValueInteger (listItem, configs, "ch", -1) != -1){
				
				// Presence is tested with the plain integer lookup, but the applied height is the
				// result of getVarValueIntegerRatio for the same key.
				holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, getVarValueIntegerRatio (listItem, configs, "ch", -1)));
			}
			
			// Else defaults
			
			else {
				
				// Without "ch", rows fill their parent with a minimum height of 60 when
				// ImageUtilities.hasRetina reports true and 44 otherwise, plus equal top and
				// bottom padding from "cp".
				if (ImageUtilities.hasRetina () == true){
					
					holder.mainLayout.setLayoutParams (new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					holder.mainLayout.setMinimumHeight (60);
					holder.mainLayout.setPadding (0, getVarValueInteger (listItem, configs, "cp", 0), 0, getVarValueInteger (listItem, configs, "cp", 0));
				}
				
				else {
					
					holder.mainLayout.setLayoutParams (new FrameLayout.LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					holder.mainLayout.setMinimumHeight (44);
					holder.mainLayout.setPadding (0, getVarValueInteger (listItem, configs, "cp", 0), 0, getVarValueInteger (listItem, configs, "cp", 0));
				}
			}
			
			// Image cell
			
			holder.imgViewLogo.setImageBitmap(null);
			
			// A logo is shown only when the item has "i", whose string value becomes the request
			// url.
			if (listItem.get ("i") != null){
				
				// Any child with the id android.R.id.progress in the logo container is removed
				// before a new request is made for this row.
				if (((RelativeLayout)convertView.findViewById (R.id.logoRelativeLayout)).findViewById (android.R.id.progress) != null){
					
					((RelativeLayout)convertView.findViewById (R.id.logoRelativeLayout)).removeView (((RelativeLayout)convertView.findViewById (R.id.logoRelativeLayout)).findViewById (android.R.id.progress));
				}
				
				holder.imgViewLogo.setVisibility (View.VISIBLE);
				
				// Sets logo padding
				
				if (holder.txtViewLogo.getVisibility() == View.VISIBLE){
					
					// Logo padding comes from "ilp" on the left and "itp" on top; both branches
					// apply the same values.
					holder.imgViewLogo.setPadding (getVarValueInteger (listItem, configs, "ilp", 0), getVarValueInteger (listItem, configs, "itp", 0), 0, 0);
				}
				
				else {
					
					holder.imgViewLogo.setPadding (getVarValueInteger (listItem, configs, "ilp", 0), getVarValueInteger (listItem, configs, "itp", 0), 0, 0);
				}
					
				// Image size
				
				holder.imgViewLogo.getLayoutParams().height = getVarValueIntegerRatio (listItem, configs, "ish", 50);
				// Logo size comes from "ish" and "isw" through the ratio helper, with 50 as
				// fallback. The request below copies these as its container size, so they must be
				// set first.
				holder.imgViewLogo.getLayoutParams().width = getVarValueIntegerRatio (listItem, configs, "isw", 50);
				
				// Image subtitle
				
				if (listItem.get ("it") != null){
					
					// The caption under the logo comes from "it" and is limited to "itl" lines,
					// with 2 as fallback.
					holder.txtViewLogo.setVisibility (View.VISIBLE);
					holder.txtViewLogo.setText (listItem.get ("it").toString());
					holder.txtViewLogo.setMaxLines (getVarValueInteger (listItem, configs, "itl", 2));
					
					// Sets logo subtitle font
					
					holder.txtViewLogo.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "itf", "default")));
					
					// Sets logo subtitle size
					
					holder.txtViewLogo.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "its", 10));
					
					// Sets logo subtitle color
					
					holder.txtViewLogo.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "itc", "000000")));

					// Sets logo subtitle alignment
					
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "ita", "c")));
					
					// Sets logo subtitle position
					
					holder.txtViewLogo.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
				}
				
				else {
					
					holder.txtViewLogo.setVisibility (View.GONE);
				}

				// Creates image request
				
				final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
				
				String imgURL = listItem.get ("i").toString();
				
				// The request bundles the url, target view, container layout and size, and the
				// adapter position; the detail logo and the custom accessory below fill the same
				// fields in the same way.
				imgreq.url = imgURL;
				imgreq.loadOnlyLocal = true;
				imgreq.activity = listView.imageShowActivity;
				imgreq.fadein = listView.imageFadeIn;
				// The controller's imageContentMode is passed as the fallback for "icm".
				imgreq.contentMode = getVarValueString (listItem, configs, "icm", listView.imageContentMode);
				imgreq.radius = getVarValueInteger (listItem, configs, "icr", 0);
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById (R.id.logoRelativeLayout);
				
				// The request's background colour is the list-wide "bc" value, looked up with
				// configs as both map arguments.
				imgreq.backgroundColor = UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff"));
				
				imgreq.imageView = holder.imgViewLogo;
				
				// Sets the container size
				
				imgreq.containerHeight = holder.imgViewLogo.getLayoutParams().height;
				imgreq.containerWidth = holder.imgViewLogo.getLayoutParams().width;
				// The adapter's imageAsync flag, fixed at construction, is passed with this
				// request.
				imgreq.position = position;
				
				// Loads the image
				
				GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
			}
				

			else {
				
				// Without "i", the logo and its caption are hidden and the logo's layout size is
				// reset to 0 by 0.
				holder.imgViewLogo.getLayoutParams().height = 0;
				holder.imgViewLogo.getLayoutParams().width = 0;
				holder.imgViewLogo.setVisibility(View.GONE);
				holder.txtViewLogo.setVisibility(View.GONE);
			}
			
			// Name

			if (listItem.get ("n") != null){
				
				holder.txtViewName.setVisibility (View.VISIBLE);
				// The name text comes from "n"; without it the name view is hidden.
				holder.txtViewName.setText (listItem.get ("n").toString());
				
				// Setting lines
				
				if (getVarValueInteger (listItem, configs, "nl", 1) != 0){
					
					// A line count of 0 leaves max lines untouched, keeping whatever the recycled
					// row had; any other value, 1 by default, is applied.
					holder.txtViewName.setMaxLines (getVarValueInteger (listItem, configs, "nl", 1));
				}
				
				// Sets name font
				
				holder.txtViewName.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "nf", "default")));
				
				// Sets name size
				
				holder.txtViewName.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "ns", 13));
				
				// Sets name color
				
				holder.txtViewName.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "nc", "000000")));

				// Sets name alignment
				
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "na", "l")));
				relativeLayoutParams.setMargins (0, 0, 0, 0);
				
				// Sets name position
				
				holder.txtViewName.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			else {
				
				holder.txtViewName.setVisibility(View.GONE);
			}
			
			// Subtitle
			
			if (listItem.get ("n2") != null){
				
				holder.txtViewSubtitle.setVisibility (View.VISIBLE);
				holder.txtViewSubtitle.setText (listItem.get ("n2").toString());

				// Setting lines
				
				if (getVarValueInteger (listItem, configs, "n2l", 1) != 0){
					
					holder.txtViewSubtitle.setMaxLines (getVarValueInteger (listItem, configs, "n2l", 1));
				}
				
				// Sets subtitle font
				
				holder.txtViewSubtitle.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "n2f", "default")));
				
				// Sets subtitle size
				
				holder.txtViewSubtitle.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "n2s", 10));
				
				// Sets subtitle color
				
				holder.txtViewSubtitle.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "n2c", "000000")));

				// Sets subtitle alignment
				
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The subtitle is anchored below txtViewName and then aligned by "n2a".
				relativeLayoutParams.addRule (RelativeLayout.BELOW, R.id.txtViewName);
				relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "n2a", "l")));
				
				// Sets subtitle position
				
				holder.txtViewSubtitle.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			else {
				
				holder.txtViewSubtitle.setVisibility (View.GONE);
			}

			// Description
			
			if (listItem.get ("d") != null){
				
				holder.txtViewDescription.setVisibility (View.VISIBLE);
				holder.txtViewDescription.setText (listItem.get ("d").toString());
				
				// Setting lines
				
				if (getVarValueInteger (listItem, configs, "dl", 2) != 0){
					
					holder.txtViewDescription.setMaxLines (getVarValueInteger (listItem, configs, "dl", 2));
				}
				
				// Sets description font
				
				holder.txtViewDescription.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "df", "default")));
				
				// Sets description size
				
				holder.txtViewDescription.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "ds", 12));
				
				// Sets description color

				holder.txtViewDescription.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "dc", "000000")));

				// Sets description alignment
				
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The description sits below the subtitle; its alignment comes from "d2a".
				relativeLayoutParams.addRule (RelativeLayout.BELOW, R.id.txtViewSubtitle);
				relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "d2a", "l")));

				//Sets description position
				
				holder.txtViewDescription.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			else {
				
				holder.txtViewDescription.setVisibility (View.GONE);
			}
			
			// Detail logo
			
			holder.imgViewDetailLogo.setImageBitmap(null);
			
			// The detail logo is shown only when the item has "dvi", sized by "dvish" and "dvisw"
			// with 20 as fallback.
			if (listItem.get ("dvi") != null){
				
				holder.imgViewDetailLogo.setVisibility (View.VISIBLE);
				
				// Sets logo padding
				
				holder.imgViewDetailLogo.setPadding (0, getVarValueInteger (listItem, configs, "dvitp", 0), 0, 0);
				
				// Image size
				
				holder.imgViewDetailLogo.getLayoutParams().height = getVarValueIntegerRatio (listItem, configs, "dvish", 20);
				holder.imgViewDetailLogo.getLayoutParams().width = getVarValueIntegerRatio (listItem, configs, "dvisw", 20);
				
				// Creates image request
				
				final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
				
				String imgURL = listItem.get ("dvi").toString();
				
				imgreq.url = imgURL;
				imgreq.loadOnlyLocal = true;
				imgreq.activity = listView.imageShowActivity;
				imgreq.fadein = listView.imageFadeIn;
				imgreq.contentMode = getVarValueString (listItem, configs, "icm", listView.imageContentMode);
				imgreq.radius = getVarValueInteger (listItem, configs, "icr", 0);
				// The detail logo is drawn inside contentSecondaryLogoRelativeLayout and reuses
				// the main logo's "icm" and "icr" values.
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById (R.id.contentSecondaryLogoRelativeLayout);

				imgreq.backgroundColor = UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff"));
				
				imgreq.imageView = holder.imgViewDetailLogo;
				
				// Sets the container size
				
				imgreq.containerHeight = holder.imgViewDetailLogo.getLayoutParams().height;
				imgreq.containerWidth = holder.imgViewDetailLogo.getLayoutParams().width;
				imgreq.position = position;
				
				// Loads the image
				
				GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
			}
			
			else {
				
				// The padding is cleared as well, because the visible branch sets a top padding
				// from "dvitp".
				holder.imgViewDetailLogo.setVisibility (View.GONE);
				holder.imgViewDetailLogo.getLayoutParams().height = 0;
				holder.imgViewDetailLogo.getLayoutParams().width = 0;
				holder.imgViewDetailLogo.setPadding (0, 0, 0, 0);
			}
			
			// Detail name
			
			if (listItem.get ("dvn") != null){
				
				holder.txtViewDetailName.setVisibility (View.VISIBLE);
				holder.txtViewDetailName.setText (listItem.get ("dvn").toString());
				
				// Setting lines
				
				if (getVarValueInteger (listItem, configs, "dvnl", 1) != 0){
					
					holder.txtViewDetailName.setMaxLines (getVarValueInteger (listItem, configs, "dvnl", 1));
				}
				
				// Sets detail name font
				
				holder.txtViewDetailName.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "dvnf", "default")));
				
				// Sets detail name size
				
				holder.txtViewDetailName.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "dvns", 10));
				
				// Sets detail name color
				
				holder.txtViewDetailName.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "dvnc", "000000")));

				// Sets detail name alignment
				
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "dvna", "l")));
				
				// Sets detail name position
				
				holder.txtViewDetailName.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			else {
				
				holder.txtViewDetailName.setVisibility (View.GONE);
			}
			
			// Detail description
			
			if (listItem.get ("dvd") != null){
				
				holder.txtViewDetailDescription.setVisibility (View.VISIBLE);
				holder.txtViewDetailDescription.setText (listItem.get ("dvd").toString());
				
				// Setting lines
				
				if (getVarValueInteger (listItem, configs, "dvdl", 1) != 0){
					
					holder.txtViewDetailDescription.setMaxLines (getVarValueInteger (listItem, configs, "dvdl", 1));
				}
				
				// Sets detail description font
				
				holder.txtViewDetailDescription.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "dvdf", "default")));
				
				// Sets detail description size
				
				holder.txtViewDetailDescription.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "dvds", 10));
				
				// Sets detail description color
				
				holder.txtViewDetailDescription.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "dvdc", "000000")));

				// Sets detail description alignment
				
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule (RelativeLayout.BELOW, R.id.txtViewDetailName);
				relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "dvda", "l")));
				
				// Sets detail description position
				
				holder.txtViewDetailDescription.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			else {
				
				holder.txtViewDetailDescription.setVisibility (View.GONE);
			}
			
			// The detail box is hidden only when all three detail values are missing; otherwise
			// its background, padding and visibility are set below.
			if (listItem.get ("dvi") == null && listItem.get ("dvn") == null && listItem.get ("dvd") == null){
				
				holder.detailLayout.setVisibility (View.GONE);
			}
			
			else {
				
				// Sets detail box background color and corner radius
				
				if (getVarValueString (listItem, configs, "dvbc", null) != null && getVarValueString (listItem, configs, "dvr", null) != null){
					
					// With both colour and radius, a rect shape is filled with "dvbc" and rounded
					// by a CornerPathEffect of twice "dvr"; for example a "dvr" of 6 gives a
					// path-effect radius of 12.
					ShapeDrawable sd = new ShapeDrawable (new RectShape());
					sd.getPaint().setColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "dvbc", "transparent")));
					sd.getPaint().setPathEffect(new android.graphics.CornerPathEffect (getVarValueInteger (listItem, configs, "dvr", 0) * 2));
					holder.detailLayout.setBackgroundDrawable (sd);
				}
				
				// Sets detail box corner radius
				
				else if (getVarValueString (listItem, configs, "dvr", null) != null){
					
					// A radius without a colour gives a transparent rounded shape.
					ShapeDrawable sd = new ShapeDrawable (new RectShape());
					sd.getPaint().setColor (Color.TRANSPARENT);
					sd.getPaint().setPathEffect(new android.graphics.CornerPathEffect (getVarValueInteger (listItem, configs, "dvr", 0) * 2));
					holder.detailLayout.setBackgroundDrawable (sd);
				}
				
				// Sets detail box background color
				
				else if (getVarValueString (listItem, configs, "dvbc", null) != null){
					
					// A colour without a radius gives a flat background colour.
					holder.detailLayout.setBackgroundColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "dvbc", "transparent")));
				}
	
				// Sets content padding
				
				if (getVarValueString (configs, configs, "ls", "p").equals ("g")){
					
					// In grouped lists a visible detail box adds 2 px below the "cp" padding; for
					// example a "cp" of 8 gives 8 on top and 10 at the bottom.
					holder.mainLayout.setPadding (0, getVarValueInteger (listItem, configs, "cp", 0), 0, getVarValueInteger (listItem, configs, "cp", 0) + 2);
				}
				
				// Sets detail box position
				
				holder.detailLayout.setPadding (getVarValueInteger (listItem, configs, "dvsp", 0), getVarValueInteger (listItem, configs, "dvtp", 0), 0, 0);
				// The box is offset by "dvsp" on the left and "dvtp" on top.
				holder.detailLayout.setVisibility (View.VISIBLE);
			}
			
			// Vertically center dvn
			
			if (listItem.get ("dvn") != null && listItem.get ("dvd") == null){
				
				// When only the detail name exists it is centred vertically, replacing the params
				// set above; this must run after the detail blocks or they would overwrite it.
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule (RelativeLayout.CENTER_VERTICAL);
				holder.txtViewDetailName.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			// Vertically center dvd
			
			if (listItem.get ("dvn") == null && listItem.get ("dvd") != null){
				
				// When only the detail description exists it is centred the same way, which drops
				// its BELOW rule.
				relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule (RelativeLayout.CENTER_VERTICAL);
				holder.txtViewDetailDescription.setLayoutParams (relativeLayoutParams);
				relativeLayoutParams = null;
			}
			
			// Badge
			
			if (listItem.get ("bdg") != null){
				
				// The badge text comes from "bdg"; without it the badge text view is hidden.
				holder.txtViewBadge.setVisibility (View.VISIBLE);
				holder.txtViewBadge.setText (listItem.get ("bdg").toString());
				
				// Sets badge font
				
				holder.txtViewBadge.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "bdgf", "default")));
				
				// Sets badge size
				
				holder.txtViewBadge.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "bdgs", 12));
			
				// Sets badge font color
				
				holder.txtViewBadge.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "bdgsc", "000000")));
				
				// Sets badge background color
				
				ShapeDrawable sd = new ShapeDrawable (new RectShape());
				// The badge background is a rect shape with 8 px side padding and corners softened
				// by a CornerPathEffect of 10, filled with "bdgc" and falling back to
				// "transparent".
				sd.getPaint().setColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "bdgc", "transparent")));
				sd.setPadding (8, 0, 8, 0);
				sd.getPaint().setPathEffect (new android.graphics.CornerPathEffect (10));
				holder.badgeLayout.setBackgroundDrawable (sd);
			}
			
			else {
				
				holder.txtViewBadge.setVisibility (View.GONE);
			}
			
			// Makes appropriate actions for custom accessories
			
			holder.imgViewAccessory.setImageBitmap(null);
			
			// The accessory image is picked by first match: a custom "ai" url, then the "aa" arrow
			// image, then the "a" image; with none, the accessory is hidden at size 0. "ai" is
			// read through getVarValueString, while "aa" and "a" are read straight from the item.
			if (getVarValueString (listItem, configs, "ai", null) != null){
				
				holder.imgViewAccessory.setVisibility (View.VISIBLE);
				
				// Image size
				
				holder.imgViewAccessory.getLayoutParams().height = getVarValueIntegerRatio (listItem, configs, "aish", 20);
				holder.imgViewAccessory.getLayoutParams().width = getVarValueIntegerRatio (listItem, configs, "aisw", 20);
				
				// Accessory text
				
				if (listItem.get ("at") != null){
					
					holder.txtViewAccessory.setVisibility (View.VISIBLE);
					holder.txtViewAccessory.setText (listItem.get ("at").toString());
					holder.txtViewAccessory.setMaxLines (getVarValueInteger (listItem, configs, "atl", 1));
					
					// Sets accessory text font
					
					holder.txtViewAccessory.setTypeface (UtilitiesClass.fontNamed(activity, getVarValueString (listItem, configs, "atf", "default")));
					
					// Sets accessory text size
					
					holder.txtViewAccessory.setTextSize (TypedValue.COMPLEX_UNIT_SP, getVarValueInteger (listItem, configs, "ats", 10));
					
					// Sets accessory text color
					
					holder.txtViewAccessory.setTextColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "atc", "000000")));

					// Sets accessory text alignment
					
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (UtilitiesClass.getAlignmentList (getVarValueString (listItem, configs, "ata", "c")));
					
					// Sets accessory text position
					
					holder.txtViewAccessory.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
				}
				
				else {
					
					holder.txtViewAccessory.setVisibility (View.GONE);
				}
				

				// Creates image request
				
				final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
				
				String imgURL = getVarValueString (listItem, configs, "ai", null);

				imgreq.url = imgURL;
				imgreq.loadOnlyLocal = true;
				imgreq.activity = listView.imageShowActivity;
				imgreq.fadein = listView.imageFadeIn;
				imgreq.contentMode = getVarValueString (listItem, configs, "icm", listView.imageContentMode);
				imgreq.radius = getVarValueInteger (listItem, configs, "icr", 0);
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById (R.id.accessoryRelativeLayout);
				
				imgreq.backgroundColor = UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff"));
				
				imgreq.imageView = holder.imgViewAccessory;

				// Sets the container size
				
				imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
				imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;
				imgreq.position = position;
				
				// Loads the image
				
				GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);

			}
			
			// Loads arrow accessory
			
			else if (listItem.get ("aa") != null){
				
				// Sets image visibility
				
				holder.imgViewAccessory.setVisibility (View.VISIBLE);
				
				// Sets image size
				
				holder.imgViewAccessory.getLayoutParams().height = getVarValueIntegerRatio (listItem, configs, "aish", 20);
				holder.imgViewAccessory.getLayoutParams().width = getVarValueIntegerRatio (listItem, configs, "aisw", 20);
				
				// Loads the image

				final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
				
				// The arrow accessory loads a fixed asset name; this request does not set
				// contentMode, radius or backgroundColor.
				imgreq.url = "UITableNextButton.png";
				imgreq.activity = false;
				imgreq.fadein = false;
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById (R.id.accessoryRelativeLayout);
				imgreq.imageView = holder.imgViewAccessory;
				
				// Sets image size
				
				imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
				imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;
				imgreq.position = position;
				imgreq.loadOnlyLocal = true;
				
				// Loads the image
				
				GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
			}
			
			// Loads regular accessory
			
			else if (listItem.get ("a") != null){
				
				// Sets image visibility
				
				holder.imgViewAccessory.setVisibility (View.VISIBLE);
				
				// Sets image size
				
				holder.imgViewAccessory.getLayoutParams().height = getVarValueIntegerRatio (listItem, configs, "aish", 20);
				holder.imgViewAccessory.getLayoutParams().width = getVarValueIntegerRatio (listItem, configs, "aisw", 20);

				// Loads the image
				
				final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
				
				// The plain "a" accessory loads another fixed asset; this request sets no
				// position.
				imgreq.url = "UITableNext.png";
				imgreq.activity = false;
				imgreq.fadein = false;
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById (R.id.accessoryRelativeLayout);
				imgreq.imageView = holder.imgViewAccessory;
				
				// Sets image size
				
				imgreq.containerHeight = holder.imgViewAccessory.getLayoutParams().height;
				imgreq.containerWidth = holder.imgViewAccessory.getLayoutParams().width;
				imgreq.loadOnlyLocal = true;
				
				// Loads the image
				
				GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
			}
			
			// Resets accessory otherwise
			
			else {
				
				holder.imgViewAccessory.setVisibility (View.GONE);
				holder.txtViewAccessory.setVisibility (View.GONE);
				holder.imgViewAccessory.getLayoutParams().height = 0;
				holder.imgViewAccessory.getLayoutParams().width = 0;
			}
			
			// Adds padding to accessory
			
			if (listItem.get ("sectionIndexPadding") != null && !getVarValueString (configs, configs, "ls", "p").equals ("g")){
				
				// And badge
				
				if (holder.txtViewBadge.getVisibility() == View.VISIBLE && holder.imgViewAccessory.getVisibility() == View.VISIBLE){
					
					// In plain lists "sectionIndexPadding" pushes the accessory left by that value
					// plus 5 px; for example 20 gives a 25 px right margin. When both badge and
					// accessory image are visible, only the accessory layout moves.
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
					relativeLayoutParams.addRule (RelativeLayout.CENTER_IN_PARENT);
					relativeLayoutParams.setMargins (0, 0, getInteger (listItem, "sectionIndexPadding") + 5, 0);
					holder.accessoryLayout.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
				}
				
				// Image
				
				else if (holder.txtViewBadge.getVisibility() != View.VISIBLE && holder.imgViewAccessory.getVisibility() == View.VISIBLE){
					
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
					relativeLayoutParams.addRule (RelativeLayout.CENTER_IN_PARENT);
					relativeLayoutParams.setMargins (0, 0, getInteger (listItem, "sectionIndexPadding") + 5, 0);
					holder.accessoryLayout.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
				}
				
				// Badge
				
				else if (holder.txtViewBadge.getVisibility() == View.VISIBLE){
					
					// With only the badge visible, the badge layout is placed left of the
					// accessory layout with the same right margin.
					relativeLayoutParams = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relativeLayoutParams.addRule (RelativeLayout.LEFT_OF, R.id.accessoryRelativeLayout);
					relativeLayoutParams.addRule (RelativeLayout.CENTER_IN_PARENT);
					relativeLayoutParams.setMargins (0, 0, getInteger (listItem, "sectionIndexPadding") + 5, 0);
					holder.badgeLayout.setLayoutParams (relativeLayoutParams);
					relativeLayoutParams = null;
				}
			}
			
			// Loads cell image background and color
			
			holder.mainBackgroundImage.setImageBitmap(null);
			
			// Checks for oddness
			
			if (getInteger (listItem, "listPosition") % 2 == 0){
				
				// If the cell contains an screen-based image, loads it
				
				if (!getVarValueString (configs, configs, "cishow", "no").equals ("no") && !getVarValueString (listItem, configs, "ci", "empty").equals ("empty")){
					
					// Removes tableLayout
					
					if (holder.mainLayout.getChildAt (0) instanceof TableLayout){
						
						// A TableLayout that is mainLayout's first child is removed on every
						// regular-cell bind, whether or not a background image is shown.
						holder.mainLayout.removeViewAt (0);
					}
					
					// Load the image
					
					holder.mainBackgroundImage.setVisibility (View.VISIBLE);
					
					// An even listPosition uses "cishow", "ci" and "cc"; an odd one uses
					// "acishow", "aci" and "acc", so listPosition 3, for example, takes the
					// alternate set. The image loads only when the show flag is not "no" and the
					// image value is not "empty".
					String imgURL = getVarValueString (listItem, configs, "ci", "empty");
					
					// Create the request
					
					final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
					
					imgreq.url = imgURL;
					imgreq.loadOnlyLocal = true;
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.mainLayout;
					imgreq.backgroundColor = UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff"));
					imgreq.imageView = holder.mainBackgroundImage;
					
					// Image Capping
					
					if (getVarValueInteger (listItem, configs, "cilclw", 0) != 0 && getVarValueInteger (listItem, configs, "cilctw", 0) != 0){
						
						// Capping needs both "cilclw" and "cilctw" to be non-zero; otherwise the
						// request gets contentMode "stf" instead.
						imgreq.leftCap = getVarValueInteger (listItem, configs, "cilclw", 0);
						imgreq.topCap = getVarValueInteger (listItem, configs, "cilctw", 0);
					}
					
					// Stretch the image
					
					else {
						
						imgreq.contentMode = "stf";
					}
					
					imgreq.position = position;
					
					GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
				}
				
				// Otherwise
				
				else {
					
					holder.mainBackgroundImage.setVisibility(View.GONE);
					
					// Removes tableLayout
					
					if (holder.mainLayout.getChildAt (0) instanceof TableLayout){
						
						holder.mainLayout.removeViewAt (0);
					}
				}
				
				// Sets information
				
				convertView.setTag (R.id.listItem, listItem);
				// Both touch listeners read these tags at event time, the row tag for the cell
				// action and listPosition and the accessory tag for the accessory action, so both
				// must be refreshed on every bind.
				holder.accessoryLayout.setTag (R.id.listItem, listItem);
				
				// If list is grouped
				
				if (getVarValueString (configs, configs, "ls", "p").equals ("g")){

					// Sets grouped cell background
					
					GradientDrawable background = new GradientDrawable();
					// Grouped cells get a fresh drawable whose corners depend on "groupedType",
					// plus a 1 px separator stroke. Grouped items must carry "groupedType",
					// because toString is called on it.
					background.setColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "cc", "transparent")));
					background.setCornerRadii (getGroupedCornerType (listItem.get ("groupedType").toString()));
					background.setStroke(1, getCellSeparatorColor ());
					holder.mainLayout.setBackgroundDrawable(background);
					// Stored so the highlight code can rebuild the same corners; the colour string
					// saved next in the content description is what the listener restores.
					convertView.setTag (R.id.groupedType, listItem.get ("groupedType"));
				}
				
				else {
					
					// Sets background color to cell
					
					holder.mainLayout.setBackgroundColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "cc", "transparent")));
				}
				
				// Sets background color to cell for highlight detection
				
				convertView.setContentDescription (getVarValueString (listItem, configs, "cc", "transparent"));
			}
			
			// Checks for oddness
			
			else {
				
				// Loads the image
				
				if (!getVarValueString (configs, configs, "acishow", "no").equals ("no") && !getVarValueString (listItem, configs, "aci", "empty").equals ("empty")){
					
					// Removes tableLayout
					
					if (holder.mainLayout.getChildAt (0) instanceof TableLayout){
						
						holder.mainLayout.removeViewAt (0);
					}
					
					// Load the image
					
					holder.mainBackgroundImage.setVisibility (View.VISIBLE);
					
					String imgURL = getVarValueString (listItem, configs, "aci", "empty");
					
					// Creates the request
					
					final ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest ();
					
					imgreq.url = imgURL;
					imgreq.loadOnlyLocal = true;
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = holder.mainLayout;
					imgreq.backgroundColor = UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff"));
					imgreq.imageView = holder.mainBackgroundImage;
					
					// Image Capping
					
					if (getVarValueInteger (listItem, configs, "acilcw", 0) != 0 && getVarValueInteger (listItem, configs, "acitcw", 0) != 0){
						
						// Odd rows cap with "acilcw" and "acitcw" under the same rule: both must
						// be non-zero, or "stf" is used.
						imgreq.leftCap = getVarValueInteger (listItem, configs, "acilcw", 0);
						imgreq.topCap = getVarValueInteger (listItem, configs, "acitcw", 0);
					}
					
					// Stretches the image
					
					else {
						
						imgreq.contentMode = "stf";
					}
				
					imgreq.position = position;
					
					GlobalSettings.imageManager.getImage(activity, imgreq, imageAsync);
				}
				
				else {
					
					holder.mainBackgroundImage.setVisibility(View.GONE);
					
					// Removes tableLayout
					
					if (holder.mainLayout.getChildAt(0) instanceof TableLayout){
						
						holder.mainLayout.removeViewAt(0);
					}
				}
				
				// Sets information
				
				convertView.setTag (R.id.listItem, listItem);
				holder.accessoryLayout.setTag (R.id.listItem, listItem);
				
				// Sets background color to cell
				
				if (getVarValueString (configs, configs, "ls", "p").equals ("g")){
					
					GradientDrawable background = new GradientDrawable();
					// Odd rows use "acc", with the "cc" result as its fallback, so alternating
					// colours are optional; with only "cc" set, every row gets the same colour.
					background.setColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "acc", getVarValueString (listItem, configs, "cc", "transparent"))));
					background.setCornerRadii (getGroupedCornerType (listItem.get ("groupedType").toString()));
					background.setStroke(1, getCellSeparatorColor ());
					holder.mainLayout.setBackgroundDrawable(background);
					convertView.setTag (R.id.groupedType, listItem.get ("groupedType"));
				}
				
				else {
					
					holder.mainLayout.setBackgroundColor (UtilitiesClass.getColorFromString (getVarValueString (listItem, configs, "acc", getVarValueString (listItem, configs, "cc", "transparent"))));
				}
				
				// The colour string saved for the listener's restore step uses the same nested
				// lookup as the background, so the restored colour matches it.
				convertView.setContentDescription (getVarValueString (listItem, configs, "acc", getVarValueString (listItem, configs, "cc", "transparent")));
			}
		}

		// Checks if list is grouped
		
		if (getVarValueString (configs, configs, "ls", "p").equals ("g")){
			
			// Process conditionally separators
			
			if (listItem.get ("elementsCount") == null){
				
				// Grouped regular cells get outer padding of 10 px on each side, with
				// "sectionIndexPadding" added on the right, and 20 px at the bottom of "single"
				// and "last" cells to leave a gap before the next group; for example a padding of
				// 15 gives a right inset of 25.
				if (listItem.get ("groupedType").equals ("single") || listItem.get ("groupedType").equals ("last")){
					
					((FrameLayout)holder.mainLayout.getParent()).setPadding (10, 0, getVarValueInteger (listItem, listItem, "sectionIndexPadding", 0) + 10, 20);
				}
				
				else {
					
					((FrameLayout)holder.mainLayout.getParent()).setPadding (10, 0, getVarValueInteger (listItem, listItem, "sectionIndexPadding", 0) + 10, 0);
				}
			}
		}
		
		else {
			
			((FrameLayout)holder.mainLayout.getParent()).setPadding (0, 0, 0, 0);
		}

		// Calculates badge width
		
		Rect bounds = new Rect();
		// The badge text is measured with its own paint; the measured width counts only when the
		// item has "bdg".
		holder.txtViewBadge.getPaint ().getTextBounds (holder.txtViewBadge.getText ().toString(), 0, holder.txtViewBadge.getText ().length(), bounds);
		// Content width equals display width minus "centerLayout" minus badge text width; for
		// example a 480 px display, a "centerLayout" of 100 and a 20 px badge leave 360 px.
		holder.contentLayout.getLayoutParams ().width = activity.getWindowManager().getDefaultDisplay().getWidth() - getVarValueInteger (listItem, configs, "centerLayout", 0) - (listItem.get ("bdg") != null ? bounds.width() : 0);
		bounds.setEmpty();
		
		return convertView;
	}

	/**
	 * Maps a grouped position to the eight values of GradientDrawable.setCornerRadii, given as x/y
	 * pairs for top-left, top-right, bottom-right and bottom-left. "first" rounds the top corners,
	 * "last" the bottom ones and "middle" none; any other string, such as "single", rounds all
	 * four with radius 10. A null type throws.
	 */
	public float[] getGroupedCornerType (String type) {
		
		if (type.equals ("first")){
			
			return new float [] {10.0f, 10.0f, 10.0f, 10.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		}
		
		else if (type.equals ("middle")){
			
			return new float [] {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
		}
		
		else if (type.equals ("last")){
			
			return new float [] {0.0f, 0.0f, 0.0f, 0.0f, 10.0f, 10.0f, 10.0f, 10.0f};
		}
		
		else {
			
			return new float [] {10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f, 10.0f};
		}
	}
	
	/**
	 * Uses configs "csc" when it is present; otherwise UtilitiesClass.ContrastColor derives a
	 * colour from the "bc" background, with "ffffff" as fallback.
	 */
	public int getCellSeparatorColor () {
		
		if (configs.get ("csc") != null){
			
			return UtilitiesClass.getColorFromString (configs.get ("csc").toString());
		}
		
		else {
			
			return UtilitiesClass.ContrastColor (UtilitiesClass.getColorFromString (getVarValueString (configs, configs, "bc", "ffffff")));
		}
	}
	
	/**
	 * Set true on DOWN before a detection thread starts, and cleared by a release, a cancel, or
	 * the thread itself when it finishes. volatile makes each write visible to the polling thread.
	 */
	private volatile boolean isPotentialLongPress;
	
	// Waits up to 500 ms; a release during that time cancels the long press
	public boolean isLongPressDetected (){
		
		// Polls 50 times at 10 ms, about 500 ms in total; a release after 120 ms, for example,
		// clears the flag and the loop stops near the 12th poll, returning false. The blocking
		// sleeps mean this must not run on the UI thread.
		boolean isLongPress = true;
		
		for (int i = 0; i < 50; i++){
			
			try {
				
				Thread.sleep (10);
				
				if (!isPotentialLongPress){
					
					isLongPress = false;
					
					break;
				}
			}catch (InterruptedException ex){
				
				// An interruption counts as no long press and clears the pending flag.
				isPotentialLongPress = false;

				isLongPress = false;

				break;
			}
		}
		
		// Cleared on every exit, so each new press must set it again before starting another
		// thread.
		isPotentialLongPress = false;
		
		return isLongPress;
	}
	
	/**
	 * Set by the detection thread when it posts the dialog, and reset by the next ACTION_UP, which
	 * then skips the normal action.
	 */
	private volatile boolean longPress = false;

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * adapter and runs handleMessage there; showing the dialog needs that to be a thread allowed
	 * to touch the UI.
	 */
	final Handler favDel = new Handler () {

	    @SuppressWarnings("deprecation")
		@Override
	    public void handleMessage(Message msg) {
	        
	    	// content[0] is the row's name and content[1] is its listPosition string, both set by
	    	// the touch listeners.
	    	final String [] content = (String []) msg.obj;
	    	
	    	final AlertDialog alertDialog = new AlertDialog.Builder (listView.getActivity()).create();

	    	alertDialog.setMessage ("Delete entry?");
			
			// setButton and setButton2 are the older positive and negative button setters, hence
			// the deprecation suppression.
			alertDialog.setButton ("Yes", new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int which) {
			    
					try {
	
						// Update the favourites list
						
						ArrayList<HashMap<String,Object>> parsedElements = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize (GlobalSettings.sharedPreferences.getString ("appc_favs", null));
						
						// The favourites are stored as a serialized list under "appc_favs".
						// Removal is by index, so an item's listPosition must equal its entry's
						// index in that stored list; Integer.parseInt throws on a non-numeric
						// string.
						parsedElements.remove (Integer.parseInt (content [1]));
	
						// Save the updated favourites
						
						GlobalSettings.sharedPreferences.edit().putString ("appc_favs", ObjectSerializer.serialize (parsedElements)).commit();
						
						// Refreshes the view
						
						GenericViewController controller = (GenericViewController) GlobalSettings.currentView;
						
						// The current view is cast to GenericViewController and refreshed so the
						// list rebinds without the removed entry. An IOException from deserialize
						// or serialize skips both the save and the refresh and is not reported.
						controller.refresh (true);
					}catch (IOException ex){
					}
			  	}
			});
			
			// No closes the dialog and leaves the stored favourites unchanged.
			alertDialog.setButton2 ("No", new DialogInterface.OnClickListener() {
			    
				public void onClick(DialogInterface dialog, int which) {
			    
			    	
			    }
			});
			
	    	alertDialog.show();
	    }
	};

}
