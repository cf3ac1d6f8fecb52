/*
 * Builds and drives a configurable list that can also be pull-to-refresh. initializeChild creates
 * the list widget and an idle-scroll listener. configureChild turns the inherited sections and
 * elements maps into one flat row list, styles the list on the first run and hands the rows to
 * ListViewCustomAdapter. Rows sit in elementsSections as each section map followed by its element
 * maps, and both the adapter and the idle listener index into that list. When scrolling stops, the
 * listener requests remote images only for the visible rows and cleans the photo queue for rows
 * that left the screen. configureChild dereferences listView, so it must run after
 * initializeChild; a second call updates the existing adapter instead of replacing it.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.PullToRefreshListView;
import com.minevel.Utilities.UtilitiesClass;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ListViewController extends GenericViewController
{
	/**
	 * Created once in initializeChild; every later step in this class reads it.
	 */
	PullToRefreshListView listView = null;
	ListViewCustomAdapter listViewCustomAdapter = null;
	RelativeLayout headerContainer = null;
	/**
	 * Vertical strip of section letters, built in configureChild when si is yes and attached to
	 * the list's parent later, in a posted runnable.
	 */
	LinearLayout sectionindex = null;
	/**
	 * Flat row model. With sections, each section map is followed by its element maps; without
	 * sections it is the same list object as elements. Index i here is a data index and does not
	 * count list header rows.
	 */
	ArrayList<HashMap<String,Object>> elementsSections = null;
	/**
	 * Maps the index of each section row in elementsSections to that same index; it stays null
	 * unless sections exist.
	 */
	HashMap<Integer, Integer> sectionPositions = null;
	/**
	 * Maps an index letter (ssc) to its position in sections; when two sections share a letter,
	 * the later one wins because put overwrites.
	 */
	HashMap<String, Integer> indexSections = null;
	/**
	 * Number of list rows above the data: one for the refresh row when dr is on, and one for a
	 * table header when thi, tht or thh is set. The idle listener adds it to turn a data index
	 * into a getChildAt offset.
	 */
	int firstIteminList = 0;
	
	/**
	 * Visible range from the last non-empty idle callback, after that callback's adjustments; both
	 * stay -1 until the first one.
	 */
	int currentFirst = -1;
	int currentLast = -1;
	/**
	 * Previous values of currentFirst and currentLast, saved at the end of each non-empty idle
	 * callback.
	 */
	int oldFirst = -1;
	int oldLast = -1;
	
	/**
	 * Sum of all measured row heights plus the list's on-screen height, set by the posted runnable
	 * in configureChild when there is a widget parent.
	 */
	int listHeight = 0;

	public ListViewController(Intent i)
	{
		super(i);
	}
	
	/**
	 * Builds the list, counts the rows above the data, installs the idle-scroll image loader and
	 * applies the lsd, focus, choice and over-scroll settings, then returns the list for the
	 * caller to place.
	 */
	public View initializeChild()
	{
		// Any dr value other than no makes the list pull-to-refresh, which puts a refresh row at
		// position 0 and so shifts the data down by one.
		if(!getVarValueString(configs, configs, "dr", "no").equals("no"))
		{
			listView = new PullToRefreshListView(this.parentActivity,this.widgetParent,true);
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh()
					{
						// A pull reloads through the inherited refresh, called with false.
						refresh(false);
					}
				});
			firstIteminList++;
		}
		else
		{
			listView = new PullToRefreshListView(this.parentActivity,this.widgetParent,false);
		}
		// Matches the header choice in configureChild: on the first run, any of these keys
		// produces exactly one table header view.
		if(configs.get("thi") != null || configs.get("tht") != null || configs.get("thh") != null)
		{
			firstIteminList++;
		}
		
		listView.setOnIdleScrollListener(new PullToRefreshListView.OnIdleScrollListener()
		 { 
		     @Override 
		     public void onIdle(int first, int last)
		     {
		    	 // Equal bounds mean nothing is visible, so the listener does nothing and keeps
		    	 // its stored range.
		    	 if ( first == last )
		         {
		             // the list is empty
		         }
		         else
		         {
		        	 // The first non-empty callback seeds the stored range, so the comparisons
		        	 // below have a baseline.
		        	 if(currentFirst == -1 && currentLast == -1)
		        	 {
		        		 currentFirst = first;
		        		 currentLast = last;
		        	 }
		        	 // At the top of the data (row 1 behind the refresh row, otherwise row 0)
		        	 // nothing is cleaned. In the non-refreshable case, when the range is
		        	 // unchanged and last is below the row count, the range grows by one row.
		        	 if((listView.isRefreshable() && first == 1) || (!listView.isRefreshable() && first == 0))
		        	 {
		        		 if(!listView.isRefreshable() && first == 0 && currentFirst == first && currentLast == last && last < elementsSections.size())
		        		 {
		        			 last ++;
		        		 }
		        	 }
		        	 else if ( currentFirst < first && currentLast <= last )
			         {
		        		 if((listView.isRefreshable() && first > 1) || (!listView.isRefreshable() && first > 0))
		        		 {
		        			 if(last < elementsSections.size()-1)
		        			 {
		        				 last ++;
		        			 }
		        		 }
		        		 GlobalSettings.imageManager.photosQueue.Clean(currentFirst, first);
			         }
			         else if ( currentFirst >= first && currentLast > last )
			         {
			        	 if((listView.isRefreshable() && first > 1) || (!listView.isRefreshable() && first > 0))
		        		 {
			        		 if(last < elementsSections.size()-1)
		        			 {
		        				 last ++;
		        			 }
		        		 }
			        	 GlobalSettings.imageManager.photosQueue.Clean(last, currentLast);
			         }
		        	 // Clamp so that the loop below, which stops before last, still reaches the
		        	 // final row. With 20 rows, a last of 19 or more becomes 20, so row 19 is
		        	 // processed.
		        	 if(last >= elementsSections.size()-1)
					 {
						 last = elementsSections.size();
					 }
		        	 if(first == -1 || last == -1)
		        	 {
		        		 return;
		        	 }
		        	 UtilitiesClass.DebugLog("FIRST: "+first+"; LAST: "+last);
		        	 // i is a data index into elementsSections; the matching child view is found
		        	 // by offsetting from the first visible child by the rows above the data.
		        	 for(int i=first; i < last; i++)
					 {
		        		 View cell = null;
		        		 HashMap<String,Object> cellItemContents=elementsSections.get(i);
		        		 // Grouped style (ls = g) with no table header gets a 10 px spacer header
		        		 // in configureChild, so the child offset needs one more. Example:
		        		 // refreshable, grouped, no header keys: firstIteminList is 1, so row
		        		 // first maps to getChildAt(2).
		        		 if(getVarValueString(configs, configs, "ls", "p").equals("g"))
						 {
		        			 if(configs.get("thi") == null && configs.get("tht") == null && configs.get("thh") == null)
			        		 {
				        		 cell = listView.getChildAt(i-first+firstIteminList+1);
			        		 }
			        		 else
			        		 {
			        			cell = listView.getChildAt(i-first+firstIteminList);
			        		 }
						 }
		        		 else
		        		 {
		        			 cell = listView.getChildAt(i-first+firstIteminList);
		        		 }
		        		 // Rows whose view is not currently a child of the list are skipped on
		        		 // this pass.
		        		 if(cell != null)
		        		 {
			        		 // Main logo from key i. Each image below is requested only when its
			        		 // ImageView is not yet tagged as processed, so a view already marked
			        		 // is left alone. Requests load remote only and carry the row index as
			        		 // position.
			        		 if(cellItemContents.get("i") != null)
			        		 {
		        				String imgurl = cellItemContents.get("i").toString();
		        				if(!checkImageProcessed(cell, R.id.imgViewLogo))
			            		{	
			            			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				        			imgreq.url = imgurl;
				        			imgreq.loadOnlyRemote = true;
				        			imgreq.activity = imageShowActivity;
				        			imgreq.fadein = imageFadeIn;
				        			// The logo's content mode falls back to afl, while the detail
				        			// and accessory images fall back to the inherited
				        			// imageContentMode.
				        			imgreq.contentMode = getVarValueString(cellItemContents, configs, "icm", "afl");
				        			imgreq.radius = getVarValueInteger(cellItemContents, configs, "icr", 0);
				        			imgreq.backgroundLayout = (RelativeLayout)cell.findViewById(R.id.logoRelativeLayout);
				        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
				        			imgreq.imageView = (ImageView)cell.findViewById(R.id.imgViewLogo);
			        				// The request size is the ImageView's layout-params size,
			        				// which may be the WRAP_CONTENT or MATCH_PARENT constant
			        				// rather than pixels.
			        				imgreq.containerHeight = ((ImageView)cell.findViewById(R.id.imgViewLogo)).getLayoutParams().height;
									imgreq.containerWidth = ((ImageView)cell.findViewById(R.id.imgViewLogo)).getLayoutParams().width;
									imgreq.position = i;
									GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
			            		}
		        				
			        		 }
		        			 // The detail image from dvi goes into the secondary logo view and its
		        			 // own background layout.
		        			 if(cellItemContents.get("dvi") != null)
			        		 {
		        				String imgurl = cellItemContents.get("dvi").toString();
		        				if(!checkImageProcessed(cell, R.id.imgViewDetailLogo))
			            		{	
			            			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				        			imgreq.url = imgurl;
				        			imgreq.loadOnlyRemote = true;
				        			imgreq.activity = imageShowActivity;
				        			imgreq.fadein = imageFadeIn;
				        			imgreq.contentMode = getVarValueString(cellItemContents, configs, "icm", imageContentMode);
				        			imgreq.radius = getVarValueInteger(cellItemContents, configs, "icr", 0);
				        			imgreq.backgroundLayout = (RelativeLayout)cell.findViewById(R.id.contentSecondaryLogoRelativeLayout);
				        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
				        			imgreq.imageView = (ImageView)cell.findViewById(R.id.imgViewDetailLogo);
				        			imgreq.containerHeight = ((ImageView)cell.findViewById(R.id.imgViewDetailLogo)).getLayoutParams().height;
				        			imgreq.containerWidth = ((ImageView)cell.findViewById(R.id.imgViewDetailLogo)).getLayoutParams().width;
				        			imgreq.position = i;
				        			GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
			            		}
		        				
			        		 }
		        			// The accessory image from ai is skipped when the cell layout has no
		        			// accessory view at all.
		        			if(getVarValueString(cellItemContents, configs, "ai", null) != null && (ImageView)cell.findViewById(R.id.imgViewAccessory) != null)
			        		{
			    				String imgurl = getVarValueString(cellItemContents, configs, "ai", null);
			    				if(!checkImageProcessed(cell, R.id.imgViewAccessory))
			            		{	
			            			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				        			imgreq.url = imgurl;
				        			imgreq.loadOnlyRemote = true;
				        			imgreq.activity = imageShowActivity;
				        			imgreq.fadein = imageFadeIn;
				        			imgreq.contentMode = getVarValueString(cellItemContents, configs, "icm", imageContentMode);
				        			imgreq.radius = getVarValueInteger(cellItemContents, configs, "icr", 0);
				        			imgreq.backgroundLayout = (RelativeLayout)cell.findViewById(R.id.accessoryRelativeLayout);
				        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
				        			imgreq.imageView = (ImageView)cell.findViewById(R.id.imgViewAccessory);
				        			imgreq.containerHeight = ((ImageView)cell.findViewById(R.id.imgViewAccessory)).getLayoutParams().height;
				        			imgreq.containerWidth = ((ImageView)cell.findViewById(R.id.imgViewAccessory)).getLayoutParams().width;
				        			imgreq.position = i;
				        			GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
			            		}
			        		}
		        			// Cell background. Even listPosition rows that are not section rows
		        			// (no elementsCount) get ci when cishow is on. Every other row with a
		        			// main layout, odd rows and section rows alike, gets aci when acishow
		        			// is on. A row whose main layout already starts with a TableLayout
		        			// gets neither.
		        			if(cell.findViewById(R.id.mainRelativeLayout) != null && !((((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout)) && (cellItemContents.get("elementsCount") == null) && (getInteger(cellItemContents, "listPosition")%2 == 0))
		        			{
		        				if(!getVarValueString(configs, configs, "cishow", "no").equals("no") && !getVarValueString(cellItemContents, configs, "ci", "empty").equals("empty"))
		        				{
		        					String imgurl = getVarValueString(cellItemContents, configs, "ci", "empty");
				    				if(!checkImageProcessed(cell, R.id.mainBackgroundImage))
				            		{
				    					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					        			imgreq.url = imgurl;
					        			imgreq.loadOnlyRemote = true;
					        			imgreq.activity = false;
					        			imgreq.fadein = false;
					        			imgreq.backgroundLayout = (RelativeLayout)cell.findViewById(R.id.mainRelativeLayout);
					        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
					        			imgreq.imageView = (ImageView)cell.findViewById(R.id.mainBackgroundImage);
					        			// The background view is made visible before the request
					        			// is queued.
					        			imgreq.imageView.setVisibility(View.VISIBLE);
						        		// Unless both cap widths (cilclw and cilctw) are non-zero,
						        		// the image is stretched with stf; when both are set they
						        		// go to the request as the left and top caps.
						        		if(getVarValueInteger(cellItemContents, configs, "cilclw", 0) == 0 || getVarValueInteger(cellItemContents, configs, "cilctw", 0) == 0)
						        		{
						        			imgreq.contentMode = "stf";
						        			if(((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout)
						        			{
						        				((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).removeViewAt(0);
						        			}
						        		}
						        		else
						        		{
						        			imgreq.leftCap = getVarValueInteger(cellItemContents, configs, "cilclw", 0);
						        			imgreq.topCap = getVarValueInteger(cellItemContents, configs, "cilctw", 0);
						        		}
						        		imgreq.position = i;
						        		GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
				            		}		        					
		        				}
		        			}
		        			else if(cell.findViewById(R.id.mainRelativeLayout) != null && !(((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout))
		        			{
		        				if(!getVarValueString(configs, configs, "acishow", "no").equals("no") && !getVarValueString(cellItemContents, configs, "aci", "empty").equals("empty"))
		        				{
		        					String imgurl = getVarValueString(cellItemContents, configs, "aci", "empty");
				    				if(!checkImageProcessed(cell, R.id.mainBackgroundImage))
				            		{
				    					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					        			imgreq.url = imgurl;
					        			imgreq.loadOnlyRemote = true;
					        			imgreq.activity = false;
					        			imgreq.fadein = false;
					        			imgreq.backgroundLayout = (RelativeLayout)cell.findViewById(R.id.mainRelativeLayout);
					        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
					        			imgreq.imageView = (ImageView)cell.findViewById(R.id.mainBackgroundImage);
					        			imgreq.imageView.setVisibility(View.VISIBLE);
						        		// Same cap rule as for the ci background, here using
						        		// acilcw and acitcw.
						        		if(getVarValueInteger(cellItemContents, configs, "acilcw", 0) == 0 || getVarValueInteger(cellItemContents, configs, "acitcw", 0) == 0)
						        		{
						        			imgreq.contentMode = "stf";
						        			if(((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).getChildAt(0) instanceof TableLayout)
						        			{
						        				((RelativeLayout)cell.findViewById(R.id.mainRelativeLayout)).removeViewAt(0);
						        			}
						        		}
						        		else
						        		{
						        			imgreq.leftCap = getVarValueInteger(cellItemContents, configs, "acilcw", 0);
						        			imgreq.topCap = getVarValueInteger(cellItemContents, configs, "acitcw", 0);
						        		}
						        		imgreq.position = i;
						        		GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
				            		}		        					
		        				}
		        			}
		        		}
					 }
		        	 // Store the adjusted range; the next callback compares against it to decide
		        	 // which rows to clean.
		        	 oldFirst = currentFirst;
		        	 oldLast = currentLast;
		        	 currentFirst = first;
		        	 currentLast = last;
		         }
		     }
		 });
		// Only the exact value yes under lsd disables the list, compared with equals on the raw
		// config object.
		if(configs.get("lsd") != null && configs.get("lsd").equals("yes"))
		{			
			listView.setEnabled(false);
		}
		listView.setFocusable(true);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Over-scroll mode is set only above API level 8 (Froyo).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
		    listView.setOverScrollMode( View.OVER_SCROLL_ALWAYS );
		}
		return listView;
	}

	/**
	 * Rebuilds the row model from sections and elements and builds the section index when asked.
	 * On the first run it styles the list and adds its header. It then creates or updates the
	 * adapter and posts the index attachment and the height measurement to the list's message
	 * queue.
	 */
	public void configureChild()
	{
		if(sections != null)
		{
			// Each section gets sa, the sum of elementsCount over all earlier sections; a section
			// without elementsCount adds nothing. With counts 3, 2 and 4, the sa values are 0, 3
			// and 5.
			for(int j=0; j<sections.size(); j++)
			{
				int acum=0;
				for(int h=0; h<j; h++)
				{
					if(sections.get(h).get("elementsCount") != null)
					{
						acum += Integer.parseInt(sections.get(h).get("elementsCount").toString());
					}
				}
				sections.get(j).put("sa", acum);
			}
		}
		// A null element list becomes an empty one, so the loops below and the adapter always get
		// a list.
		if(elements == null)
		{
			elements = new ArrayList<HashMap<String,Object>>();
		}
		// Per-row pixel estimate stored as centerLayout. It adds the logo size or 10, then the
		// accessory size, an arrow allowance or 5, badge and detail extras, and 20 in grouped
		// style. Example: a row with i, isw left at 50, ratioForImages 1.5 and an a key on a
		// non-@2x device gives (int)75 + 10 = 85, plus 25 = 110.
		for(int i=0; i<elements.size(); i++)
		{
			int elementHeight = 0;
			HashMap<String,Object> temp = elements.get(i);
			if(temp.get("i") != null)
			{
				// isw is scaled by ratioForImages and truncated before the 10 px margin is added;
				// a non-zero ilp adds its value on top.
				elementHeight += (int)(getVarValueInteger(temp, configs, "isw", 50)*GlobalSettings.ratioForImages)+10;
				if(getVarValueInteger(temp, configs, "ilp", 0) != 0)
	        	{
					elementHeight += getVarValueInteger(temp, configs, "ilp", 0);
	        	}
			}
			else
			{
				elementHeight += 10;
			}
			if(getVarValueString(temp, configs, "ai", null) != null)
			{
				elementHeight += (int)(getVarValueInteger(temp, configs, "aisw", 20)*GlobalSettings.ratioForImages)+5;
			}
			else if(temp.get("aa") != null || temp.get("a") != null)
			{
				// Without an accessory image, an aa or a key reserves 45 px with @2x assets and 25
				// px otherwise.
				if(GlobalSettings.urlSuffix.equals("@2x"))
				{
					elementHeight += 45;
				}
				else
				{
					elementHeight += 25;
				}
			}
			else
			{
				elementHeight += 5;
			}
			// A badge adds 16. An accessory image or a badge adds 10 more, and having both adds
			// another 10. So a badge alone adds 26, and a badge with an accessory adds 36 on top
			// of the accessory size.
			if(temp.get("bdg") != null)
			{
				elementHeight += 16;
			}
			if(getVarValueString(temp, configs, "ai", null) != null && temp.get("bdg") != null)
			{
				elementHeight += 10;
			}
			if(getVarValueString(temp, configs, "ai", null) != null || temp.get("bdg") != null)
			{
				elementHeight += 10;
			}
			// Any detail key (dvi, dvn or dvd) adds the dvsp spacing, which defaults to 0.
			if(temp.get("dvi") != null || temp.get("dvn") != null || temp.get("dvd") != null)
			{
				elementHeight += getVarValueInteger(temp, configs, "dvsp", 0);
			}
			if(getVarValueString(this.configs, this.configs, "ls", "p").equals("g"))
			{
				elementHeight += 20;
			}
				
			elements.get(i).put("centerLayout", elementHeight);
		}
		// Flatten sections into elementsSections: each section map, then its block of element
		// maps, taken in order starting from currentPositionInElements.
		if(sections != null && sections.size() > 0)
		{
			elementsSections = new ArrayList<HashMap<String,Object>>();
			sectionPositions = new HashMap<Integer, Integer>();
			int currentPositionInElements = 0;
			int elementsInSection = 0;
			int firstSectionPosition = 0;
			
			if(configs.get("thi") != null || configs.get("tht") != null || configs.get("thh") != null)
			{
				firstSectionPosition++;
			}
			if(!getVarValueString(configs, configs, "dr", "no").equals("no"))
			{
				firstSectionPosition++;
			}
			for(int i=0; i<sections.size(); i++)
			{
				HashMap<String,Object> temp = sections.get(i);
				// A section's own row count is its elementsCount minus the previous section's, so
				// the counts act as running totals: 3, 5 and 9 give blocks of 3, 2 and 4.
				elementsInSection = getInteger(temp, "elementsCount");
				if(i>0)
				{
					elementsInSection = elementsInSection-getInteger(sections.get(i-1), "elementsCount");
				}
				// The section row's flat index is recorded before the row is added, so the key
				// equals its position in elementsSections.
				sectionPositions.put(elementsSections.size(), elementsSections.size());
				elementsSections.add(temp);
				// A one-row section is tagged single in grouped style; larger blocks are tagged
				// first, middle and last. A count of 0 adds only the section row. The tags are
				// written into the shared element maps.
				if(elementsInSection == 1)
				{
					HashMap<String,Object> temp1 = elements.get(currentPositionInElements);
					if(this.getVarValueString(this.configs, this.configs, "ls", "p").equals("g"))
					{
						temp1.put("groupedType", "single");
					}
					elementsSections.add(temp1);
				}
				else
				{
					for(int j=currentPositionInElements; j<currentPositionInElements+elementsInSection; j++)
					{
						HashMap<String,Object> temp1 = elements.get(j);
						if(this.getVarValueString(this.configs, this.configs, "ls", "p").equals("g"))
						{
							if(j == currentPositionInElements)
							{
								temp1.put("groupedType", "first");
							}
							else if(j == currentPositionInElements+elementsInSection-1)
							{
								temp1.put("groupedType", "last");
							}
							else
							{
								temp1.put("groupedType", "middle");
							}
						}
						elementsSections.add(temp1);
					}
				}
				currentPositionInElements +=elementsInSection;
			}
		}
		else
		{
			// No sections: elementsSections is the very same list as elements, not a copy, and
			// sectionPositions keeps whatever value it had.
			elementsSections = elements;
		}
		if(getVarValueString(this.configs, this.configs, "si", "no").equals("yes"))
		{
			// Any strip from an earlier run is emptied and removed from the list's parent first,
			// so reconfiguring doesn't stack strips. The list's parent must be a RelativeLayout.
			if(listView.getSectionIndex() != null)
			{
				((android.widget.LinearLayout)((RelativeLayout)listView.getParent()).findViewById(R.id.sectionIndex)).removeAllViews();
				((RelativeLayout)listView.getParent()).removeView(((android.widget.LinearLayout)((RelativeLayout)listView.getParent()).findViewById(R.id.sectionIndex)));
				listView.setSectionIndex(null);
			}
			LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The strip is inflated without a parent and added to the list's parent later, in the
			// posted runnable. It is right-aligned below the title bar and fills the height.
			sectionindex = (LinearLayout)inflater.inflate(R.layout.sectionindex, null);  
			RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			par.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
			sectionindex.setLayoutParams(par);
			sectionindex.setPadding(10, 0, 10, 0);
			indexSections = new HashMap<String, Integer>();
			TextView index = null;
			int indexSectionsWidth = 0;
			Rect bounds = new Rect();
			// One grey 20 sp letter is added for each section that has ssc. The widest measured
			// letter sets indexSectionsWidth.
			for(int i=0; i<sections.size(); i++)
			{
				HashMap<String,Object> temp = sections.get(i);
				if(temp.get("ssc") != null)
				{
					index = new TextView(parentActivity);
					indexSections.put(temp.get("ssc").toString(), i);
					index.setText(temp.get("ssc").toString());
					index.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					index.setTextColor(Color.GRAY);
					// Weight 1 on every letter makes them split the strip height evenly, which the
					// touch handler relies on when it divides that height by the letter count.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					index.setLayoutParams(params);
					index.getPaint().getTextBounds(index.getText().toString(), 0, index.getText().length(), bounds);
		        	
		        	if(indexSectionsWidth < bounds.width())
		        	{
		        		indexSectionsWidth = bounds.width();
		        	}
					sectionindex.addView(index);
				}
			}
			// Each row with a centerLayout value reserves the strip width plus 20 px, which is
			// also stored as sectionIndexPadding; a widest letter of 14 px adds 34.
			for(int i=0; i<elementsSections.size(); i++)
			{
				if(elementsSections.get(i).get("centerLayout") != null)
				{
					int elementHeight = getInteger(elementsSections.get(i), "centerLayout");
					elementHeight += indexSectionsWidth+20;
					elementsSections.get(i).put("centerLayout", elementHeight);
					elementsSections.get(i).put("sectionIndexPadding", indexSectionsWidth+20);
				}
			}
		}
		// One-time styling on the first run: the divider, the pull-to-refresh colours and at most
		// one header view.
		if(firstRun)
		{
			if(!this.getVarValueString(this.configs, this.configs, "ls", "p").equals("g"))
			{
				// Plain style gets a 1 px divider in csc or, without csc, the contrast colour of
				// bc; grouped style hides dividers.
				ShapeDrawable sd = new ShapeDrawable(new RectShape());
				if(configs.get("csc") != null)
				{
					sd.getPaint().setColor(UtilitiesClass.getColorFromString(configs.get("csc").toString()));
				}
				else
				{
					sd.getPaint().setColor(UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(this.getVarValueString(this.configs, this.configs, "bc", "ffffff"))));
				}
	
				listView.setDivider(sd);
				listView.setDividerHeight(1); 
			}
			else
			{
				listView.setDividerHeight(0);
			}
			
			// Refresh row styling: dri supplies its image on a drbc or bc background. The image
			// colour uses dric only when there is no dri image. The name and description colours
			// fall back to a value derived from the contrast of bc, and the spinner always uses
			// that value.
			if(!getVarValueString(configs, configs, "dr", "no").equals("no"))
			{
				if(configs.get("dri") != null)
				{
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					imgreq.url = configs.get("dri").toString();
					imgreq.activity = false;
					imgreq.fadein = false;
					imgreq.backgroundLayout = listView.getImageBackground();
					imgreq.imageView = listView.getImage();
					if(configs.get("drbc") != null)
					{
						imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "drbc", "ffffff"));
					}
					else
					{
						imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
					}
					GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
				}

				if((configs.get("dric") != null) && configs.get("dri") == null)
				{
					listView.setColor("image", UtilitiesClass.getColorFromString(configs.get("dric").toString()));
				}
				else
				{
					listView.setColor("image", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")))-0x33333334);
				}
				listView.setColor("spinner", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")))-0x33333334);
				if(configs.get("drbc") != null)
				{
					listView.setColor("background", UtilitiesClass.getColorFromString(configs.get("drbc").toString()));
				}
				else
				{
					listView.setColor("background", Color.TRANSPARENT);
				}

				if(configs.get("drnc") != null)
				{
					listView.setColor("name", UtilitiesClass.getColorFromString(configs.get("drnc").toString()));
				}
				else
				{
					listView.setColor("name", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")))-0x33333334);
				}
				if(configs.get("drdc") != null)
				{
					listView.setColor("description", UtilitiesClass.getColorFromString(configs.get("drdc").toString()));
				}
				else
				{
					listView.setColor("description", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")))-0x33333334);
				}
			}
			// Table header, first match wins: thi gives a centred image, tht a text line, thh
			// alone an empty spacer, and grouped style with none of these a 10 px spacer.
			// headerContainer is set back to null after each add.
			if(configs.get("thi") != null)
			{
				if(headerContainer != null)
				{
					listView.removeHeaderView(headerContainer);
				}
				headerContainer = new RelativeLayout(parentActivity);
				headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				if(configs.get("thh") != null)
				{
					// Header height: phones scale thh by ratioForImages and tablets use it as is.
					// For example, thh 40 at ratio 1.5 gives 60 px on a phone.
					if(!GlobalSettings.deviceIsTablet)
					{
						headerContainer.getLayoutParams().height = (int)(getInteger(configs, "thh")*GlobalSettings.ratioForImages);
					}
					else
					{
						headerContainer.getLayoutParams().height = getInteger(configs, "thh");
					}

				}
				if(configs.get("thbc") != null)
				{
					headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "000000")));
				}
				ImageView headImage = new ImageView(parentActivity);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				headImage.setLayoutParams(lp);
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
    			imgreq.url = configs.get("thi").toString();
    			// The image header's content mode defaults to aft, and its background uses thbc,
    			// else bc.
    			imgreq.contentMode = getVarValueString(configs, configs, "thicm",  "aft");
    			imgreq.backgroundLayout = headerContainer;
    			imgreq.imageView = headImage;
    			if(configs.get("thbc") != null)
    			{
        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "ffffff"));
    			}
    			else
    			{
        			imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
    			}
    			GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
				headerContainer.addView(headImage);
				listView.addHeaderView(headerContainer);
				headerContainer = null;
			}
			else if(configs.get("tht") != null)
			{
				if(headerContainer != null)
				{
					listView.removeHeaderView(headerContainer);
				}
				headerContainer = new RelativeLayout(parentActivity);
				headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				if(configs.get("thh") != null)
				{
					if(!GlobalSettings.deviceIsTablet)
					{
						headerContainer.getLayoutParams().height = (int)(getInteger(configs, "thh")*GlobalSettings.ratioForImages);
					}
					else
					{
						headerContainer.getLayoutParams().height = getInteger(configs, "thh");
					}

				}
				// Text header: the background comes from thbc (transparent by default), the text
				// shows up to thnl lines (default 1) and is aligned by tha (default c). Vertical
				// gravity comes from thva: t is top, b is bottom, anything else is centre.
				headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "transparent")));
				TextView header = new TextView(parentActivity);
				header.setMaxLines(getVarValueInteger(configs, configs, "thnl", 1));
				header.setText(configs.get("tht").toString());
				if(configs.get("thc") != null)
				{
					header.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thc", "000000")));
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(UtilitiesClass.getAlignmentList(getVarValueString(configs, configs, "tha", "c")));
				if(configs.get("thva") != null)
				{
					headerContainer.setGravity(configs.get("thva").toString().equals("t")?Gravity.TOP:(configs.get("thva").toString().equals("b")?Gravity.BOTTOM:Gravity.CENTER_VERTICAL));
				}
				header.setLayoutParams(lp);
				headerContainer.addView(header);
				listView.addHeaderView(headerContainer);
				headerContainer = null;
			}
			else if(configs.get("thh") != null)
			{
				if(headerContainer != null)
				{
					listView.removeHeaderView(headerContainer);
				}
				headerContainer = new RelativeLayout(parentActivity);
				headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				if(configs.get("thh") != null)
				{
					if(!GlobalSettings.deviceIsTablet)
					{
						headerContainer.getLayoutParams().height = (int)(getInteger(configs, "thh")*GlobalSettings.ratioForImages);
					}
					else
					{
						headerContainer.getLayoutParams().height = getInteger(configs, "thh");
					}
				}
				listView.addHeaderView(headerContainer);
				headerContainer = null;
			}
			else if(this.getVarValueString(this.configs, this.configs, "ls", "p").equals("g"))
			{
				if(headerContainer != null)
				{
					listView.removeHeaderView(headerContainer);
				}
				headerContainer = new RelativeLayout(parentActivity);
				headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				// The idle listener's extra child offset in grouped mode depends on this spacer.
				headerContainer.getLayoutParams().height = 10;
				
				listView.addHeaderView(headerContainer);
				headerContainer = null;
			}
		}

		// The adapter is created once. Later runs that are not backgrounded close the
		// pull-to-refresh state with a Last updated timestamp and push the new rows into the same
		// adapter.
		if(listViewCustomAdapter == null)
		{
			listViewCustomAdapter = new ListViewCustomAdapter(this, elementsSections, sectionPositions, configs, imageAsync);
			listView.setCacheColorHint(0);
			listView.setAdapter(listViewCustomAdapter);
		}
		else if(!backgrounded)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss");
			Date now_date=new Date();
			String refresh = "Last updated: " + dateFormat.format(now_date);
			listView.onRefreshComplete(refresh);
			listViewCustomAdapter.updateAdapter(elementsSections, sectionPositions, configs);
			listViewCustomAdapter.notifyDataSetChanged();
		}
		if(getVarValueString(configs, configs, "si", "no").equals("yes"))
		{
			// Attaching the strip and its touch handler is posted to the list's message queue, so
			// it runs after configureChild returns.
			listView.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)listView.getParent()).addView(sectionindex);
					sectionindex.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
						    // An empty strip consumes touches without selecting anything.
						    if(sectionindex.getChildCount() == 0)
						    	return true;
						    // Touch Y divided by the per-letter height (strip height
						    // integer-divided by letter count) gives the letter index, rounded
						    // down. Example: 260 px and 26 letters give 10 px each, so y = 35
						    // selects index 3, the fourth letter.
						    BigDecimal bd = new BigDecimal(event.getY()/(sectionindex.getHeight()/sectionindex.getChildCount()));
						    // a finger dragged past the strip's top or bottom stays on its first or last letter
						    String selectedIndex = ((TextView)sectionindex.getChildAt(Math.max(0, Math.min(sectionindex.getChildCount()-1, bd.setScale(0,BigDecimal.ROUND_DOWN).intValue())))).getText().toString();
						    // The letter's section map is found in elementsSections by reference
						    // and scrolled to, with the header count added because list selection
						    // positions include header views.
						    HashMap<String,Object> sectionWanted = sections.get(indexSections.get(selectedIndex));
						    
						    for(int i=0; i<elementsSections.size(); i++)
						    {
						    	if(elementsSections.get(i) == sectionWanted)
						    	{
						    		i = i+listView.getHeaderViewsCount();
						    		listView.setSelection(i);
						    		break;
						    	}
						    }
						    // Selection runs on every touch event, moves included; DOWN turns all
						    // letters white and UP turns them grey again. Every event is consumed.
						    if(event.getAction() == MotionEvent.ACTION_DOWN)
						    {
							    for(int j=0; j<sectionindex.getChildCount(); j++)
							    {
							    	((TextView)sectionindex.getChildAt(j)).setTextColor(Color.WHITE);
							    }
								return true;
						    }
						    else if(event.getAction() == MotionEvent.ACTION_UP)
						    {
							    for(int j=0; j<sectionindex.getChildCount(); j++)
							    {
							    	((TextView)sectionindex.getChildAt(j)).setTextColor(Color.GRAY);
							    }
						    }
						    return true;
						}
					});
					listView.setSectionIndex(sectionindex);
				}
			});
		}
		
		// With a widget parent, the full content height is computed on a later UI pass: every
		// adapter row is measured unconstrained, the list's own height is added, and the parent is
		// told. Example: three rows of 80 px and a 400 px list give listHeight 640.
		if(widgetParent != null)
		{
			listView.post(new Runnable() {
				@Override
				public void run() {
					int height = 0;
					for(int i=0; i<listViewCustomAdapter.getCount(); i++)
					{
						View mView = listViewCustomAdapter.getView(i, null, listView);
						mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						height += mView.getMeasuredHeight();
					}
					height += listView.getHeight();
					listHeight = height;
					widgetParent.viewLoaded(ListViewController.this);
				}
			});
		}
	}
	
	public void refreshElements()
	{
	    // Runs the list's onIdleScroll on the UI thread 2000 ms later.
	    listView.postDelayed(new Runnable() {
	        public void run() {
	        	listView.onIdleScroll();
	        }
	    }, 2000L);
	}
	
	/**
	 * True only when the ImageView with the given id carries the String tag 1 under
	 * R.id.imageProcessed. The cell must contain that view, and the tag must be a String.
	 */
	public boolean checkImageProcessed(View cell, int id)
	{
		String processed = (String) ((ImageView)cell.findViewById(id)).getTag(R.id.imageProcessed);
		return  processed.equals("1");
	}
	
	/**
	 * Returns a new array of these 25 config keys on each call.
	 */
	public String[] padSettings()
    {
    	return new String[]{"thi","thh","ths","cp","ch","ci","aci","ns","ds","bdgs","n2s","its","ats","aisw","aish","ss","dvisw","dvish","dvitp","dvns","dvds","dvtp","dvsp","ilp","itp"};
    }
}
