/*
 * Shows a list of photo items either as a scrolling grid (when the "r" setting is 0) or as a paged
 * ViewFlow, which in slideshow mode holds one photo per page. initializeChild builds the first
 * container. configureChild reads the settings again, swaps one container for the other in
 * mainLayout at the same index when needed, and attaches the adapter and listeners. The shared
 * page field tracks the visible page, and the swipe listener, the timer-driven FlipSide task and
 * the share and save actions all read or write it. In grid mode, images are requested only for the
 * cells in view when scrolling goes idle, and the ranges left behind are passed to the photo
 * queue's Clean.
 */
package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MyMediaConnectorClient;
import com.minevel.Utilities.UtilitiesClass;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.taptwo.android.widget.TouchImageView;
import org.taptwo.android.widget.ViewFlow;

/**
 * Both containers are fields, but after a swap in configureChild the one taken out of the layout
 * is set to null.
 */
public class PhotoGalleryViewController extends GenericViewController
{
	
	PhotoGalleryView photoGridView = null;
	/**
	 * First visible grid index at the previous idle scroll. A value of -1 here and in currentLast
	 * means no range has been seen yet, so the next callback takes its own range as the starting
	 * one.
	 */
	int currentFirst = -1;
	int currentLast = -1;
	ViewFlow photoGalleryView = null;
	
	int cols, rows, rowno;
	/**
	 * Pages of the pager outside slideshow mode, each a subList range of elements holding up to
	 * rows*cols items.
	 */
	ArrayList<List<HashMap<String, Object>>> itemLists = null;
	/**
	 * elementsToDisplay first holds the number of grid rows the items need, then the number of
	 * items per page.
	 */
	int elementsToDisplay, cellheight, topcellheight, height, width;
	boolean slideshowMode = false;
	
	/**
	 * Non-null only while a slideshow runs, and slideshow() uses it as the on/off flag.
	 */
	Timer timer = null;
	FlipSide flipSide = null;
	

	public PhotoGalleryViewController(Intent intent)
	{
		super(intent);
	}
	
