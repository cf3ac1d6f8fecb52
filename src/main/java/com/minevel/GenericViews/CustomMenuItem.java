/*
 * Holds one toolbar entry: a caption, an optional icon, an id that is -1 until set, and two flags,
 * each set and cleared by an add/remove pair. CustomMenu reads the caption, the icon and the
 * disabled flag when drawing, and passes the item back to its listener.
 */
package com.minevel.GenericViews;

import android.graphics.drawable.Drawable;

public class CustomMenuItem
{
	private String mCaption = null;
	private Drawable mImageResource = null;
	private int mId = -1;
	/**
	 * True means disabled: CustomMenu greys the item out and ignores touches on it.
	 */
	boolean state = false;
	boolean swap = false;

		
	public CustomMenuItem()
	{
		
	}
	
	public void setCaption(String caption)
	{
		mCaption = caption;
	}
	
	public String getCaption()
	{
		return mCaption;
	}
	
	public void setImageResource(Drawable imageResource)
	{
		mImageResource = imageResource;
	}
	
	public Drawable getImageResource()
	{
		return mImageResource;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public int getId()
	{
		return mId;
	}
	public void addDisable(){
		this.state = true;
	}
	public void removeDisable(){
		this.state = false;
	}
	public boolean getDisableState(){
		return this.state;
	}
	public void addSwap(){
		this.swap = true;
	}
	public void removeSwap(){
		this.swap = false;
	}
	public boolean getSwapState(){
		return this.swap;
	}
}
