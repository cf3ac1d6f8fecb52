package com.minevel.GenericViews;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DataSourceDelegate;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.ResetDialog;
import com.minevel.Utilities.SplashScreenDelegate;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;

/**
 * Hosts the app's tab bar and forwards lifecycle, key, result and billing events to the activity
 * shown in the current tab. Each tab's content is a MainActivity embedded through the
 * LocalActivityManager.
 */
public class TabBarViewController extends FragmentActivity implements DataSourceDelegate, SplashScreenDelegate, Shaker.Callback {
	
	String paramXml;
	public TabHost tabHost;
	public LocalActivityManager lam;
	TabHost.TabSpec spec;
	LinearLayout linearLayout;
	FrameLayout frameLayout;
	TabWidget tabWidget;
	HorizontalScrollView hsv;
	FrameLayout splashHolder;
	FrameLayout mainFrame;
	ImageView splashScreen;
	int scrollFadingEdge;
	View currentView;
	private Shaker shaker = null;
    private ResetDialog reset = null;
    
    int imgTabWidth;
    int imgTabHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		//Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Call super
		super.onCreate(savedInstanceState);
		
		//Scale any assests here
		scale();
		
		//Setup shaker
		if (GlobalSettings.testMode) {
			//Setup accelerometer manager if not an emulator
	        if (!Build.PRODUCT.equals("google_sdk")){
	            // Skipped on the emulator product.
	            shaker = new Shaker(this, 2.0d, 500, this);
	        }
	        reset = new ResetDialog(this);
		}
		
