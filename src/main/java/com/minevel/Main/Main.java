/*
 * Launch screen that resets the shared GlobalSettings state, reads the bundled main.xml
 * configuration, shows an optional splash image and then hands control to the first configured
 * view. onCreate prepares the shared managers, the music service, the database with its weekly
 * cache check and the screen metrics, then calls loadMain. loadMain parses the configuration,
 * fixes orientation and status bar, builds the intent for the next activity, and either starts a
 * DataSource request or restores cached parameters. dataLoaded and failed are the
 * DataSourceDelegate callbacks for those requests. configureStuff must run after loadMain has
 * built the intent, because it starts that intent and finishes this activity.
 */
package com.minevel.Main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.DataSource;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.UserManager.FacebookUserManagerAdapter;
import com.minevel.UserManager.TwitterUserManagerAdapter;
import com.minevel.UserManager.UserManager;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.DataBaseHelper;
import com.minevel.Utilities.DataSourceDelegate;
import com.minevel.Utilities.DeviceUUID;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Utilities.xActionManager;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.twitter.android.Twitter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/**
 * Passed to DataSource as its delegate, so the parameter requests made in loadMain report back
 * through dataLoaded or failed.
 */
public class Main extends Activity implements DataSourceDelegate{
	
	/**
	 * Intent for the first real screen; loadMain builds it and configureStuff starts it and then
	 * clears it.
	 */
	Intent intent; 
	/**
	 * Default display captured in onCreate; loadMain reads its sizes again to choose the tablet
	 * splash image.
	 */
	Display display;
	/**
	 * Root view of the splash, non-null only while the splash is on screen; failed fades it out,
	 * and both failed and configureStuff clear it.
	 */
	FrameLayout splashHolder;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A reminder alert activity left open from an alarm is dismissed and finished, and its
		// reference dropped so it is not handled again.
		if (GlobalSettings.alarmManagerAlert!=null) {
			GlobalSettings.alarmManagerAlert.alertDialog.dismiss();
			GlobalSettings.alarmManagerAlert.finish();
			GlobalSettings.alarmManagerAlert= null;
		}
		
		// These shared objects are replaced on every launch, so state left from an earlier run of
		// this activity is discarded.
		GlobalSettings.activeViews = new HashMap<String, Object>();
		GlobalSettings.sharedPreferences = getSharedPreferences("GlobalSettings", MODE_PRIVATE);
		GlobalSettings.imageManager = new ImageManager();
		GlobalSettings.xActionManager = new xActionManager(); 
		
		GlobalSettings.currentSession = new MinevelSession();
		
		// The music service is started only when no media controller is registered; otherwise a
		// stream that is loading or playing gets its notification refreshed with the current
		// artist, song and state name.
		if(GlobalSettings.mediaController == null){
			GlobalSettings.musicServiceIntent = new Intent(this, MusicService.class); 
			startService(GlobalSettings.musicServiceIntent);
		}else{
			if(GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing){
				GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
			}
		}
		
		GlobalSettings.hasMultitouch =  getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

