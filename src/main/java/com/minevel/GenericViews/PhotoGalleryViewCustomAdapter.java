/*
 * Builds the cells of a photo gallery grid from a list of maps, one map per cell, with display
 * settings read from each item and from a shared configs map. Each cell is inflated once and its
 * subviews are cached in a ViewHolder kept as the view's tag, so recycled views skip the lookups.
 * getView sets padding by position, sizes the image, optionally styles a label, and asks
 * GlobalSettings.imageManager to load the image from local storage only. When the controller's
 * rows is non-zero outside slideshow mode, item 0 is not loaded at its own position but when
 * position 1 is bound, through galleryView's first child. Clicks read the item map stored on the
 * view, record its "listPosition" as the controller's selectedItem and run the action built from
 * that map.
 */
package com.minevel.GenericViews;

import static com.minevel.GenericViews.GenericViewController.getVarValueInteger;
import static com.minevel.GenericViews.GenericViewController.getVarValueIntegerRatio;
import static com.minevel.GenericViews.GenericViewController.getVarValueString;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoGalleryViewCustomAdapter extends BaseAdapter {

	Activity activity = null;
	HashMap<String,Object> configs;
	/**
	 * One map per cell; keys read here include "i" for the image url, "n" for the label and
	 * "listPosition" for clicks.
	 */
	List<HashMap<String,Object>> itemGrid;
	LayoutInflater inflater;
	/**
	 * Supplies rows, cols, slideshowMode, selectedItem, imageAsync, genericAction and the parent
	 * activity used by every cell.
	 */
	PhotoGalleryViewController photoGallery;
	/**
	 * Read only when rows is non-zero outside slideshow mode, to reach child 0; the first
	 * constructor leaves it null.
	 */
	PhotoGalleryView galleryView = null;
	
	/**
	 * Subviews of one inflated cell plus its own ActionManager, stored as the cell's default tag.
	 */
	public static class ViewHolder
	{
		RelativeLayout mainLayout = null;
		ImageView image = null;
		TextView text = null;
		ActionManager newAction = null;
	}
	

	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController photoGallery, List<HashMap<String,Object>> itemGrid, HashMap<String,Object> configs) {

		this.photoGallery = photoGallery;
		activity = photoGallery.parentActivity;
		this.itemGrid = itemGrid;
		this.configs = configs;
		// The controller's parentActivity must already be set, since both the activity and the
		// inflater come from it here.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController photoGallery, List<HashMap<String,Object>> itemGrid, HashMap<String,Object> configs, PhotoGalleryView galleryView) {

		this.photoGallery = photoGallery;
		activity = photoGallery.parentActivity;
		this.itemGrid = itemGrid;
		this.configs = configs;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.galleryView = galleryView;

	}
	
	/**
	 * Swaps the data and configs without notifying the grid itself.
	 */
	public void updateAdapter(ArrayList<HashMap<String,Object>> itemGrid, HashMap<String,Object> configs) {
		
		this.itemGrid = itemGrid;
		this.configs = configs;
		
	}
	
	@Override
	public int getCount() {
		return itemGrid.size();
	}

	@Override
	public Object getItem(int position) {
		return itemGrid.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not a value taken from the item map.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

		     holder = new ViewHolder();
		     convertView = inflater.inflate(R.layout.griditem, null);
		     holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
		     holder.image = (ImageView) convertView.findViewById(R.id.image);
		     holder.image.setWillNotCacheDrawing(true);
		     holder.text = (TextView) convertView.findViewById(R.id.text);
		     holder.newAction = new ActionManager();

		     convertView.setTag(holder);

		     // The listener reads the item tag at click time, so a recycled cell acts on the item
		     // it currently shows, not the one it was created for.
		     final ViewHolder clickHolder = holder;

		     convertView.setOnClickListener(new View.OnClickListener() {

		    	 @Override
		    	 public void onClick(View v) {
		    		 
		    		 
		    		 photoGallery.selectedItem = GenericViewController.getInteger((HashMap<String,Object>)v.getTag(R.id.listItem), "listPosition");
		    		 clickHolder.newAction.performAction(clickHolder.newAction.actionFromDictionary((HashMap<String,Object>)(v.getTag(R.id.listItem))), photoGallery, photoGallery.genericAction);
		    	}
		    });


		}
		else {

			holder = (ViewHolder)convertView.getTag();

		}
		
			// With rows enabled and outside slideshow mode, item 0 is handled together with item 1
			if(photoGallery.rows == 0 ||  (photoGallery.rows != 0 && position != 0) || photoGallery.slideshowMode)
			{
			 // Marks the bound image as not processed; at position 1 in row mode child 0's image
			 // is reset too, because that cell's image is requested here. Example: rows=2, not
			 // slideshow: position 0 skips the reset, position 1 resets both.
			 holder.image.setTag(R.id.imageProcessed, "0");
					if(position == 1 && photoGallery.rows != 0 && !photoGallery.slideshowMode)
					{
						View view = galleryView.getChildAt(0);
						ImageView mainImage = (ImageView) view.findViewById(R.id.image);
						mainImage.setTag(R.id.imageProcessed, "0");
						
					}
			}
		
		HashMap<String, Object> listItem = itemGrid.get(position);
		
		// Save the list item as a tag in the view
		
		convertView.setTag(R.id.listItem, listItem);
		
		// One column: the first cell gets "tpad" above and "vp" below, and middle cells get "vp"
		// above. Several columns: cells in the first row get "tpad"+"vp" above. Example: cols=3,
		// tpad=20, vp=5 gives positions 0 to 2 top 25 and bottom 5, and position 3 top 5 and
		// bottom 5.
		if(photoGallery.cols == 1)
		{
			if(position == 0)
			{
				holder.mainLayout.setPadding(0, getVarValueIntegerRatio(listItem, configs, "tpad", 0), 0, getVarValueIntegerRatio(listItem, configs, "vp", 0));
			}
			else if(position != itemGrid.size() - 1)
			{
				holder.mainLayout.setPadding(0, getVarValueIntegerRatio(listItem, configs, "vp", 0), 0, 0);	
			}
		}
		else
		{
			if(position < photoGallery.cols)
			{
				holder.mainLayout.setPadding(0, getVarValueIntegerRatio(listItem, configs, "tpad", 0) + getVarValueIntegerRatio(listItem, configs, "vp", 0), 0, getVarValueIntegerRatio(listItem, configs, "vp", 0));
			}
			else
			{
				holder.mainLayout.setPadding(0, getVarValueIntegerRatio(listItem, configs, "vp", 0), 0, getVarValueIntegerRatio(listItem, configs, "vp", 0));
			}
		}


		// Clears the drawing a recycled cell may still hold before the new image arrives.
		holder.image.setImageResource(android.R.color.transparent);
		


		// Without an "i" entry the cell only gets its size and a blank label, and no image is
		// requested.
		if(listItem.get("i") != null)
		{
			// Drops any progress indicator left in the cell's main layout.
			if(((RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout)).findViewById(android.R.id.progress) != null)
			{
				((RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout)).removeView(((RelativeLayout) convertView.findViewById(R.id.mainRelativeLayout)).findViewById(android.R.id.progress));
			}
			
	
			holder.image.getLayoutParams().height = getVarValueIntegerRatio(listItem, configs, "ish", 100);
			holder.image.getLayoutParams().width = getVarValueIntegerRatio(listItem, configs, "isw", 100);
			
		
			
			
		// Set the label text
				    	
		if(getVarValueString(configs, configs, "sl", "no").equals("yes"))
		{
			if(listItem.get("n") != null)
			{
				
			    	
			    String cellLabel = listItem.get("n").toString();
			    holder.text.setText(cellLabel);

		    holder.text.setMaxLines(getVarValueInteger(listItem, configs, "nl", 2));
		    holder.text.setTypeface(UtilitiesClass.fontNamed(activity, getVarValueString(listItem, configs, "nf", "default")));
		    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP,getVarValueInteger(listItem, configs, "ns", 10));
		    holder.text.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(listItem, configs, "nc", "000000")));
		    holder.text.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(listItem, configs, "nbc", "transparent")));
		    holder.text.setShadowLayer(1.5f, 1f, 1f, UtilitiesClass.getColorFromString(getVarValueString(listItem, configs, "nsh", "transparent")));

		    
		    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    layoutparams.addRule(UtilitiesClass.getAlignmentGrid(getVarValueString(listItem, configs, "na", "c")));
		    
		    // With "npo" at "no" the label sits below the image after an "np" top margin;
		    // otherwise it is aligned to the image's bottom and overlaps it.
		    if(getVarValueString(configs, configs, "npo", "no").equals("no"))
		    {
		    	layoutparams.addRule(RelativeLayout.BELOW, R.id.image);
		    	layoutparams.setMargins(0, getVarValueInteger(configs, configs, "np", 10), 0, 0);
		    }
		    else
		    {
		    	layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
		    }
		    
		    holder.text.setLayoutParams(layoutparams);
		    // Matching the label's width to the image keeps the alignment rule from "na" within
		    // the image column.
		    holder.text.getLayoutParams().width = holder.image.getLayoutParams().width;
		    
		    
			}
			else
			{
				holder.text.setText("");
			}
		}
		else
		{
			holder.text.setText("");
		}
		
		listItem.get("i").toString();
		
		if(photoGallery.rows == 0 || (photoGallery.rows != 0 && position != 0) || photoGallery.slideshowMode)
		{
		
		// Built fresh for each bind so each request carries this cell's own image view and layout.
		ImageRequest imgreq = new ImageRequest();
		
		imgreq.url = listItem.get("i").toString();
		// Loading is limited to local storage, with no activity indicator and no fade-in.
		imgreq.loadOnlyLocal = true;
		imgreq.activity = false;
		imgreq.fadein = false;
		
		imgreq.contentMode = getVarValueString(listItem, configs, "icm", photoGallery.imageContentMode);
		imgreq.radius = getVarValueInteger(listItem, configs, "icr", 0);
		imgreq.backgroundLayout = holder.mainLayout;
		imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
		imgreq.imageView = holder.image;
		imgreq.position = position;
		
		GlobalSettings.imageManager.getImage(activity, imgreq, photoGallery.imageAsync);
		
		// Item 0's request uses itemGrid.get(0) and child 0's views but keeps position set to 1.
		if(position == 1 && photoGallery.rows != 0 && !photoGallery.slideshowMode)
		{
					View view = galleryView.getChildAt(0);
					HashMap<String,Object> listItemBig = itemGrid.get(0);
					
					ImageRequest imgreq2 = new ImageRequest();
					
					imgreq2.url = listItemBig.get("i").toString();
					imgreq2.loadOnlyLocal = true;
					imgreq2.activity = false;
					imgreq2.fadein = false;
					
					imgreq2.contentMode = getVarValueString(listItemBig, configs, "icm", photoGallery.imageContentMode);
					imgreq2.radius = getVarValueInteger(listItemBig, configs, "icr", 0);
					imgreq2.backgroundLayout = (RelativeLayout) view.findViewById(R.id.mainRelativeLayout);
					imgreq2.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
					imgreq2.imageView = (ImageView) view.findViewById(R.id.image);
					imgreq2.position = position;
					
					GlobalSettings.imageManager.getImage(activity, imgreq2, photoGallery.imageAsync);
		}
		
		}
		}
		else
		{
			holder.text.setText("");
			holder.image.getLayoutParams().height = getVarValueIntegerRatio(listItem, configs, "ish", 100);
			holder.image.getLayoutParams().width = getVarValueIntegerRatio(listItem, configs, "isw", 100);
		}
		
		return convertView;
	}

	

}
