/*
 * Builds a horizontally scrolling tab bar above a content frame, and shows one fragment per
 * configured element in that frame. initializeChild creates the bar, the optional scroll
 * indicators and the frame. It must run first, because configureChild uses buttonsContainer and
 * hsv. configureChild turns each element into a button and a launch Intent at the same index, then
 * calls setSelected, which restyles the old and new buttons and replaces the fragment. The
 * selected index persists across reconfiguration, and maxScroll is filled in after layout for the
 * touch listener that toggles the indicators.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class MenuBarController extends GenericViewController{
	
	/**
	 * Holds one button layout per element, in element order, followed by a trailing separator.
	 * setSelected uses getChildAt(index), so child position must equal element index.
	 */
	RelativeLayout buttonsContainer;
	LinearLayout linearLayout;
	HorizontalScrollView hsv;
	RelativeLayout mainMenuBar;
	FrameLayout mainFrame;
	/**
	 * Both indicators stay null unless "lsi" or "rsi" is configured, and every later use checks
	 * for null first.
	 */
	ImageView leftIndicator = null;
	ImageView rightIndicator = null;
	String mbui,mbsi;
	
	int height, scrollFadingEdge;
	/**
	 * Index of the highlighted tab and the shown fragment. It is not reset by configureChild, so a
	 * rebuilt bar reselects the same position.
	 */
	int selected = 0;
	/**
	 * Holds the view id of the previously added button, so the next button can be placed RIGHT_OF
	 * it. After the loop, the trailing separator uses it too.
	 */
	int lastElem = -1;
	/**
	 * Equals the content width minus the visible width, and is set in the post runnable after
	 * layout. While it is 0 or negative, the touch listener changes nothing.
	 */
	int maxScroll;
	Fragment currentFragment = null;
	/**
	 * Holds one Intent per element, indexed like the buttons; setSelected reads the viewType from
	 * the entry at the selected index.
	 */
	ArrayList<Intent> menuBarElements;
	
	public MenuBarController(Intent i){
		super(i);
	}
	
	@Override
	public View initializeChild(){
		linearLayout = new LinearLayout(parentActivity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		mainMenuBar = new RelativeLayout(parentActivity);
		
		hsv = new HorizontalScrollView(parentActivity);
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.setFadingEdgeLength(scrollFadingEdge);
		hsv.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbbc", "e1e5e8")));

		// Falls back to 30 when "mbh" is absent. This value is reused as the height of both
		// indicators.
		height = GenericViewController.getVarValueInteger(configs, configs, "mbh", 30);
		
		//height correction for @2x assets
		if(GlobalSettings.urlSuffix.equals("@2x"))
			height *= 1.6;
		
		hsv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
		mainMenuBar.addView(hsv);

		// Blocks on the image task's get(), so the bar waits for the load. On success the bitmap
		// replaces the colour background set above; on failure, or a null bitmap, the colour
		// stays.
		if(configs.get("mbbi") != null){
			try {
				SoftReference<Bitmap> img = new ImageUtilities().new imageNamed().execute(parentActivity,configs.get("mbbi").toString()).get();
				if(img.get() != null){
					hsv.setBackgroundDrawable(new BitmapDrawable(img.get()));
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			}
			
		}
		
		// The indicator is added after hsv in the same RelativeLayout, so it draws over the left
		// end of the bar. It starts hidden until scrolling makes it relevant.
		if(configs.get("lsi") != null){
			leftIndicator = new ImageView(parentActivity);
			leftIndicator.setVisibility(View.GONE);
			LayoutParams left_settings = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			left_settings.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			leftIndicator.setLayoutParams(left_settings);
			leftIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				leftIndicator.setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity,(String) configs.get("lsi")).get().get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			mainMenuBar.addView(leftIndicator);
		}
		
		if(configs.get("rsi") != null){
			rightIndicator = new ImageView(parentActivity);
			rightIndicator.setVisibility(View.GONE);
			LayoutParams right_settings = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			right_settings.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightIndicator.setLayoutParams(right_settings);
			rightIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try {
				rightIndicator.setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity,(String) configs.get("rsi")).get().get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			mainMenuBar.addView(rightIndicator);
		}
		
		buttonsContainer = new RelativeLayout(parentActivity);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		buttonsContainer.setLayoutParams(lp);
		// "bp" sets only left padding, which shifts the first button away from the bar's edge.
		buttonsContainer.setPadding(GenericViewController.getVarValueInteger(configs, configs, "bp", 0), 0, 0, 0);
		
		hsv.addView(buttonsContainer);
		
		mainFrame = new FrameLayout(parentActivity);
		mainFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		// This id is the container that setSelected targets with FragmentTransaction.replace.
		mainFrame.setId(R.id.menuBarElement);
		
		linearLayout.addView(mainMenuBar);
		linearLayout.addView(mainFrame);
		
		mbui = (String) configs.get("mbui");
		mbsi = (String) configs.get("mbsi");
    	// Fires on every touch and returns false, so the scroll view still handles the gesture.
    	// With maxScroll 200: scrollX 0 hides the left indicator, 100 shows both (if both exist),
    	// and 200 hides the right one.
    	hsv.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UtilitiesClass.DebugLog("scrollX: "+hsv.getScrollX());
				if(maxScroll > 0)
				{
					int scrollVal = hsv.getScrollX();
					if(scrollVal == 0 && leftIndicator != null){
						leftIndicator.setVisibility(View.GONE);
					}
					else if(hsv.getScrollX() < maxScroll && leftIndicator != null && rightIndicator != null){
						leftIndicator.setVisibility(View.VISIBLE);
						rightIndicator.setVisibility(View.VISIBLE);
					}
					else if(hsv.getScrollX() == maxScroll && rightIndicator != null){
						rightIndicator.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		
		return linearLayout;
	}
	
	@Override
	public void configureChild() {
		// Only rebuilds while not backgrounded. Clearing existing buttons first means a repeated
		// call replaces the buttons instead of appending duplicates.
		if(elements != null && backgrounded == false){
			if(buttonsContainer.getChildCount() >0)
				buttonsContainer.removeAllViews();
			
			menuBarElements = new ArrayList<Intent>();
			for(int i = 0; i < elements.size(); i++){
				HashMap<String, Object> currentTab = elements.get(i);
				
				String paramXml = UtilitiesClass.grabValue(currentTab, "px");
				String viewType = UtilitiesClass.grabValue(currentTab, "vt");
	        
	        	//taking care of passed initial arguments
				Intent intent = new Intent(parentActivity, com.minevel.Main.MainActivity.class);
	        	intent.putExtra("viewType", viewType);
	        	intent.putExtra("paramXml", paramXml);
	    		intent.putExtra("menuBarChild", true);
	        	
	    		menuBarElements.add(intent);
	    		
				RelativeLayout buttonLayout = new RelativeLayout(parentActivity);
				// The id encodes the element index. The touch handler subtracts R.id.menuBarID to
				// recover it; for example, i = 2 gives menuBarID+2, which leads to setSelected(2).
				buttonLayout.setId(R.id.menuBarID+i);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				// The first button has no RIGHT_OF rule and sits at the left edge. Each later one
				// chains to the button before it.
				if(i > 0 && lastElem != -1)
					layoutParams.addRule(RelativeLayout.RIGHT_OF, lastElem);
				
				layoutParams.setMargins(10, 0, 10, 0);
				buttonLayout.setLayoutParams(layoutParams);
				ImageView buttonImg = new ImageView(parentActivity);
				buttonImg.setId(android.R.id.icon);
				// The icon starts hidden. The image request gets both this view and the button
				// layout as its background target.
				buttonImg.setVisibility(View.GONE);
				
				if(mbui != null){
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			        imgreq.url = mbui;
			        imgreq.activity = false;
			        imgreq.fadein = false;
			        imgreq.backgroundLayout = buttonLayout;
			        imgreq.backgroundColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff"));
			        imgreq.imageView = buttonImg;
			        imgreq.leftCap = GenericViewController.getVarValueInteger(configs, configs, "mbuilc", 0);
			        imgreq.position = selected;
			        GlobalSettings.imageManager.getImage(parentActivity,imgreq,imageAsync);	
				}
				buttonLayout.addView(buttonImg);
				
				TextView buttonTxt = new TextView(parentActivity);
				buttonTxt.setId(android.R.id.text1);
	    		LayoutParams text_settings = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	    		text_settings.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		buttonTxt.setLayoutParams(text_settings);
	    		buttonTxt.setText(GenericViewController.getVarValueString(currentTab, currentTab, "n", ""));
	    		buttonTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,GenericViewController.getVarValueInteger(configs, configs, "mbfs", 14));
	    		buttonTxt.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbuc", "4e565c")));
	    		buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbusc", "ffffff")));
	    		buttonTxt.setGravity(Gravity.CENTER);
	    		buttonTxt.setPadding(10, 0, 10, 0);
				buttonLayout.addView(buttonTxt);
				buttonLayout.setTag(R.id.listItem, currentTab);
	    		// Consumes every event, but only ACTION_UP selects, so a tap switches tabs on
	    		// release.
	    		buttonLayout.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_UP:	
							setSelected(v.getId() - R.id.menuBarID);
							break;
						case MotionEvent.ACTION_DOWN:
							break;
						}
						return true;
					}
				});
	    		buttonsContainer.addView(buttonLayout);
	    		lastElem = R.id.menuBarID+i;
			}
			
			// Adds a 10-pixel-wide spacer after the last button, giving the scrolled-to-end bar
			// trailing room.
			View separator = new View(parentActivity);
			LayoutParams layoutParams = new LayoutParams(10,LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, lastElem);
			separator.setLayoutParams(layoutParams);
			buttonsContainer.addView(separator);
			// Applies the highlight and loads the fragment for the kept index. On the first call
			// selected is 0, so the deselect branch in setSelected is skipped.
			setSelected(selected);
		}
		// Posted so it runs after layout, when the measured widths are valid. With content 500 and
		// bar 320, the right indicator shows and maxScroll is 180. With content 300, both
		// indicators are hidden and maxScroll is -20.
		hsv.post(new Runnable(){
			@Override
			public void run() {
				UtilitiesClass.DebugLog("hsv.getChildAt(0).getMeasuredWidth(): "+hsv.getChildAt(0).getMeasuredWidth());
				if(hsv.getChildAt(0).getMeasuredWidth() > hsv.getWidth() && rightIndicator != null)
					rightIndicator.setVisibility(View.VISIBLE);
				else if(leftIndicator != null && rightIndicator != null){
					leftIndicator.setVisibility(View.GONE);
					rightIndicator.setVisibility(View.GONE);
				}
				maxScroll = hsv.getChildAt(0).getMeasuredWidth() - hsv.getWidth();
			}
		});
	}
	
	/**
	 * Expects index to be within the built buttons and menuBarElements to be filled by
	 * configureChild. If index equals the current selection, only the selected styling and the
	 * fragment replacement run.
	 */
	public void setSelected(int index){
		
		if(selected != index){
			RelativeLayout buttonLayout = (RelativeLayout) buttonsContainer.getChildAt(selected);
			ImageView buttonImg = (ImageView) buttonLayout.findViewById(android.R.id.icon);
			TextView buttonTxt = (TextView) buttonLayout.findViewById(android.R.id.text1);
			
			
			buttonTxt.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbuc", "4e565c")));
    		buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbusc", "ffffff")));
			
    		// As built in configureChild, a button's own children are the icon and then the text.
    		// A TableLayout found first is dropped before a new background is requested.
    		if(buttonLayout.getChildAt(0) instanceof TableLayout)
    			buttonLayout.removeViewAt(0);
    		
    		if(mbui != null){
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
		        imgreq.url = mbui;
		        imgreq.activity = false;
		        imgreq.fadein = false;
		        imgreq.backgroundLayout = buttonLayout;
		        imgreq.backgroundColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff"));
		        imgreq.imageView = buttonImg;
		        imgreq.leftCap = GenericViewController.getVarValueInteger(configs, configs, "mbuilc", 0);
		        imgreq.position = selected;
		        GlobalSettings.imageManager.getImage(parentActivity,imgreq,imageAsync);	
    		}
		}
		selected = index;
		RelativeLayout buttonLayout = (RelativeLayout) buttonsContainer.getChildAt(selected);
		ImageView buttonImg = (ImageView) buttonLayout.findViewById(android.R.id.icon);
		TextView buttonTxt = (TextView) buttonLayout.findViewById(android.R.id.text1);
		
		
		buttonTxt.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbsc", "ffffff")));
		buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "mbssc", "ffffff")));
		
		if(buttonLayout.getChildAt(0) instanceof TableLayout)
			buttonLayout.removeViewAt(0);
		
	    if(mbsi != null){
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
	        imgreq.url = mbsi;
	        imgreq.activity = false;
	        imgreq.fadein = false;
	        imgreq.backgroundLayout = buttonLayout;
	        imgreq.backgroundColor = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "ffffff"));
	        imgreq.imageView = buttonImg;
	        imgreq.leftCap = GenericViewController.getVarValueInteger(configs, configs, "mbsilc", 0);
	        imgreq.position = selected;
	        GlobalSettings.imageManager.getImage(parentActivity,imgreq,imageAsync);
	    }
	    
	    // Replaces the frame's fragment on every call, including a tap on the already selected
	    // tab, which recreates that tab's fragment from its stored Intent.
	    FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Intent intent = menuBarElements.get(selected);
        currentFragment = null;
        currentFragment = UtilitiesClass.getViewControllerOfType(intent.getStringExtra("viewType"),intent);
        fragmentTransaction.replace(R.id.menuBarElement, currentFragment,"menuBarmenuBarElement");
        fragmentTransaction.commit();
	}
	
	 @Override
	 public String[] padSettings(){
		   // Each of these eight keys is read by this controller in initializeChild or
		   // configureChild.
		   String[] keys = {"mbh","mbbi","mbsi","mbui","mbfs","lsi","rsi","bp"};
		   return keys;
	 }
}