		// Database setup and the cache age check run only while myDbHelper is null, so a relaunch
		// with the helper still set skips both.
		if (GlobalSettings.myDbHelper == null) {
			GlobalSettings.packageName = getPackageName();
			
			GlobalSettings.myDbHelper = new DataBaseHelper(this);
	        GlobalSettings.myDbHelper.createDataBase();
	        
	        // On the first launch the current time is only recorded; later launches compare
	        // against this stamp.
	        String last_clear_cache = GlobalSettings.sharedPreferences.getString("lastClearCache", null);
	        
	        // The same pattern writes and parses the stamp, so a stored value in any other format
	        // falls into the catch below.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date now_date = new Date();
	        
	        if (last_clear_cache==null) {
	        	GlobalSettings.sharedPreferences.edit().putString("lastClearCache", sdf.format(now_date)).commit();
	        }else {
	        	try {
	        		// The millisecond difference is divided by 86,400,000 with integer division
	        		// into whole days: a stamp 8 days old gives 8 and clears the cache, while one
	        		// 7 days and 20 hours old gives 7 and does not. Clearing also requires a
	        		// network connection.
	        		Long now_date_long =  new Date().getTime();
		        	Long old_date_long = sdf.parse(GlobalSettings.sharedPreferences.getString("lastClearCache", null)).getTime();
					// Clear the cache when it is older than a week
					if (((now_date_long-old_date_long)/(1000*60*60*24)>7) && UtilitiesClass.internetConnected(this)) {
						GlobalSettings.myDbHelper.clearCache();
						// DateFormat.format accepts a Number as milliseconds, so the long
						// timestamp is formatted like a Date.
						GlobalSettings.sharedPreferences.edit().putString("lastClearCache", sdf.format(now_date_long)).commit();
						UtilitiesClass.DebugLog("Cache cleaned");
					} 
				} catch (Exception e) {
					// An unreadable stamp clears the cache and rewrites the stamp, but only when
					// connected; offline, the bad stamp stays and this path runs again on the next
					// launch.
					if (UtilitiesClass.internetConnected(this)) {
						GlobalSettings.myDbHelper.clearCache();
						GlobalSettings.sharedPreferences.edit().putString("lastClearCache", sdf.format(now_date)).commit();
						UtilitiesClass.DebugLog("Cache cleaned");
					}
			}
	        	
	        	
	        }
		}
        // Device identifier stored in GlobalSettings.audid.
        GlobalSettings.audid = DeviceUUID.generateOpenUDID(this);
        display = getWindowManager().getDefaultDisplay();
        GlobalSettings.mainWidth = display.getWidth();
        GlobalSettings.mainHeight = display.getHeight();       
        GlobalSettings.deviceIsTablet = getResources().getBoolean(R.bool.isTablet);
        // Image scale is the shorter screen side over 320 on phones or 768 on tablets; for example
        // a 480x800 phone gives 480/320 = 1.5 and an 800x1280 tablet gives about 1.04.
        GlobalSettings.ratioForImages = (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? GlobalSettings.mainWidth : GlobalSettings.mainHeight)/(GlobalSettings.deviceIsTablet ? 768.0f : 320.0f);