		// Setup billing service
		mBillingObserver = new AbstractBillingObserver(this) {
			
			@Override
			public void onBillingChecked(boolean supported) {
				if (supported) {
					// billingEnabled is only ever set to true here.
					GlobalSettings.billingEnabled = true;
				}
			}
			
			@Override
			public void onPurchaseStateChangedCustom(String signature, String signedData) {
				HashMap<String, Object> xAction = new HashMap<String, Object>();
	    		xAction.put("act", "checkreceipt");
	    		xAction.put("appId", GlobalSettings.appId);
	    		// storeAction must be non-null here; it is cleared when a purchase request does
	    		// not return RESULT_OK.
	    		xAction.put("product", GlobalSettings.storeAction.product);
	    		xAction.put("publicKey", BillingController.getPublicKey());    		
	    		xAction.put("signature", signature);
	    		xAction.put("signedData", signedData);
	    		GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, true);
			}
			
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				switch (response) {
					case RESULT_OK:
						break;
					default:
						GlobalSettings.storeAction = null;
						break;
				}
			}
		};	
		// The observer is registered before the check so that onBillingChecked is received.
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		
		//Set as splash view
		GlobalSettings.splashActivity = this;
		//set to main view
		GlobalSettings.tabBarView = this;
		
		mainFrame = new FrameLayout(this);
		mainFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		//Create the HorizontalScrollView
		hsv = new HorizontalScrollView(this);
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.setFadingEdgeLength(scrollFadingEdge);
		hsv.setBackgroundColor(0xa8a8a899);
		
		// Create the tabHost that will have the tabs added to it
        tabHost = new TabHost(this);
        // TabHost.setup() looks up its children by the ids tabhost, tabs and tabcontent, so these
        // three setIds must stay.
        tabHost.setId(android.R.id.tabhost);
        tabHost.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Create the LinearLayout that will be placed in the tabHost
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Create the tabWidget that will be placed in the linearLayout.
        tabWidget = new TabWidget(this);
        tabWidget.setId(android.R.id.tabs);
        //TODO: make static
        tabWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        //Create the frameLayout that will be placed in the linearLayout
        frameLayout = new FrameLayout(this);
        frameLayout.setId(android.R.id.tabcontent);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Add the frameLayout to the LinearLayout
        linearLayout.addView(frameLayout);
        
        //Add the tabWidget to the LinearLayout
        linearLayout.addView(tabWidget);
        
        //Add the LinearLayout to the tabHost.
        tabHost.addView(linearLayout);
        
        // Add the tabHost to the view
        mainFrame.addView(tabHost);
        
        //Check if starting the app
      	if (GlobalSettings.startApp) {
      		//Set as splash view
      		GlobalSettings.splashActivity = this;
      		
      		//Create the image manager for handling remote image requests
      		GlobalSettings.imageManager = new ImageManager();
      		
      		//Set the status bar - off.
      		UtilitiesClass.statusBar(this, false);
      		
      		//Create a holder for the splash screen
      		splashHolder = new FrameLayout(this);
      		splashHolder.setBackgroundColor(Color.BLACK);
      		splashHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      		
      		//TODO: 0 Load splash screen synchronously for now
      		splashScreen = new ImageView(this);
      		ImageUtilities iu = new ImageUtilities();
      		try {
      			// Blocks until the splash bitmap is loaded. On failure the splash stays blank on
      			// black.
      			splashScreen.setImageBitmap(iu.new imageNamed().execute(this, GlobalSettings.spli).get().get());// <-- blocking call
      		} catch (InterruptedException e) {
      			e.printStackTrace();
      		} catch (ExecutionException e) {
      			e.printStackTrace();
      		}
      		// splashHolder is added after tabHost so the FrameLayout draws it on top.
      		splashHolder.addView(splashScreen);
      		
      		//Add the views
      		mainFrame.addView(splashHolder);
      	} else {
      		//Set the status bar situation
      		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
      	}
        
        //Make this view our screen
        setContentView(mainFrame);
      
        //Initialize the local activity manager
 		lam = new LocalActivityManager(this, true);
 		// The manager must be created before tabHost.setup(lam), and setup must run before any tab
 		// whose content is an Intent is added. Passing null means embedded activities never get
 		// back saved state.
 		lam.dispatchCreate(null);
 		tabHost.setup(lam);
 		
 		//Grab the passed in file name.
 		paramXml = getIntent().getExtras().getString("paramXml");
 		
 		//Load XML
		DataSource.DataRequest dataRequest = new DataSource.DataRequest();
		dataRequest.resource = paramXml;
		dataRequest.showHud = false;
		new DataSource(this, dataRequest);
	}
	
	@Override
	public void dataLoaded(String XMLContents) {
		final ArrayList<HashMap<String,Object>> parsedInfoTabs;
		
		//Grab data from XML file
		XMLGetter xmlGetter = new XMLGetter();
		
		//Our tab views we need to build
		ArrayList<String> parserTags = new ArrayList<String>(Arrays.asList("cfg", "tab"));
		HashMap<String, Object> content = xmlGetter.XMLParse(XMLContents, parserTags);
		
		if (content != null) {		
			//Get parsed array of tabs
			parsedInfoTabs = UtilitiesClass.getWrapper(content, "tab");
			// Assumes the file has at least one cfg element; only the first one is read.
			final HashMap<String, Object> tabConfigs = UtilitiesClass.getWrapper(content, "cfg").get(0);
			
	        //Move tabWidget up.
	        linearLayout.removeView(tabWidget);
	        linearLayout.removeView(frameLayout);
	            	        
	        String tabPosition = GenericViewController.getVarValueString(tabConfigs, tabConfigs, "tbp", "bottom");
	        if (tabPosition.equals("bottom")) {
	        	// Weight 1 lets the content take all leftover height. With weight 0 the tab strip
	        	// keeps its wrapped height and sits at the bottom.
	        	frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	        	tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
	        	linearLayout.addView(frameLayout);
	        	
	        	tabWidget.setBackgroundResource(R.drawable.tab_bg_unselected);
	        	hsv.addView(tabWidget);
	        	linearLayout.addView(hsv);
	        } else {
	        	// Any "tbp" other than "bottom" puts the strip above the content.
	        	hsv.addView(tabWidget);
	        	linearLayout.addView(hsv);
	        	linearLayout.addView(frameLayout);
	        }
	            
	        //Override these settings don't apply in tab bar views.
	        tabConfigs.put("tlv", "no");
	        tabConfigs.put("nbv", "yes");
	        if (tabConfigs.get("mtitle") != null) {
	        	tabConfigs.put("title", tabConfigs.get("mtitle"));
	        }
	    	if (GlobalSettings.deviceIsTablet) {
    			String[] replaceableSettings = new String[] { "nbi", "nbil", "bi"};
    			for (String setting : replaceableSettings) {
    				// On tablets a "pad" key replaces its phone key, for example "padbi" becomes
    				// "bi". When there is no pad variant the phone value is removed, so it is
    				// never used on a tablet.
    				if ((tabConfigs.get("pad" + setting)) != null) {
    					tabConfigs.put(setting, tabConfigs.get("pad" + setting));
    				} else {
    					tabConfigs.remove(setting);
    				}
    			}
    		}
	        
			UtilitiesClass.DebugLog("parsedInfoTabs: " + parsedInfoTabs.size());
			
			//Iterate over all tabs build parsedInfoTabs (cfg does nothing here)
			String vt, paramXml;
			HashMap<String, Object> currentTab;
			for (int i = 0; i < parsedInfoTabs.size(); i++) {
				
				//Check if it is a tablet and a separate menu item has been set.
				currentTab = parsedInfoTabs.get(i);
				if (GlobalSettings.deviceIsTablet && UtilitiesClass.grabValue(currentTab, "padvt") != "") {
					vt = UtilitiesClass.grabValue(currentTab, "padvt");
				} else {
					vt = UtilitiesClass.grabValue(currentTab, "vt"); // gets the current values for the vt tag
				}
				
				paramXml = UtilitiesClass.grabValue(currentTab, "px"); // gets the current values for the px tag

				// No animation, so switching tabs does not animate the embedded activity.
				final Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				//Pass the view type and parameter file
				intent.putExtra("viewType", vt);
				intent.putExtra("paramXml", paramXml);

				// "data" is forwarded only when the tab defines it.
				if (currentTab.get("data") != null) {
					intent.putExtra("attachedRequestData", UtilitiesClass.grabValue(currentTab, "data"));
				}
				//TODO: 0 Remove sync call here
				//Set default name and image
				ImageUtilities iu = new ImageUtilities();
				try {
					// This blocks until the icon is loaded. If the load is interrupted or fails,
					// setupTab is not called and the tab is left out.
					setupTab((String)currentTab.get("tt"), iu.new imageNamed().execute(this, (String)currentTab.get("i")).get(), intent);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
			currentView = tabHost.getCurrentTabView();
			if (currentView != null) {
			ImageView iv = (ImageView) tabWidget.getChildAt(tabHost.getCurrentTab()).findViewById(R.id.tabsImage);
			iv.setColorFilter(null);
            // A multiply of 0xffffffff keeps the icon's own colors and adds 0x39a3d7 on top to
            // mark the selected tab.
            iv.setColorFilter(new LightingColorFilter(0xffffffff, 0x39a3d7));
			}
            
			//Fix up tabs
			fitTabs();
			
			//Setup the lsitener so we can do fancy graphics
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {					
					//reset old view
					ImageView iv = (ImageView) currentView.findViewById(R.id.tabsImage);
					iv.setColorFilter(null);
		            // A multiply of 0 wipes the icon's colors, so the deselected icon is drawn as
		            // the flat color 0x999999.
		            iv.setColorFilter(new LightingColorFilter(0x00000000, 0x999999));
					
		            //highlight current view
				    iv = (ImageView) tabWidget.getChildAt(tabHost.getCurrentTab()).findViewById(R.id.tabsImage);
				    iv.setColorFilter(null);
				    iv.setColorFilter(new LightingColorFilter(0xffffffff, 0x39a3d7));
					
					//set new current view
					currentView = tabHost.getCurrentTabView();
				}
			});
		} else {
			Toast.makeText(this, "Error parsing file, perhaps unclosed tags!", Toast.LENGTH_LONG).show();
		}
	}
	
	/** Helper to add a tab to the tab host */
	private void setupTab(String tabTitle, SoftReference<Bitmap> image, Intent intent) {
		// A SoftReference can already be cleared; the tab then shows no icon.
		View tabview = createTabView(tabHost.getContext(), tabTitle, image.get());

		// The title doubles as the tab tag and the tabId given to onTabChanged. Duplicate titles
		// share a tag, so tag lookups reach only the first of them.
		TabHost.TabSpec setContent = tabHost.newTabSpec(tabTitle).setIndicator(tabview).setContent(intent);
		tabHost.addTab(setContent);
	}

	/**
	* Creating tab view layout
	*/
	private View createTabView(final Context context, final String text, Bitmap image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		// Icons are half the scaled size. For example, mainWidth 480 gives imgTabWidth 96 and an
		// icon width of 48; ratioForImages 1.5 gives imgTabHeight 66 and an icon height of 33.
		iv.getLayoutParams().height = imgTabHeight / 2;
		iv.getLayoutParams().width = imgTabWidth / 2;         
		iv.setImageBitmap(image);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Moves around assets to fit nicely on the screens.  Should keep everything half the size of the device image file.
	 */
	public void scale() {
		imgTabWidth = GlobalSettings.mainWidth / 5;
		imgTabHeight = (int) (44 * GlobalSettings.ratioForImages);
		
		//High res
		if ((GlobalSettings.mainWidth >= 480 && GlobalSettings.mainHeight >= 800) || (GlobalSettings.mainWidth >= 800 && GlobalSettings.mainHeight >= 480)) {
			// Each check accepts both orientations, for example 480x800 or 800x480. Screens below
			// 240x320 keep the default fading edge of 0.
			scrollFadingEdge = 20;
		} else if ((GlobalSettings.mainWidth >= 320 && GlobalSettings.mainHeight >= 480) || (GlobalSettings.mainWidth >= 480 && GlobalSettings.mainHeight >= 320)) {
			//Mid res
			scrollFadingEdge = 15;
		} else if ((GlobalSettings.mainWidth >= 240 && GlobalSettings.mainHeight >= 320) || (GlobalSettings.mainWidth >= 320 && GlobalSettings.mainHeight >= 240)) {
			//Small res
			scrollFadingEdge = 10;
		}
	}
	
	public void fitTabs() {
		// Guards the division by the child count below.
		if (tabWidget.getChildCount() == 0) return;
		int tabWidth;
		Display display = getWindowManager().getDefaultDisplay();
		
		if (!GlobalSettings.deviceIsTablet) {
			//Phones
			if (tabWidget.getChildCount() > 5) {
				// Phones show at most 5 tabs across the screen and the rest scroll in hsv. For
				// example, a width of 720 with 7 tabs gives 144 each; with 3 tabs it gives 240.
				tabWidth = display.getWidth() / 5;
			} else {
				tabWidth = display.getWidth() / tabWidget.getChildCount();
			}
		} else {
			//Tablets
			if (tabWidget.getChildCount() > 8) {
				// Tablets allow up to 8 visible tabs before scrolling.
				tabWidth = display.getWidth() / 8;
			} else {
				tabWidth = display.getWidth() / tabWidget.getChildCount();
			}
		}
		
		for (int i = 0; i < tabWidget.getChildCount(); i++) {			
			tabWidget.getChildAt(i).getLayoutParams().width = tabWidth;
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Tab widths depend on the display width, so they are recomputed, and the change is passed
		// on to the embedded activity.
		fitTabs();
		if (lam.getCurrentActivity() != null) {
			lam.getCurrentActivity().onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	public void failed() {
		// Builds a separate view tree holding only the offline message. The ScrollView takes the
		// tabcontent id, so the TabHost layout stays valid without any tabs.
		mainFrame = new FrameLayout(this);
		mainFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		//Create the HorizontalScrollView
		hsv = new HorizontalScrollView(this);
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.setFadingEdgeLength(scrollFadingEdge);
		hsv.setBackgroundColor(0xa8a8a899);
		
		// Create the tabHost that will have the tabs added to it
        tabHost = new TabHost(this);
        tabHost.setId(android.R.id.tabhost);
        tabHost.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Create the LinearLayout that will be placed in the tabHost
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Create the tabWidget that will be placed in the linearLayout.
        tabWidget = new TabWidget(this);
        tabWidget.setId(android.R.id.tabs);
        //TODO: make static
        tabWidget.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//Create the ScrollView that will place in the linearLayout
        ScrollView sv = new ScrollView(this);
        //TODO: make static 
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        sv.setId(android.R.id.tabcontent);
        sv.setFillViewport(true);
        
        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        //Load the asset to the view
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(this, "clock.png").get());
        
        //TODO: 2- move hard coded strings here some where
        //Add the text / message
        TextView tv1 = new TextView(this);
        tv1.setText("Network unavailable");
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTextColor(Color.BLACK);
        TextView tv2 = new TextView(this);
        tv2.setText("Please connect to the internet");
        tv2.setGravity(Gravity.CENTER_HORIZONTAL);
        tv2.setTextColor(Color.BLACK);
        
        //Add elements to the ll
        ll.addView(iv);
        ll.addView(tv1);
        ll.addView(tv2);
        
        //Add elements to the sv
        sv.addView(ll);
        
        linearLayout.addView(sv);
        linearLayout.addView(tabWidget);
        
        //Add the LinearLayout to the tabHost.
        tabHost.addView(linearLayout);
        
        // Add the tabHost to the view
        mainFrame.addView(tabHost);
        
        setContentView(mainFrame);
	}

	@Override
	public void doneLoading() {
		if(GlobalSettings.startApp) {
			// Clearing startApp means later instances skip the splash entirely.
			GlobalSettings.startApp = false;
			//Unsetup splash
	      	GlobalSettings.splashActivity = null;
	      	
	      	//Fade out splash screen
 	      	final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeoutanimation);
 	      	
 	      	//Add animation listener here
 	      	myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
 				@Override
 				public void onAnimationEnd(Animation anim) {
 					mainFrame.removeView(splashHolder);
 					// The status bar was hidden for the splash and is restored only after the fade
 					// ends.
 					UtilitiesClass.statusBar(TabBarViewController.this, GlobalSettings.statusBar);
 				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
 			});
 	      	
 	      	//start animation as well...
 	      	splashHolder.postDelayed(new Runnable(){
 	      		public void run() {
 	      			splashHolder.startAnimation(myFadeOutAnimation);
 	      		}
 	      	}, 1000 * GlobalSettings.splashTimeout);
      	}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Embedded tab activities get their lifecycle only through lam, so every callback here
	    // must be passed on.
	    lam.dispatchPause(isFinishing());
	}
	
	/**
	 * Lets onResume tell a return from the background apart from the first resume.
	 */
	boolean isStopped = false;
	
	@Override
	protected void onResume() {
		super.onResume();
	    lam.dispatchResume();
	    
	    if (isStopped) {
	    	//Refire last session action
	    	if (GlobalSettings.currentSession != null) {
	    		GlobalSettings.currentSession.doOnResume();
	    	}
	    	// The reminder is removed before it is re-added so only one stays scheduled.
	    	UtilitiesClass.removeLocalReminder(this);
    		UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null), GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));
    		isStopped = false;    		
	    }
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    lam.dispatchStop();
	    
	    isStopped = true;
	    
	    //Fire close action if applicable
	    if (GlobalSettings.currentSession != null) {
    		// The exit action runs on every stop, not only when finishing.
    		GlobalSettings.currentSession.doxActionOnExit();
    	}
	}
	
	@Override
	protected void onDestroy() {
		if (shaker != null)
			shaker.close();
		super.onDestroy();
	}
	
	/**
	 * super is never called, so back never finishes this activity directly. When currentView is
	 * null, back does nothing.
	 */
	public void onBackPressed() {		
		if (GlobalSettings.currentView != null)
			((GenericViewController)GlobalSettings.currentView).parentActivity.onBackPressed();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Check for matching request code
		if (requestCode == Integer.parseInt(GlobalSettings.appId + "" + 0)) {
			//Process result
			GlobalSettings.codeScanActivity.processResult(resultCode, data);
		} else if (requestCode == Integer.parseInt(GlobalSettings.appId + "" + 1)) {
			GlobalSettings.userManager.facebook.authorizeCallback(requestCode, resultCode, data);
		} else if (requestCode == Integer.parseInt(GlobalSettings.appId + "" + 2)) {	        
            Uri selectedImage = data != null ? data.getData() : null;
            if (selectedImage != null) { 
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // The query can return null or an empty cursor; filePath is then null and only
                // logged.
                boolean found = cursor != null && cursor.moveToFirst();

                int columnIndex = found ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                String filePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                if (cursor != null) cursor.close();

                UtilitiesClass.DebugLog("Load Image: " + filePath);
            }
		}
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	//Forward the key event to the current view's activity
    	if (GlobalSettings.currentView != null) {
    		((GenericViewController)GlobalSettings.currentView).parentActivity.onKeyDown(keyCode, event);
    	}
    	
        // The event reaches both the embedded activity and this one.
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	//Forward the key event to the current view's activity
    	if (GlobalSettings.currentView != null) {
    		((GenericViewController)GlobalSettings.currentView).parentActivity.onKeyUp(keyCode, event);
    	}
    	
        return super.onKeyUp(keyCode, event);
    }
	
    //From Shaker
	@Override
    public void shakingStarted() {    	
		// reset is created whenever shaker is, since both exist only in test mode.
		if (reset.isShowing()) {
			reset.cancel();
        } else {
        	reset.show();
        }
    }

	@Override
	public void shakingStopped() {}
	
	/*
	 * Item purchase callback
	 */
	private AbstractBillingObserver mBillingObserver;
}