	@Override
	public View initializeChild() 
	{
		// The "sld" setting chooses slideshow mode, which forces a single photo per page.
		if (getVarValueString(configs, configs, "sld", "no").equals("yes")) 
		{
			slideshowMode = true;
		} 
		
		if (slideshowMode) {
			// do slideshow
			rows = 1;
			cols = 1;
		}
		else {
			// Without slideshow, "r" defaults to 0, which selects the scrolling grid instead of
			// the pager.
			rows = getVarValueInteger(configs, configs, "r", 0);
			cols = getVarValueInteger(configs, configs, "c", 3);
		}
		
		if (rows == 0) {
			photoGridView = new PhotoGalleryView(parentActivity);
			return photoGridView;
		} else {
			photoGalleryView = new ViewFlow(parentActivity);
			photoGalleryView.setVerticalFadingEdgeEnabled(false);
			photoGalleryView.setHorizontalFadingEdgeEnabled(false);
			
			
			if (!slideshowMode) {
				photoGalleryView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

					
					@Override
					public void onSwitched(final View view, int position) {
						page = position;
						// The page at adapter index 0 waits 2000 ms before its idle-scroll pass,
						// while later pages run it at once.
						if (photoGalleryView.mCurrentAdapterIndex == 0) {
							((PhotoGalleryView)view).postDelayed(new Runnable() {
								@Override
								public void run() {
									((PhotoGalleryView)view).onIdleScroll();
								}
							}, 2000);
						}
						else {
							((PhotoGalleryView)view).onIdleScroll();
						}
						
					}
				});
			} else {
				photoGalleryView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
					@Override
					public void onSwitched(final View view, int position) {
						
						
						page = position;
						// The title counts from 1, so position 0 of 12 elements shows "1 of 12".
						setNavigationBarTitle(""+(position+1)+" of "+elements.size());
					}
				});
			}
			
			return photoGalleryView;
		}
	}

	@Override
	public void configureChild() 
	{
		if (getVarValueString(configs, configs, "sld", "no").equals("yes")) 
		{
			slideshowMode = true;
		} 
		if (configs.containsKey("p")) {
			page = getInteger(configs, "p"); // get starting page
		}
		if (slideshowMode) {
			if (parentElement != null) {
				// When the opened item is not the one at the start page, page becomes the index of
				// the element with the same "itm". The loop does not stop early, so with
				// duplicates the last match wins, and with no match page is left unchanged. The
				// check is skipped when page is past the end of elements.
				if (elements.size() > page && !parentElement.get("itm").equals(elements.get(page).get("itm"))) { // clicked on item is different from the current one in the carousel?
					for (HashMap<String, Object> element : elements) {
						if (element.get("itm").equals(parentElement.get("itm"))) {
							page = elements.indexOf(element);
						}
					}
				}
			}
			// Forces the settings slideshow mode needs, including 1 column and 1 row, so the reads
			// below give rows = 1 and cols = 1.
			configs.put("tbv", "no");
			configs.put("tlv", "yes");
			configs.put("nbtl", "yes");
			configs.put("c", "1");
			configs.put("r", "1");
		}
		rows = getVarValueInteger(configs, configs, "r", 0);
		cols = getVarValueInteger(configs, configs, "c", 3);
		
		// Only the slideshow keeps the "p" start page, and the pager and grid always open at page
		// 0.
		if (!slideshowMode) {
			page = 0;
		}
		
		if (rows == 0) {
			// Switching from pager to grid, the new view takes the old one's index in mainLayout
			// and sits below the title bar, so the order of the other children is kept.
			if (photoGalleryView!=null)
			{
				int indexer = mainLayout.indexOfChild(photoGalleryView);
				mainLayout.removeView(photoGalleryView);			
				photoGridView = new PhotoGalleryView(parentActivity);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				mainLayout.addView(photoGridView, indexer, layoutParams);
				photoGalleryView = null;
			}
			photoGridView.setOnIdleScrollListener(new PhotoGalleryView.OnIdleScrollListener() {
				
				@Override
				public void onIdle(int first, int last) {
					
					// The first callback only seeds the range, so the cleaning below compares
					// against the same values and does nothing.
					if (currentFirst == -1 && currentLast == -1) {
						currentFirst = first;
						currentLast = last;
					}
					if (first != -1 && last != -1) // checking if not returning predefined out of range value
					{
						// Cleaning is skipped while first is 0 or 1. Scrolling down from 3..8 to
						// 6..11 cleans 3 to 6, and scrolling up from 6..11 to 3..8 cleans 8 to 11.
						if (first != 1 && first !=0) {
							if (currentFirst < first && currentLast <= last) { // if we scroll down
								GlobalSettings.imageManager.photosQueue.Clean(currentFirst, first);
							}
							else if (currentFirst >= first && currentLast > last) { // if we scroll up
								GlobalSettings.imageManager.photosQueue.Clean(last, currentLast);
							}
						}
						
						
						
						// last is clamped to the last element index so that elements.get stays in
						// range.
						if (last >= elements.size()) last = elements.size()-1;
						UtilitiesClass.DebugLog("FIRST: " + first + "; LAST: " + last);
						for (int i = first; i <= last; i++) {
							
							HashMap<String, Object> cellItemContents = elements.get(i);
							
							// Children are looked up relative to first, so item i is child
							// i-first.
							View cell = photoGridView.getChildAt(i-first);
				
							if (cell != null)
								if (cellItemContents.get("i") != null)
								{
									@SuppressWarnings("unused")
									String cacheFileNameWithFullPath = cellItemContents.get("i").toString();
									
									// Only cells whose image tag is not yet "1" get a request, so
									// repeated idle scrolls do not request images already handled.
									if (!checkImageProcessed(cell, R.id.image))
									{									
										ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
										imgreq.url = cellItemContents.get("i").toString();
										imgreq.loadOnlyRemote = true;
										
										imgreq.activity = imageShowActivity;
										imgreq.fadein = imageFadeIn;
										imgreq.contentMode = getVarValueString(cellItemContents, configs, "icm", imageContentMode);
										imgreq.radius = getVarValueInteger(cellItemContents, configs, "icr", 0);
										imgreq.backgroundLayout = (RelativeLayout) cell.findViewById(R.id.mainRelativeLayout);
										imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
										imgreq.imageView = (ImageView) cell.findViewById(R.id.image);
										imgreq.containerHeight = ((ImageView) cell
												.findViewById(R.id.image)).getLayoutParams().height;
										imgreq.containerWidth = ((ImageView) cell.findViewById(R.id.image)).getLayoutParams().width;
										imgreq.position = i;
										GlobalSettings.imageManager.getImage(parentActivity, imgreq, imageAsync);
									}
								}
						}
						// The range is stored after the clamp, so the next comparison uses the
						// clamped last.
						currentFirst = first;
						currentLast = last;
					}
				}
			});
			
			
			photoGridView.setNumColumns(cols);
			
		
			if (getVarValueString(configs, configs, "hsi", "no").equals("yes"))
			{
				photoGridView.setHorizontalFadingEdgeEnabled(true);
			}
			else
			{
				photoGridView.setHorizontalFadingEdgeEnabled(false);
			}
			
		
			if (getVarValueString(configs, configs, "vsi", "yes").equals("yes"))
			{
				photoGridView.setVerticalScrollBarEnabled(true);
			}
			else
			{
				photoGridView.setVerticalScrollBarEnabled(false);
			}
			
			if (getVarValueString(configs, configs, "scroll", "yes").equals("no"))
			{
				photoGridView.setEnabled(false);
			}
			
			// A null list becomes an empty one so the adapter always receives a list.
			if (elements == null) elements = new ArrayList<HashMap<String,Object>>(); 
			PhotoGalleryViewCustomAdapter photoGalleryViewCustomAdapter = new PhotoGalleryViewCustomAdapter(this, elements, configs);	
			
			photoGridView.setCacheColorHint(0);
			photoGridView.setAdapter(photoGalleryViewCustomAdapter);
		} else {
			// Switching from grid to pager mirrors the swap above. This listener runs onIdleScroll
			// like the one in initializeChild but does not update page.
			if (photoGridView!=null)
			{
				int indexer = mainLayout.indexOfChild(photoGridView);
				mainLayout.removeView(photoGridView);			
				photoGalleryView = new ViewFlow(parentActivity);
				photoGalleryView.setVerticalFadingEdgeEnabled(false);
				photoGalleryView.setHorizontalFadingEdgeEnabled(false);
				if (!slideshowMode) {
					photoGalleryView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
						@Override
						public void onSwitched(final View view, int position) {
							UtilitiesClass.DebugLog("ONVIEWSWITCH");
							if (photoGalleryView.mCurrentAdapterIndex == 0) {
								((PhotoGalleryView)view).postDelayed(new Runnable() {
									@Override
									public void run() {
										((PhotoGalleryView)view).onIdleScroll();
									}
								}, 2000);
							}
							else {
								((PhotoGalleryView)view).onIdleScroll();
							}
						}
					});
				}
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				mainLayout.addView(photoGalleryView, indexer, layoutParams);
				photoGridView = null;
			}
			// In a slideshow there is one adapter item per element, opened at page.
			if (slideshowMode) {
									
				PhotoGalleryCustomAdapter galleryCustomAdapter = new PhotoGalleryCustomAdapter(this, elements, configs);
				photoGalleryView.setAdapter(galleryCustomAdapter, page);
			} else {
				// The first value is the rows needed: 20 items in 3 columns need ceil(20/3) = 7.
				// With rows = 2 that is more than a page holds, so each page gets 6 items and
				// ceil(20/6) = 4 pages are built: 0-6, 6-12, 12-18 and a short last page 18-20.
				elementsToDisplay = (int) Math.ceil((double)(elements.size()) / (double)(cols));
				if (elementsToDisplay > rows) {
					elementsToDisplay = (rows*cols);
					itemLists = new ArrayList<List<HashMap<String,Object>>>(); 
					// The loop starts at page, which is always 0 here because configureChild
					// resets it outside slideshow mode.
					for (int i = page; i < ((int) Math.ceil((double)(elements.size()) / (double)(elementsToDisplay))); i++) {
		
						// The page whose end would reach or pass elements.size() is cut off at the
						// size.
						if ((elementsToDisplay*i + elementsToDisplay) < elements.size()) //for not last page, where not enought items to show
							itemLists.add(elements.subList(elementsToDisplay*i, elementsToDisplay*i + elementsToDisplay));
						else
							itemLists.add(elements.subList(elementsToDisplay*i, elements.size()));
						
					}
				} else {
					// When everything fits on one page, 5 items in 3 columns need 2 rows, so with
					// rows = 2 elementsToDisplay becomes 6 and the single page holds items 0 to 5.
					itemLists = new ArrayList<List<HashMap<String,Object>>>();
					elementsToDisplay = (cols*elementsToDisplay);
					itemLists.add(elements.subList(page*elementsToDisplay, elements.size()));
				}
				
				PhotoGalleryCustomAdapter galleryCustomAdapter = new PhotoGalleryCustomAdapter(this, elements, itemLists, configs);
				photoGalleryView.setAdapter(galleryCustomAdapter);
				
			}
		}
	}

	@Override
	public String[] padSettings() 
	{
		String[] padItems = {"plh","c","r","vp","ns", "np", "tpad"};
		return padItems;
	}
	
	@Override
	public void refreshElements() {
		// Only the grid is refreshed, by rerunning its onIdleScroll after 2000 ms.
		if (rows == 0) {
			photoGridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					photoGridView.onIdleScroll();
				}
			}, 2000);
		}
		
	}
	
	/**
	 * Timer task for the slideshow. It runs on the Timer's thread, so the page change is posted to
	 * the UI thread where the ViewFlow is changed.
	 */
	class FlipSide extends TimerTask {
		@Override
		public void run() {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// page wraps around: with 12 elements, page 11 becomes 12 and is reset to 0.
					page = page+1;
				    if (page == elements.size()) {
				    	page = 0;
				    }
				    // With "sse" set, pages after the first move by snapToScreen, while the wrap
				    // back to 0 always uses setSelection.
				    if (getVarValueString(configs, configs, "sse", "no").equals("yes")) {
						if(page==0){
							photoGalleryView.setSelection(0);
						}else{
							photoGalleryView.snapToScreen(page);
						}
					}else{
						photoGalleryView.setSelection(page);
					}
				}
			});
		}
	}
	
	public void tn (ArrayList<String> costil) {
		// Toggles the navigation bar between visible and gone, but only when "nbv" is "yes" (the
		// default).
		if (getVarValueString(configs, configs, "nbv", "yes").equals("yes"))
		{
			if (navigationBarLayout.getVisibility()==View.GONE)
			{
				navigationBarLayout.setVisibility(View.VISIBLE);
			} else {
				navigationBarLayout.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Works as a toggle. A running timer is cancelled along with its task. Otherwise a new Timer
	 * runs FlipSide every "ssd" seconds (default 5), with the first flip after one full period,
	 * for example 5000 ms. toggleSwap is called in both cases.
	 */
	public void slideshow(ArrayList<String> costil) {
		if (timer!=null) {
			flipSide.cancel();
			flipSide = null;
			timer.cancel();
			timer = null;
		}
		else {
			timer = new Timer();
		    flipSide = new FlipSide();
			timer.scheduleAtFixedRate(flipSide, getVarValueInteger(configs, configs, "ssd", 5)*1000, getVarValueInteger(configs, configs, "ssd", 5)*1000);
			if (getVarValueString(configs, configs, "nbv", "yes").equals("yes"))
			{
				// Starting hides the navigation bar, and stopping leaves it as it is.
				navigationBarLayout.setVisibility(View.GONE);
			}
		}
		toggleSwap("slideshow");
	}
	public void sharePic_(ArrayList<String> socialList)
	{
		// Shares the element at page. Its title is HTML-encoded or falls back to "Uploaded from "
		// plus the app name, and the image is added only when the element has "i".
		HashMap<String, Object> elem = elements.get(page);		
		
		HashMap<String, Object> shareItem = new HashMap<String, Object>();
		shareItem.put("title", elem.get("title")!=null?TextUtils.htmlEncode(elem.get("title").toString()):("Uploaded from " + GlobalSettings.appName));
		
		if (elem.get("i")!=null)
			shareItem.put("itemimage", elem.get("i"));
		shareItem.put("itemid", elem.get("itm"));
		
		// With a list, its first entry selects the user manager adapter whose shareText matches.
		// Only the first match shares, and when none matches nothing happens. Without a list, the
		// share dialog is shown instead.
		if (socialList!=null)
		{
			for (final UserManagerAdapter adp:GlobalSettings.userManager.adapters)
			{
				if (adp.shareText().equals(socialList.get(0)))
				{
					adp.share(shareItem);
					return;
				}
			}					
		}
		else
		{		
			SocialShareDialog soc = new SocialShareDialog(((GenericViewController)GlobalSettings.currentView).getActivity(), shareItem);		
			soc.show();
		}
	}
	public void sharePic(ArrayList<String> costil) {
		// Always opens the share dialog.
		sharePic_(null);
	}
	
	public void savePic(ArrayList<String> costil) {
		// Saving is offered only in slideshow mode, and otherwise the call does nothing.
		if (slideshowMode == true) { // do dialog
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(parentActivity).create();
			alertDialog.setMessage("Save to my photos?");
			alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The write runs on a new thread because loading the bitmap waits on get().
					// page is read when this thread runs, not when the dialog opened.
					Thread th = new Thread() {
						@Override
						public void run() {
							// The file in the external Pictures directory is named by the current
							// time in milliseconds, so successive saves get different names.
							File internalFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + System.currentTimeMillis() + ".png");
							
							try {
								internalFile.getParentFile().mkdirs();
								internalFile.createNewFile();
								FileOutputStream fos = new FileOutputStream(internalFile);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								try {
									// execute(...).get() waits on this thread for the image loader
									// to finish before the bitmap is used.
									Bitmap pic = ((new ImageUtilities()).new imageNamed()).execute(((GenericViewController)GlobalSettings.currentView).parentActivity, elements.get(page).get("i").toString()).get().get();
									if (pic == null) {
										// the picture could not be had: no empty file is left
										bos.close();
										internalFile.delete();
										return;
									}
									pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
									bos.flush();
									bos.close();
									// The media scanner is given the new file's path. The
									// confirmation toast is posted to the UI thread because this
									// code runs on the background thread.
									MyMediaConnectorClient client = new MyMediaConnectorClient(internalFile.getPath());
									MediaScannerConnection scanner = new MediaScannerConnection(parentActivity, client);
									client.setScanner(scanner);
									scanner.connect();	
									((GenericViewController)GlobalSettings.currentView).getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(((GenericViewController)GlobalSettings.currentView).getActivity(), "Photo saved", Toast.LENGTH_SHORT).show();
										}
									});
								} catch (InterruptedException e) {
									e.printStackTrace();
									bos.close();
								} catch (ExecutionException e) {
									e.printStackTrace();
									bos.close();
								}
							} catch (FileNotFoundException e) {
								UtilitiesClass.DebugLog("FNF EX: " + e.toString());
							} catch (IOException e) {
								UtilitiesClass.DebugLog("IO EX: " + e.toString());
							}
			
							
						}
					};
					th.start();
					
				}
			       
			  });

			// "No" closes the dialog without saving.
			alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					
				}
			       
			  });
			
			alertDialog.show();
			
		}
	}
		
	
	// checks whether the image view of a cell has already been processed
	public boolean checkImageProcessed(View cell, int id) {
		// A cell counts as processed when its image view's imageProcessed tag holds the String
		// "1". A view that is not an ImageView is read as a TouchImageView.
		if (cell.findViewById(id) instanceof ImageView)
			return ((String)((ImageView)cell.findViewById(id)).getTag(R.id.imageProcessed)).equals("1");
		else 
			return ((String)((TouchImageView)cell.findViewById(id)).getTag(R.id.imageProcessed)).equals("1");
	}
	
}