        // isTestMode reports false, so here loadMain runs with a null path and reads main.xml.
        GlobalSettings.testMode = isTestMode();
        if(!GlobalSettings.testMode){
        	loadMain(null);
        }
	}
	
	private boolean isTestMode() {
		return false;
	} 

	/**
	 * Reads the file named by _path in test mode or main.xml otherwise, copies its settings into
	 * GlobalSettings, shows the splash, prepares the next-screen intent and then obtains the
	 * shared parameters by one of three routes.
	 */
	private void loadMain(String _path)
	{
		// Parse the application configuration file
		
        XMLGetter main_xml = new XMLGetter(); 
        String mainXMLContents;
        
        if(GlobalSettings.testMode){
        	mainXMLContents = new String(main_xml.FileGrab(this, _path));
        }else{
        	mainXMLContents = new String(main_xml.FileGrab(this, "main.xml")); 
        }

        // Only cfg and e elements are collected; cfg carries application settings and e describes
        // the first screen.
        HashMap<String, Object> xml_conf = main_xml.XMLParse(mainXMLContents, new ArrayList<String>(Arrays.asList("cfg","e")));
        main_xml.cleanup();
        
        // Only the first cfg and the first e are used, and get(0) requires the file to contain at
        // least one of each.
        HashMap<String, Object> info = UtilitiesClass.getWrapper(xml_conf, "cfg").get(0);
        HashMap<String, Object> element = UtilitiesClass.getWrapper(xml_conf, "e").get(0);
        
        GlobalSettings.currentView = null;
        
        String apn = UtilitiesClass.grabValue(info,"apn");
        // An empty value or "no" turns apn off; any other value turns it on.
        if(apn.equals("") || apn.equals("no")){
        	GlobalSettings.apn = false;
        }else{
        	GlobalSettings.apn = true;
        }
        GlobalSettings.appId = UtilitiesClass.grabValue(info,"id");
        GlobalSettings.userApiEndpoint = UtilitiesClass.grabValue(info,"uapi");
        GlobalSettings.commentsApiEndpoint = UtilitiesClass.grabValue(info,"capi");
        
        
        GlobalSettings.appName = UtilitiesClass.grabValue(info,"name");
        GlobalSettings.sharedPreferences.edit().putString("appName", GlobalSettings.appName).commit();
        GlobalSettings.appUrl = UtilitiesClass.grabValue(info,"url");
        // ver is read through getVarValueString with "1" as its fallback argument.
        GlobalSettings.appVersion = GenericViewController.getVarValueString(info, info, "ver", "1");
        GlobalSettings.appDescription = UtilitiesClass.grabValue(info,"desc");
        GlobalSettings.imageSentinel = UtilitiesClass.grabValue(info,"isent");
        GlobalSettings.remoteSentinel = UtilitiesClass.grabValue(info,"rsent");
        // isiml and spwr become true only for the exact value "yes".
        GlobalSettings.isIML = UtilitiesClass.grabValue(info,"isiml").equals("yes");
        GlobalSettings.sendPostWithRequests = UtilitiesClass.grabValue(info,"spwr").equals("yes");


        GlobalSettings.dispatchUrl = UtilitiesClass.grabValue(info,"durl");
        GlobalSettings.xUrl = UtilitiesClass.grabValue(info,"xurl");
        GlobalSettings.sharedPreferences.edit().putString("xUrl", GlobalSettings.xUrl).commit();
        
        // An empty ct gives a cache timeout of 10 and an empty t a splash timeout of 0; a
        // non-numeric value makes Integer.parseInt throw, and that is not caught here.
        GlobalSettings.cacheTimeout = !UtilitiesClass.grabValue(info,"ct").equals("") ? Integer.parseInt(UtilitiesClass.grabValue(info,"ct")) : 10;
        GlobalSettings.splashTimeout = !UtilitiesClass.grabValue(info,"t").equals("") ? Integer.parseInt(UtilitiesClass.grabValue(info,"t")) : 0;
              
        // pad set to "no" makes a tablet behave as a phone for everything after this point,
        // including the pad-prefixed keys and the view type choice.
        if (GlobalSettings.deviceIsTablet && UtilitiesClass.grabValue(info,"pad").equals("no")) {
        	GlobalSettings.deviceIsTablet = false;
        }
        
        // On tablets, non-empty padpaa and padlaa override paa and laa; otherwise the phone keys
        // apply.
        String portraitAllowed = GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(info,"padpaa").equals("") ? UtilitiesClass.grabValue(info,"padpaa") : UtilitiesClass.grabValue(info,"paa");
        String landscapeAllowed = GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(info,"padlaa").equals("") ? UtilitiesClass.grabValue(info,"padlaa") : UtilitiesClass.grabValue(info,"laa");

        if(portraitAllowed.equals("yes")){
        	GlobalSettings.portraitAllowed = true;
        }else{
        	GlobalSettings.portraitAllowed = false;
        }
        
        if(landscapeAllowed.equals("yes")){
        	GlobalSettings.landscapeAllowed = true;
        }else{
        	GlobalSettings.landscapeAllowed = false;
        }
        
        // When neither orientation is allowed, portrait is forced on so at least one orientation
        // remains.
        if(!GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed){
        	GlobalSettings.portraitAllowed = true;
        }
        
        // Only a disallowed portrait locks landscape, and portrait-only locks portrait; when both
        // are allowed the orientation stays unlocked and currentOrientationIsLandscape keeps its
        // previous value.
        if(!GlobalSettings.portraitAllowed){
        	UtilitiesClass.DebugLog("LANDSCAPE");
        	GlobalSettings.currentOrientationIsLandscape = true;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(GlobalSettings.portraitAllowed && !GlobalSettings.landscapeAllowed){
        	UtilitiesClass.DebugLog("PORTRAIT");
        	GlobalSettings.currentOrientationIsLandscape = false;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
          

        // The status bar shows only when sb is "yes"; blackStatusBar is set only in that case and
        // otherwise keeps its earlier value.
        if(!UtilitiesClass.grabValue(info,"sb").equals("yes")){
        	GlobalSettings.statusBar = false;
        }else{
        	if(UtilitiesClass.grabValue(info,"sbb").equals("yes")){
        		GlobalSettings.blackStatusBar = true;
        	}else{
        		GlobalSettings.blackStatusBar = false;
        	}
        	GlobalSettings.statusBar = true;
        }
       
        if(GlobalSettings.deviceIsTablet){
        	// Tablets use the landscape splash padsplil when the display is wider than tall,
        	// otherwise padspli; phones always use spli.
        	if(display.getHeight() < display.getWidth()){
                GlobalSettings.spli = UtilitiesClass.grabValue(info,"padsplil");
        	}else{
                GlobalSettings.spli = UtilitiesClass.grabValue(info,"padspli");
        	}
        }else{
        	GlobalSettings.spli = UtilitiesClass.grabValue(info,"spli");
        }
        
        	
        
        // A non-empty splash image marks startApp; an empty one skips the splash, and the current
        // content view stays until the next screen starts.
        if(!GlobalSettings.spli.equals("")){
        	GlobalSettings.startApp = true;
        }else{
        	GlobalSettings.startApp = false;
        }
        
        // Display splash
        if(GlobalSettings.startApp){	
			splashHolder = new FrameLayout(this);
			splashHolder.setBackgroundColor(Color.BLACK);
			splashHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        
            ImageView splashscreen = new ImageView(this); 
 	        
            try {
				// execute(...).get() waits on the UI thread for the loading task, and the second
				// get() reads the bitmap from the returned holder; an interruption or task failure
				// is only printed and leaves the image view empty.
				splashscreen.setImageBitmap(new ImageUtilities().new imageNamed().execute(this, GlobalSettings.spli).get().get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
	        
            splashHolder.addView(splashscreen);
            setContentView(splashHolder);
		}
        
        
		// A view type of "t" opens the tab bar controller with px; any other type opens
		// MainActivity with px and the view type, using padvt on tablets when it is set. The
		// intent is only stored here and is started later by configureStuff.
		if (UtilitiesClass.grabValue(element,"vt").equals("t")) {
			intent = new Intent(this, TabBarViewController.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("paramXml",UtilitiesClass.grabValue(element,"px"));
		}else {
			String paramXml = UtilitiesClass.grabValue(element,"px");
			String viewType = UtilitiesClass.grabValue(element,"padvt").equals("") || !GlobalSettings.deviceIsTablet ? UtilitiesClass.grabValue(element,"vt") : UtilitiesClass.grabValue(element,"padvt");
			intent  = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("viewType", viewType);
			intent.putExtra("paramXml", paramXml);
		}
        
		
		// Test mode discards cached parameters, so the branches below cannot take the cached
		// route.
		if (GlobalSettings.testMode) {
			GlobalSettings.sharedPreferences.edit().remove("appc_params").commit();
		}
		
		
		// Three routes: when online with rpars set, rpars is requested; otherwise, when nothing is
		// cached under appc_params, pars is requested even without a connection; otherwise the
		// cached map is restored and configureStuff runs at once.
		if (UtilitiesClass.internetConnected(this) && !UtilitiesClass.grabValue(info,"rpars").equals("")) {
			DataSource.DataRequest appcparams = new DataSource.DataRequest();
			appcparams.showHud = false;
			appcparams.resource = UtilitiesClass.grabValue(info,"rpars");
			
			new DataSource(this, appcparams );
		}else if ((GlobalSettings.sharedPreferences.getString("appc_params", null)==null)) {
			DataSource.DataRequest appcparams = new DataSource.DataRequest();
			appcparams.showHud = false;
			appcparams.resource = UtilitiesClass.grabValue(info,"pars");
			
			new DataSource(this, appcparams );
		}else {
			try {
				// If deserializing throws IOException, the error is only printed, configureStuff
				// is not called and the splash stays on screen.
				GlobalSettings.shareParams = (HashMap<String, Object>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_params", null));
				configureStuff();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	 /**
     * Sets parameters for Minevel 
     */

	public void dataLoaded(String parametersXML){
		
		// Parses the downloaded parameters, keeps the first cfg element as shareParams, caches it
		// under appc_params for later offline launches, then continues with configureStuff even
		// when serialization fails.
		XMLGetter parameters_xml = new XMLGetter();
		HashMap<String, Object> XML_params = parameters_xml.XMLParse(parametersXML, new ArrayList<String>(Arrays.asList("cfg")));
        
		GlobalSettings.shareParams = UtilitiesClass.getWrapper(XML_params, "cfg").get(0);
		
		
		try {
			GlobalSettings.sharedPreferences.edit().putString("appc_params", ObjectSerializer.serialize(GlobalSettings.shareParams)).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}

        configureStuff();

	}
	
	/**
	 * Clears startApp, fades out the splash and then replaces the screen with a network message;
	 * the app does not continue to the next screen from here.
	 */
	public void failed() {
		GlobalSettings.startApp = false;
		
		
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this,R.anim.fadeoutanimation);
		Animation.AnimationListener showOffline = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Because setContentView replaces the splash, the status bar setting is applied
				// again afterwards; the message is a white scrolling column holding a clock image
				// and two centred black lines.
				ScrollView sv = new ScrollView(Main.this);
				sv.setFillViewport(true);
				LinearLayout ll = new LinearLayout(Main.this);
				ll.setBackgroundColor(Color.WHITE);
				ll.setOrientation(LinearLayout.VERTICAL);
				ImageView clock = new ImageView(Main.this);
				clock.setImageBitmap(ImageUtilities.getBitmapFromAssets(Main.this, "clock.png").get());
				TextView headLine = new TextView(Main.this);
				headLine.setText("Network unavailable");
				headLine.setGravity(Gravity.CENTER_HORIZONTAL);
				headLine.setTypeface(Typeface.DEFAULT_BOLD);
				headLine.setTextColor(Color.BLACK);
				TextView t2 = new TextView(Main.this);
				t2.setText("Please connect to the internet");
				t2.setGravity(Gravity.CENTER_HORIZONTAL);
				t2.setTextColor(Color.BLACK);
				ll.addView(clock);
				ll.addView(headLine);
				ll.addView(t2);
				sv.addView(ll);
				setContentView(sv);
				UtilitiesClass.statusBar(Main.this, GlobalSettings.statusBar);
			}
		};
		myFadeOutAnimation.setAnimationListener(showOffline);
		
		// without a splash there is nothing to fade: the message shows at once
		if (splashHolder == null)
			showOffline.onAnimationEnd(myFadeOutAnimation);
		else
			splashHolder.startAnimation(myFadeOutAnimation);
		// The listener builds new views and does not read splashHolder, so the field can be
		// cleared while the fade is still running.
		splashHolder = null;
    }
	
	 /**
     * Sets up social logins, analytics and local reminders, then starts the main view.
     */
	public void configureStuff(){
				
        // A fresh UserManager is created on each run; the Facebook and Twitter adapters below are
        // registered on it.
        GlobalSettings.userManager = new UserManager();
        
        
        
        // Facebook is enabled unless alfb is set to something other than the "yes" fallback; the
        // saved token and expiry are restored, and a valid session marks the first
        // FacebookUserManagerAdapter found in the adapter list as logged in.
        if(GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"alfb","yes").equals("yes")){
            GlobalSettings.userManager.registerUserAdapter("FacebookUserManagerAdapter");
            GlobalSettings.userManager.facebook = new Facebook(GenericViewController.getString(GlobalSettings.shareParams,"fid")); 
            GlobalSettings.userManager.facebook.setAccessToken(GlobalSettings.sharedPreferences.getString("FBAccessTokenKey", null));
            GlobalSettings.userManager.facebook.setAccessExpiresIn(GlobalSettings.sharedPreferences.getString("FBExpirationDateKey", null));
            
            if(GlobalSettings.userManager.facebook.isSessionValid()){
            	Iterator<UserManagerAdapter> i1 = GlobalSettings.userManager.adapters.iterator();
            	UserManagerAdapter adp1;
            	while(i1.hasNext()){
            		adp1 = i1.next();
            		if(adp1 instanceof FacebookUserManagerAdapter){
            			adp1.isLogged = true;
            			break;
            		}
            	}
            }
        }
        
        // Twitter follows the same pattern with altw and the tk and ts keys; a restored access
        // token triggers setConfiguration and marks the first TwitterUserManagerAdapter as logged
        // in.
        if(GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"altw","yes").equals("yes")){
            GlobalSettings.userManager.registerUserAdapter("TwitterUserManagerAdapter");
            GlobalSettings.userManager.twitter = new Twitter(GenericViewController.getString(GlobalSettings.shareParams,"tk"),GenericViewController.getString(GlobalSettings.shareParams,"ts"));
            GlobalSettings.userManager.twitter.setAccessToken(GlobalSettings.sharedPreferences.getString("TWAccessTokenKey", null), GlobalSettings.sharedPreferences.getString("TWSecretTokenKey", null));
            
            if(GlobalSettings.userManager.twitter.hasAccessToken()){
            	GlobalSettings.userManager.twitter.setConfiguration();
            	Iterator<UserManagerAdapter> i1 = GlobalSettings.userManager.adapters.iterator();
            	UserManagerAdapter adp1;
            	while(i1.hasNext()){
            		adp1 = i1.next();
            		if(adp1 instanceof TwitterUserManagerAdapter){
            			adp1.isLogged = true;
            			break;
            		}
            	}
            }
        }
        
        // A non-empty flurry key enables analytics; otherwise GlobalSettings.analytics is left
        // null.
        if(!UtilitiesClass.grabValue(GlobalSettings.shareParams,"flurry").equals("")){
        	GlobalSettings.FlurryCode = UtilitiesClass.grabValue(GlobalSettings.shareParams,"flurry");
        	FlurryAgent.setLogEvents(true);
        	// The fallback passed to getString is never used, because this branch runs only when
        	// lastUserData is present. Age and gender are sent only if stored: "male" maps to 1
        	// and any other gender to 0. An IOException is ignored, but a non-numeric age would
        	// throw from parseInt.
        	if (GlobalSettings.sharedPreferences.getString("lastUserData", null) != null) {
        		HashMap<String, String> userdata = new HashMap<String, String>();
        		try {
    				userdata  = (HashMap<String, String>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("lastUserData", ObjectSerializer.serialize(new ArrayList<Object>())));
        			if (userdata.size()!=0) {
        				if (userdata.get("age") !=null) {
        					FlurryAgent.setAge(Integer.parseInt(userdata.get("age")));
						}
        				if (userdata.get("gender") !=null) {
        					FlurryAgent.setGender(userdata.get("gender").equals("male") ? (byte) 1 : (byte) 0);
						}
					}
    			} catch (IOException e) {
    			}
			}
    		FlurryAgent.onStartSession(this, GlobalSettings.FlurryCode);
    	GlobalSettings.analytics = "flurry"; 
        }else{
        GlobalSettings.analytics = null; 
        }

        // Menu colours come from mpc and mppc, with the given strings as fallbacks passed to
        // getColorFromString.
        GlobalSettings.mpc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"mpc","666666E6"));
        GlobalSettings.mppc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"mppc","333333E6"));   
        GlobalSettings.mbak = GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"mbak","");
        GlobalSettings.adk = GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"andadk","");
        // Tablets read the padadn key instead of adn.
        if(!GlobalSettings.deviceIsTablet){
        	GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"adn","");
        }else{
        	GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams,GlobalSettings.shareParams,"padadn","");
        }
        
        // Existing reminders are removed before new ones are scheduled from the lrn and lrd
        // arrays, so repeated launches do not stack them.
        UtilitiesClass.removeLocalReminder(this);
        UtilitiesClass.addLocalReminder(this,GenericViewController.getVarArrayString(GlobalSettings.shareParams,GlobalSettings.shareParams,"lrn", null),GenericViewController.getVarArrayString(GlobalSettings.shareParams,GlobalSettings.shareParams,"lrd", null));
        
		
		
		// Only the reference is dropped; the splash view stays visible until this activity
		// finishes.
		splashHolder = null;
		
		// A push payload on the launching intent is copied into GlobalSettings for the next
		// screen; without one, the previous payload is left unchanged.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String pnp = extras.getString("PushNotificationPayload");
			if (pnp != null) {
				GlobalSettings.pushNotificationPayload = pnp;
			}
		}
		
		// The stored intent is started with no transition, then this activity finishes so it does
		// not remain in the back stack.
		startActivity(intent);
        intent = null;
		overridePendingTransition(0, 0);
		finish();
	}
	
	
}
