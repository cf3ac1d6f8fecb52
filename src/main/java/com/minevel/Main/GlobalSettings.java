/*
 * Static fields shared across the app, with no methods and nothing here that sets them:
 * preferences, app and server strings, flags, numbers and shared objects. Every field starts at
 * its Java default except the few with initialisers, so a field has to be assigned before code
 * such as the local content sources, the login dialogs or the seek bar thread reads it, or a null
 * object fails with NullPointerException.
 */
package com.minevel.Main;

import android.content.Intent;
import android.content.SharedPreferences;

import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.AlarmManagerAlert;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.DataBaseHelper;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.SplashScreenDelegate;
import com.minevel.Utilities.xActionManager;
import com.minevel.UserManager.UserManager;

import java.util.HashMap;

public class GlobalSettings {

	/**
	 * Read by LCSFavorites under appc_favs and by LCSNotifications under appc_notifs.
	 */
	public static SharedPreferences sharedPreferences;

	public static String packageName;
	public static String appId;
	public static String appName = "Minevel";
	public static String appUrl;
	public static String appVersion;
	public static String appDescription;
	public static String imageSentinel;
	public static String remoteSentinel;
	public static String userApiEndpoint;
	public static String commentsApiEndpoint;
	public static String dispatchUrl;
	public static String xUrl;
	public static String spli;
	public static String mbak;
	public static String adk;
	public static String adn;
	public static String FlurryCode;
	public static String analytics;
	public static String urlSuffix = "";
	public static String pushNotificationPayload;
	public static String audid;
	public static final String boundary = "0xKhTmLbOuNdArY";

	public static boolean apn;
	public static boolean isIML;
	public static boolean sendPostWithRequests;
	/**
	 * Portrait starts allowed and landscape not, until something assigns them.
	 */
	public static boolean portraitAllowed = true;
	public static boolean landscapeAllowed;
	public static boolean currentOrientationIsLandscape;
	public static boolean statusBar;
	public static boolean blackStatusBar;
	public static boolean startApp;
	/**
	 * When true, the login and share dialogs use a fixed 70-pixel row height; otherwise rows are
	 * 40 × ratioForImages.
	 */
	public static boolean deviceIsTablet;
	public static boolean hasMultitouch;
	public static boolean testMode;
	public static boolean billingEnabled;
	public static boolean pushRequested;

	public static int cacheTimeout;
	public static int splashTimeout;
	public static int mainWidth;
	public static int mainHeight;
	/**
	 * The login and share dialogs use it as both the list background and the divider colour.
	 */
	public static int mpc;
	public static int mppc;
	public static float ratioForImages;

	public static HashMap<String, Object> shareParams;
	public static HashMap<String, Object> activeViews;

	public static ImageManager imageManager;
	public static xActionManager xActionManager;
	public static MinevelSession currentSession;
	public static DataBaseHelper myDbHelper;
	/**
	 * Its adapters list feeds the login and share dialogs, and it receives login results from
	 * UserManagerAdapter.
	 */
	public static UserManager userManager;

	public static Object currentView;
	public static SplashScreenDelegate splashActivity;
	public static TabBarViewController tabBarView;
	public static AlarmManagerAlert alarmManagerAlert;
	/**
	 * AudioManagerThread reads the player's position from it every second.
	 */
	public static MusicService mediaController;
	public static Intent musicServiceIntent;
	public static Intent registerAPNIntent;
	public static AudioManager audioManager;
	public static CodescanViewController codeScanActivity;
	public static FormViewCustomAdapter imagePickerAdapter;
	public static ActionManager.Action storeAction;
}
