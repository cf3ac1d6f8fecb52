/*
 * Builds a bottom-aligned toolbar of menu items inside a RelativeLayout. The items are arranged in
 * TableRows of a TableLayout inflated from custom_menu. Rows wrap once the running estimated width
 * would reach the screen width in portrait, or the screen height in landscape. Pressing an enabled
 * item paints a gradient, and releasing it restores the flat colour and notifies the listener.
 * setMenuItems replaces the list and rebuilds the rows under the same monitor that addElements and
 * toggle use.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;

public class CustomMenu
{
	/**
	 * Called on ACTION_UP of an enabled item, with that item as the argument.
	 */
	private OnMenuItemSelectedListener mListener = null;
	private Context mContext = null;
	private ArrayList<CustomMenuItem> mMenuItems = null;
	private LayoutInflater mLayoutInflater = null;
	private View mView = null;
	private RelativeLayout toolbarLayout;
	/**
	 * Pixel height of the toolbar and the minimum height of each item; it is fixed in the
	 * constructor.
	 */
	private int height;
	private int backgroundColor;
	
	public interface OnMenuItemSelectedListener
	{
		public void MenuItemSelectedEvent(CustomMenuItem selection);
	}
		
	public void setMenuItems(ArrayList<CustomMenuItem> menuItems)
	{
	  synchronized(this){
			mMenuItems = menuItems;	    
			addElements();
		}
	}
	
	  public synchronized void addElements(){
			LinearLayout.LayoutParams params;
			final TableLayout table;
			// An empty list returns without touching any views, so the rows from an earlier build
			// stay on screen.
			int viewSize = mMenuItems.size();
			if(viewSize <1){
			}else{
			mView.setBackgroundColor(this.backgroundColor);
			    this.toolbarLayout.setId(R.id.toolbar_layout);						
				RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,height);
				lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				toolbarLayout.setLayoutParams(lParams);
				// mView is reused on every rebuild, so it is added to the toolbar only while it
				// has no parent; Android rejects adding a view that already has one.
				if(mView.getParent() == null) toolbarLayout.addView(mView);
				table = (TableLayout) mView.findViewById(R.id.custom_menu_table);
				// Clears the rows from the previous build so that repeated calls do not stack
				// duplicate items.
				table.removeAllViews();
			  TableRow row = new TableRow(mContext);
			  row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			  int rowRemain = 0;
			                
				
				
					
			for (int i = 0; i < viewSize; i++) {
				CustomMenuItem cmi = mMenuItems.get(i);
				final CustomMenuItem cmi2 = cmi;
		  		final View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
		  		itemLayout.setMinimumHeight(this.height);
		  		// A lone item has no padding, and its icon, if present, fills the whole item.
		  		if(viewSize != 1){
		  			itemLayout.setPadding(4, 4, 4, 4);
		  		}
		  		
		  		
		  		TextView tv = (TextView) itemLayout.findViewById(R.id.custom_menu_item_caption);
		  		ImageView iv = (ImageView) itemLayout.findViewById(R.id.custom_menu_item_icon);
		  		iv.setImageDrawable(cmi.getImageResource());
		  		// An icon takes precedence over the caption: the caption text is set only when
		  		// there is no icon, and the text view is hidden when there is one.
		  		if(cmi.getImageResource()==null){//if no icon
		  			tv.setText(cmi.getCaption());
		  			iv.setVisibility(View.GONE);
		  		}else{//if icon exists
		  			if(viewSize == 1){
		  				params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		  				iv.setLayoutParams(params);
		  				iv.setScaleType(ImageView.ScaleType.FIT_XY);
		  			}else{
		  				// With several items, each icon is half the toolbar height tall.
		  				iv.getLayoutParams().height = this.height/2;
		  				iv.setPadding(0, 2, 0, 2);
		  			}

		  			tv.setVisibility(View.GONE);	
		  		}
		  		//disable color
		  		if(cmi.getDisableState() == true){
		  			// Disabled items get grey text, and their icon is multiplied by zero and then
		  			// given 0x99 on each channel, which draws it as a flat grey shape.
		  			tv.setTextColor(0xFF888888);
		  			iv.setColorFilter(null);
		  			iv.setColorFilter(new LightingColorFilter(0x00000000, 0x00999999));
		  		}else{
		  			tv.setTextColor(0xFFFFFFFF);
		  			iv.setColorFilter(null);
		  			// A fully transparent SRC_ATOP filter leaves an enabled icon's colours
		  			// unchanged.
		  			iv.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
		  		}
		  		
		
		  				
				//Set on touch event
				itemLayout.setOnTouchListener(new View.OnTouchListener() {
					
					// ACTION_DOWN paints a white-to-background gradient, and ACTION_UP replaces it
					// with the flat background colour before notifying the listener. Other actions
					// change nothing, and returning false leaves the event unconsumed.
					public boolean onTouch(View view, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(cmi.getDisableState()== false){
							itemLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							        new int[] {0xffffffff, backgroundColor}));}
						}

						else{
							if(event.getAction() == MotionEvent.ACTION_UP){
								if(cmi.getDisableState()== false){
									itemLayout.setBackgroundColor(backgroundColor);
								    mListener.MenuItemSelectedEvent(cmi2);
								}								
							}
						}
						return false;
					}
				});
				Rect bounds = new Rect();
		  		Paint p = tv.getPaint();
		  		p.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), bounds);
		  		// The estimated width of the item: if the text measures 30 and the icon reports
		  		// 40, width is 40+8 = 48; if the text measures 60, width is 60+14 = 74.
		  		int width = bounds.width() <= iv.getWidth() ? iv.getWidth()+8 : bounds.width()+14;		 
		  		bounds.setEmpty();
				if(!GlobalSettings.currentOrientationIsLandscape){
	  				// A new row starts only when the current row already has items and adding this
	  				// one would reach the limit. With mainWidth 480, rowRemain 420 and width 74,
	  				// 494 ≥ 480, so the row is added to the table and this item opens a new row
	  				// with rowRemain 74. The first item of a row is always placed, even if it is
	  				// wider than the limit.
	  				if(  row.getChildCount() != 0 && (rowRemain >= GlobalSettings.mainWidth || rowRemain+width >= GlobalSettings.mainWidth) ){ 
	  				table.addView(row);
	  				row = new TableRow(mContext);
	  	  			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	  	  			rowRemain = 0;

	  	  			// Every item gets the background colour with a 1-pixel stroke, whichever
	  	  			// branch places it.
	  	  			GradientDrawable gradDraw = new GradientDrawable();	
	  	  			gradDraw.setColor(backgroundColor);
	  	  			gradDraw.setStroke(1, UtilitiesClass.getColorFromString("ffffff22"));	
	  				itemLayout.setBackgroundDrawable(gradDraw);
	  	  			row.addView(itemLayout);
	  				rowRemain += width;

	  				}
	  				else{

		  	  			GradientDrawable gradDraw = new GradientDrawable();
		  			
		  	  			gradDraw.setColor(backgroundColor);
		  	  			gradDraw.setStroke(1, UtilitiesClass.getColorFromString("ffffff22"));
		  				itemLayout.setBackgroundDrawable(gradDraw);

	  				
	  					row.addView(itemLayout);
	  					rowRemain += width;
	  				}
		  		//if landscape
				 }else{
		  				// In landscape the same wrapping rule is measured against mainHeight
		  				// instead of mainWidth.
		  				if(  row.getChildCount() != 0 && (rowRemain >= GlobalSettings.mainHeight || rowRemain+width >= GlobalSettings.mainHeight) ){ 
		  				table.addView(row);


		  				row = new TableRow(mContext);
		  				row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  				
		  				rowRemain = 0;
		  				GradientDrawable gradDraw = new GradientDrawable();			
		  	  			gradDraw.setColor(backgroundColor);
		  	  			gradDraw.setStroke(1, UtilitiesClass.getColorFromString("ffffff22"));		  	  			
		  				itemLayout.setBackgroundDrawable(gradDraw);
		  				row.addView(itemLayout);
		  				rowRemain += width;
		  				
		  				}
		  				else{

			  				GradientDrawable gradDraw = new GradientDrawable();				
			  	  			gradDraw.setColor(backgroundColor);
			  	  			gradDraw.setStroke(1, UtilitiesClass.getColorFromString("ffffff22"));
			  				itemLayout.setBackgroundDrawable(gradDraw);

		
		  					row.addView(itemLayout);
		  	  				rowRemain += width;
		  				}
				}

	
			  
			}//for view

			// The last row, even if it is only partly filled, is added after the loop, so every
			// row reaches the table once.
			table.addView(row);
			}//view size
	  }//addElements 
	  	    
	public CustomMenu(Context context, CustomMenu.OnMenuItemSelectedListener listener, LayoutInflater inflater, int color)
	{
		this.toolbarLayout = new RelativeLayout(context);
        mListener = listener;
        mMenuItems = new ArrayList<CustomMenuItem>();
        mContext = context;
        mLayoutInflater = inflater;
		this.backgroundColor = color;
		
		this.mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
		// Based on 44 scaled by ratioForImages, minus 1; for example, a ratio of 1.5 gives 66-1 =
		// 65.
		this.height = ((int) (44 * GlobalSettings.ratioForImages))-1;
	}
	
	/**
	 * The caller attaches this layout to its own hierarchy; the layout stays empty until
	 * setMenuItems is called with at least one item.
	 */
	public RelativeLayout getToolbar(){
		return this.toolbarLayout;
	}
	
	/**
	 * Anything other than VISIBLE, including INVISIBLE, is switched to VISIBLE.
	 */
	public synchronized void toggle(){
		if(this.toolbarLayout.getVisibility() == View.VISIBLE){
			this.toolbarLayout.setVisibility(View.GONE);
		}
		else{
			this.toolbarLayout.setVisibility(View.VISIBLE);
		}
	}	
}
