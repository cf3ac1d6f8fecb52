/*
 * Supplies pages to a photo gallery in one of two modes, picked by whether itemLists is non-null.
 * In grid mode each position becomes a PhotoGalleryView with its own adapter, and its idle-scroll
 * callback requests remote images for the visible page and trims the shared photo queue outside
 * it. In single mode each position is one zoomable TouchImageView: its image is requested right
 * away, and a tap records the selected position and runs the item's action. Both paths share
 * currentFirst and currentLast to remember the last range they handled.
 */
package com.minevel.GenericViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.taptwo.android.widget.TouchImageView;

public class PhotoGalleryCustomAdapter extends BaseAdapter {
	private PhotoGalleryViewController photoGallery = null;
	private ArrayList<HashMap<String, Object>> elements = null;
	private ArrayList<List<HashMap<String, Object>>> itemLists = null;
	private HashMap<String,Object> configs = null;
	/**
	 * Both start at -1, meaning no range yet; grid mode later stores page bounds here, single mode
	 * stores only the last bound position in currentFirst.
	 */
	int currentFirst = -1;
	int currentLast = -1;
	/**
	 * Only the second constructor sets this, so in grid mode it stays false.
	 */
	boolean lastOrientation;
	
	/**
	 * Grid-mode constructor; elements is still needed because the idle callback indexes it by
	 * absolute position across all pages.
	 */
	public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGalleryViewController, ArrayList<HashMap<String,Object>> elements, ArrayList<List<HashMap<String,Object>>> itemLists, HashMap<String,Object> configs) {
		super();
		this.photoGallery = photoGalleryViewController;
		this.elements = elements;
		this.itemLists = itemLists;
		this.configs = configs;
	}
	
	/**
	 * Single-image constructor: itemLists stays null, so every method works on elements directly.
	 */
	public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGalleryViewController, ArrayList<HashMap<String,Object>> elements, HashMap<String,Object> configs) {
		super();
		this.photoGallery = photoGalleryViewController;
		this.elements = elements;
		this.configs = configs;
		lastOrientation = GlobalSettings.currentOrientationIsLandscape;
	}
	
	@Override
	public int getCount() {
		if (this.itemLists != null)	return this.itemLists.size();
		else return this.elements.size();
	}

	@Override
	public Object getItem(int position) {
		if (this.itemLists != null)	return this.itemLists.get(position);
		else return this.elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		if (this.itemLists != null)
		{
			if (convertView == null) 
			{
				final PhotoGalleryView gridView = new PhotoGalleryView(this.photoGallery.parentActivity);				

				gridView.setOnIdleScrollListener(new PhotoGalleryView.OnIdleScrollListener() 
				{
					@Override
					public void onIdle(int first, int last) 
					{
						// On the first idle event the visible positions seed the range so the
						// cleaning comparisons below have real bounds.
						if((currentFirst == -1) && (currentLast == -1)) {
							currentFirst = first;
							currentLast = last;
						}
						
						// Example: adapter index 2 with 9 elements per page gives 18 to 27, and
						// endIndex is clamped to 25 if only 25 elements exist.
						int startIndex = photoGallery.photoGalleryView.mCurrentAdapterIndex * photoGallery.elementsToDisplay;
						int endIndex = startIndex + photoGallery.elementsToDisplay;
						
						if(endIndex > elements.size()) endIndex = elements.size();
						
						// Pages starting at 0 or 1 skip cleaning. Moving forward from 9..18 to
						// 18..27 clears 9..18; a previous range that starts inside the page but
						// runs past its end is cleared from endIndex onward.
						if((startIndex != 1) && (startIndex != 0)) {
							if( (currentFirst < startIndex) && (currentLast <= endIndex) ) {
								GlobalSettings.imageManager.photosQueue.Clean(currentFirst, startIndex);
							} else if ( (currentFirst >= startIndex) && (currentLast > endIndex) ) {
								GlobalSettings.imageManager.photosQueue.Clean(endIndex, currentLast);
							}
						}
						
						for(int index = startIndex; index < endIndex; ++index) {
							HashMap<String,Object> cellItemContents = elements.get(index);
							// Child index is relative to the page start and the first visible
							// child; getChildAt gives null for cells not on screen, which the null
							// check skips.
							View cell = gridView.getChildAt(index-startIndex-gridView.getFirstVisiblePosition());
							
							// Only cells with an "i" URL whose image tag is not "1" get a request,
							// so an already processed cell is not fetched again.
							if((cell != null) && (cellItemContents.get("i") != null) && (!checkImageProcessed(cell, R.id.image))) {
								
								
								ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
								
								imgreq.url = cellItemContents.get("i").toString();
								// Grid cells ask for remote images only, unlike the single-image
								// path below.
								imgreq.loadOnlyRemote = true;
								
								imgreq.activity = photoGallery.imageShowActivity;
								imgreq.fadein = photoGallery.imageFadeIn;
								imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "icm", photoGallery.imageContentMode);
								imgreq.radius = GenericViewController.getVarValueInteger(cellItemContents, configs, "icr", 0);
								imgreq.backgroundLayout = (RelativeLayout) cell.findViewById(R.id.mainRelativeLayout);
								imgreq.backgroundColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff"));
								imgreq.imageView = (ImageView) cell.findViewById(R.id.image);
								imgreq.containerHeight = ((ImageView) cell.findViewById(R.id.image)).getLayoutParams().height;
								imgreq.containerWidth = ((ImageView) cell.findViewById(R.id.image)).getLayoutParams().width;
								imgreq.position = index;

								GlobalSettings.imageManager.getImage(photoGallery.parentActivity, imgreq, photoGallery.imageAsync);
							}
						}
						
					
						// The page just handled becomes the reference range for the next idle
						// event.
						currentFirst = startIndex;
						currentLast = endIndex;
					}
				});

				gridView.setNumColumns(this.photoGallery.cols);
				
				if (GenericViewController.getVarValueString(this.configs, this.configs, "hsi", "no").equals("yes")) gridView.setHorizontalFadingEdgeEnabled(true);
				else gridView.setHorizontalFadingEdgeEnabled(false);

				if (GenericViewController.getVarValueString(this.configs, this.configs, "vsi", "yes").equals("yes")) gridView.setVerticalScrollBarEnabled(true);
				else gridView.setVerticalScrollBarEnabled(false);
				
				// A "scroll" value of "no" disables the whole grid, not just scrolling.
				if (GenericViewController.getVarValueString(this.configs, this.configs, "scroll", "yes").equals("no")) gridView.setEnabled(false);
 
				gridView.setCacheColorHint(0);

				// Listener and display settings are set once per new grid; a recycled grid keeps
				// them.
				convertView = gridView;	
			}
			
			// A fresh cell adapter is built on every bind, so a recycled grid shows the page list
			// for its new position.
			PhotoGalleryViewCustomAdapter photoGalleryViewCustomAdapter = new PhotoGalleryViewCustomAdapter(this.photoGallery, this.itemLists.get(position), this.configs, (PhotoGalleryView) convertView);
			((PhotoGalleryView) convertView).setAdapter(photoGalleryViewCustomAdapter);
		}
		else
		{	
			if (convertView == null) 
			{
				RelativeLayout mainRelativeLayout = new RelativeLayout(this.photoGallery.parentActivity);
				
				mainRelativeLayout.setId(R.id.mainRelativeLayout);
				mainRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				
				TouchImageView imageView = new TouchImageView(this.photoGallery.parentActivity);
				
				imageView.setId(R.id.image);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

				mainRelativeLayout.addView(imageView);

				convertView = mainRelativeLayout;
				
				final ActionManager newAction = new ActionManager();
				
				imageView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The tag read here is set on each bind below, so the tap acts on the item
						// currently shown, not the one present when the listener was made.
						photoGallery.selectedItem = GenericViewController.getInteger((HashMap<String,Object>) v.getTag(R.id.listItem),"listPosition");
						
						newAction.performAction(newAction.actionFromDictionary((HashMap<String,Object>) v.getTag(R.id.listItem)), photoGallery, photoGallery.genericAction);
					}
				});
			}
			
			// Once the last position passes page+2, the queue is cleared away from the new
			// position. Moving back, for example from 5 to 4, clears 5 to the end; moving forward
			// clears 0 to position-1.
			if(currentFirst > (photoGallery.page+2)) {
				if(currentFirst > position) {
					GlobalSettings.imageManager.photosQueue.Clean(position+1, this.elements.size());
				} else {
					GlobalSettings.imageManager.photosQueue.Clean(0, position-1);
				}
			}
			
			// Stored so the next bind can tell the direction of movement.
			currentFirst = position;
			
			// The listItem tag feeds the click handler, and the imageProcessed tag is reset to "0"
			// for the new item.
			HashMap<String,Object> cellItemContents = this.elements.get(position);
			
			((TouchImageView) convertView.findViewById(R.id.image)).setTag(R.id.listItem, cellItemContents);
			((TouchImageView) convertView.findViewById(R.id.image)).setTag(R.id.imageProcessed, "0");
				
			if (cellItemContents.get("i") != null)
			{

				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

				imgreq.url = cellItemContents.get("i").toString();
				imgreq.activity = photoGallery.imageShowActivity;
				imgreq.fadein = photoGallery.imageFadeIn;
				imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "icm", photoGallery.imageContentMode);
				imgreq.radius = GenericViewController.getVarValueInteger(cellItemContents, configs, "icr", 0);
				imgreq.backgroundLayout = (RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout);
				imgreq.backgroundColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff"));
				imgreq.imageView = (TouchImageView) convertView.findViewById(R.id.image);
				imgreq.containerHeight = imgreq.imageView.getLayoutParams().height;
				imgreq.containerWidth = imgreq.imageView.getLayoutParams().width;
				imgreq.position = position;
				
				// The flag is true while orientation matches the last request; the first request
				// after a rotation passes false and records the new orientation, so only that one
				// request gets false.
				if(GlobalSettings.currentOrientationIsLandscape == lastOrientation) {
					GlobalSettings.imageManager.getImage(photoGallery.parentActivity, imgreq, true);
				} else {
					GlobalSettings.imageManager.getImage(photoGallery.parentActivity, imgreq, false);
					lastOrientation = GlobalSettings.currentOrientationIsLandscape;
				}
			}
			
		}

		return convertView;
	}
	
	/**
	 * Reads the imageProcessed tag of the view with the given id as a String and returns true only
	 * when it equals "1".
	 */
	public boolean checkImageProcessed(View cell, int imageViewId) {
		if(cell.findViewById(imageViewId) instanceof ImageView) {
			return ((String) ((ImageView) cell.findViewById(imageViewId)).getTag(R.id.imageProcessed)).equals("1") ? true:false;
		} else {
			return ((String) ((TouchImageView) cell.findViewById(imageViewId)).getTag(R.id.imageProcessed)).equals("1") ? true:false;
		}
	}
}
