package com.minevel.GenericViews;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.DataSourceDelegate;
import com.minevel.Utilities.GIFEQView;
import com.minevel.Utilities.HudManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MenuDialog;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.SearchDialog;
import com.minevel.Utilities.SecuredStorage;
import com.minevel.Utilities.SplashScreenDelegate;
import com.minevel.Utilities.StoreWindow;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Utilities.VimeoPlayer;
import com.minevel.Utilities.XMLGetter;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;

/**
 * Subclasses provide the content view through initializeChild, configureChild and padSettings, and
 * may override refreshElements, shouldStartNavigation, passData and shouldAutorefresh. Everything
 * else here is built from the configs map: the root layouts, navigation bar, toolbar, ads,
 * background media and the shared action methods.
 */
public abstract class GenericViewController extends Fragment implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener, SplashScreenDelegate {

    /**
     * Resource name sent to DataSource when no configs arrive in the arguments. refresh, search
     * and advsearch reuse it. It is set by the Intent constructor and overwritten by the
     * "paramXml" argument in onActivityCreated whenever arguments exist.
     */
    public String paramXml;
    /**
     * Set only while GlobalSettings.splashActivity is non-null. configureView and
     * networkUnavailable call doneLoading on it, and that call starts the fade of the splash owned
     * by the first controller.
     */
    private SplashScreenDelegate splash_delegate = null;

    /**
     * Holds the navigation bar and the child view. It is added to backgroundLayout once, on the
     * first configureView pass, after the bar has been put into it.
     */
    RelativeLayout mainLayout;
    /**
     * The view returned by onCreateView. It stacks backgroundLayout and, while the app starts, the
     * splash holder above it.
     */
    public FrameLayout tempLayout;

    RelativeLayout navigationBarLayout;
    RelativeLayout mainNavigationBarLayout;

    RelativeLayout leftNavigation;
    RelativeLayout centerNavigation;
    RelativeLayout centerInCenterNavigation;
    RelativeLayout rightNavigation;

    /**
     * Buttons whose "p" key is ln, tn or rn, filled on the first configureView pass.
     * addNavigationbarButtons, addDisable and the swap methods walk it by index and find each
     * button's view through the map used as its tag.
     */
    ArrayList<HashMap<String, Object>> navBarButtons = null;


    /**
     * Whenever this list is replaced, each element map gets a "listPosition" key equal to its
     * index, so code holding only the map can recover its position.
     */
    public ArrayList<HashMap<String, Object>> elements;
    ArrayList<HashMap<String, Object>> sections;
    /**
     * Stays null until the arguments or a parsed reply supply it. onActivityCreated uses null to
     * decide that a request is needed. Most methods read settings from it without null checks, so
     * they must only run after it is set.
     */
    public HashMap<String, Object> configs = null;
    /**
     * These entries are copied over the parsed cfg map in dataLoaded, so values passed in by the
     * opener override the same keys from the server reply.
     */
    HashMap<String, Object> configModifiers = null;
    /**
     * Kept only while a local content source is retrieving. setElementsAndContinue drops it once
     * the results are applied.
     */
    LocalContentSource cs;

    ArrayList<HashMap<String, Object>> menuElements;

    public ActionManager.Action genericAction;

    public WidgetViewController widgetParent = null;

    View childView;
    public String imageContentMode;

    public boolean imageFadeIn;
    public boolean imageShowActivity;
    public boolean imageAsync;

    HashMap<String, Object> attachedRequestData = null;
    HashMap<String, Object> parentElement = null;
    HashMap<String, Object> passedData = null;
    /**
     * Key of this view in GlobalSettings.activeViews. It is taken from configs "avi", or, when
     * that is missing, from the current millisecond count, which is then written back into configs
     * so search and other x-actions can send it.
     */
    public String avi;

    //Boolean that remmembers if this is the first time this view is run
    boolean firstRun = true;

    //Boolean that remmembers if the elements should be loaded from a local content source
    boolean shouldLoadElements = false;

    //Boolean that checks if on the server request, the phone's location should be send
    boolean locationRequestData = false;
    /**
     * Whenever arguments exist, onActivityCreated overwrites this default, and Bundle.getInt
     * returns 0 for an absent key.
     */
    int locationRequestAccuracy = 2;


    //Current alpha - for detecting any alpha modifications on views
    Float currentAlpha = 1.0f;
    /**
     * Index into elements of the item the user picked, or -1 for none. s_d_, mprp, mprpq, apq and
     * spn_ skip their selection step while it is negative.
     */
    public int selectedItem = -1;
    int page = 0;
    String parentAvi = null;

    /**
     * When true, configureView builds no navigation bar and onResume leaves the tab widget's
     * visibility alone. Nothing here sets it, so it stays false unless a subclass changes it.
     */
    boolean ignoreNavigationConfigs = false;

    HashMap<String, Object> elementTemplate;
    ArrayList<HashMap<String, Object>> buttons;
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> actions;
    /**
     * Read from the "isModal" argument. configureView then appends a Cancel button that runs
     * closeModal, unless configs "hmcb" is yes.
     */
    public boolean isModal = false;

    /**
     * Parallel to toolBarButtons: the item at index i stands for toolBarButtons.get(i) and carries
     * id i+1.
     */
    ArrayList<CustomMenuItem> toolBarMenuItems = null;


    /**
     * Time in milliseconds of the last enterBackground call, or -1 before the first pause.
     * exitBackground skips the auto-refresh check and the analytics call while it is still -1.
     */
    long latestBackgroundEntry = -1;
    Location foundLocation = null;
    boolean backgrounded = false;
    /**
     * Taken from the Intent extra. When true, no navigation bar is built and the first request
     * shows no HUD.
     */
    boolean menuBarChild = false;


    /////////////// Background Loading Variables ///////////////

    RelativeLayout backgroundLayout;
    ImageView imageView;
    /**
     * Background VideoView, created only when configs has "bv". onPause stops it and onResume
     * starts it again from uri.
     */
    VideoView vv;

    /////////////// Standard Layout Variables ///////////////

    TextView navigationBarTitle;
    ImageView navigationBarLogo;
    ImageView navigationBarImage;
    View titleBarSeparator;
    /**
     * The toolbar menu. It is created only when configs "tlv" is yes and at least one button
     * exists, so code using it must check for null.
     */
    public CustomMenu mMenu;

    /////////////// Advertisements Variables///////////////


    int adsHeight = 0;
    public AdManager adManager = null;
    /**
     * Source of the background video. It is kept so onResume can give it to vv again after onPause
     * stopped playback. It stays null if copying the asset failed.
     */
    Uri uri;

    ////////////////////
    public MainActivity parentActivity;
    public Object parent;
    Display display;

    /**
     * Set by failed() and by a reply that has no cfg. While it is set, dataLoaded does not call
     * configureView.
     */
    boolean networkError;

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it. In that
     * case all configuration comes from the arguments bundle.
     */
    public GenericViewController() {

    }

    /**
     * Copies the "paramXml", "attachedRequestData" and "menuBarChild" extras. The request data
     * string is wrapped as the single "data" entry of the map sent with requests.
     */
    public GenericViewController(Intent i) {
        paramXml = i.getStringExtra("paramXml");
        if (i.getStringExtra("attachedRequestData") != null) {
            attachedRequestData = new HashMap<String, Object>();
            attachedRequestData.put("data", i.getStringExtra("attachedRequestData"));
        }
        menuBarChild = i.getBooleanExtra("menuBarChild", false);
    }


    /****************************************/
    /****   ANDROID LIFECYCLE FUNCTIONS   ***/
    /****************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity. The controller uses its findParent,
        // closeModal, poptr and fragmentStack members and reads the window manager from it in
        // onCreate.
        parentActivity = (MainActivity)activity;
        // The prompt appears at most once per process, because pushRequested is set before the
        // dialog shows. Later attaches skip it even if the user never answered. Once pidsaved has
        // stored the "pushNotificationsActivated" preference, it is never shown again. Test mode
        // asks even when apn is off.
        if ((GlobalSettings.apn || GlobalSettings.testMode) && !GlobalSettings.sharedPreferences.getBoolean("pushNotificationsActivated", false) && !GlobalSettings.pushRequested) {
            GlobalSettings.pushRequested = true;
            AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
            alertDialog.setMessage("Receive Push Notifications from " + (GlobalSettings.testMode?" Catalyst":GlobalSettings.appName) + " ?");
            alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          UtilitiesClass.registerAPN(parentActivity);
                                      }});
            alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UtilitiesClass.unregisterAPN(parentActivity);
                    // A refusal also stores the preference, so the question is not repeated on
                    // later launches.
                    pidsaved(null);
                }});
            alertDialog.show();
        }

        // installdone is posted on every attach until installsaved stores the "installsaved"
        // preference. Test mode never posts it.
        if (!GlobalSettings.sharedPreferences.getBoolean("installsaved", false) && !GlobalSettings.testMode) {
            HashMap<String, Object> xAction = new HashMap<String, Object>();
            xAction.put("act", "installdone");
            GlobalSettings.xActionManager.postXActionWithData(xAction, this, false);
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // parentActivity is already set here because onAttach runs before onCreate. The display is
        // read later for orientation and logo placement.
        display = parentActivity.getWindowManager().getDefaultDisplay();

        //Root View Initialization
        backgroundLayout = new RelativeLayout(parentActivity);
        backgroundLayout.setId(R.id.layout_main);
        backgroundLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Starts black. configureView later replaces this with the bc colour, transparent, or
        // white.
        backgroundLayout.setBackgroundColor(Color.BLACK);
        mainLayout = new RelativeLayout(parentActivity);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        tempLayout = new FrameLayout(parentActivity);
        tempLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The whole root tree is created once per fragment instance, here rather than in
        // onCreateView, so the same views and their state survive when only the fragment's view is
        // destroyed and recreated.
        tempLayout.addView(backgroundLayout);

        //If this is the first active view pushed, then the splash screen is set, and the status bar changed to not show
        if (GlobalSettings.startApp && GlobalSettings.splashActivity == null) {
            // Registering this controller as splashActivity makes every later controller's
            // onActivityCreated take it as splash_delegate until the splash has been dismissed.
            GlobalSettings.splashActivity = this;
            UtilitiesClass.statusBar(parentActivity, false);
            splashHolder = new FrameLayout(parentActivity);
            splashHolder.setId(R.id.splashHolder);
            splashHolder.setBackgroundColor(Color.BLACK);
            splashHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
            ImageView splashScreen = new ImageView(parentActivity);
            try {
                // execute(...).get() waits for the image task to finish, and the second get()
                // yields the bitmap. An interruption or task failure only prints a stack trace and
                // leaves the splash image empty.
                splashScreen.setImageBitmap(new ImageUtilities().new imageNamed().execute(splashScreen.getContext(), GlobalSettings.spli).get().get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            splashHolder.addView(splashScreen);
            tempLayout.addView(splashHolder);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // onCreateView can run again for the same instance. Because tempLayout is reused, it is
        // first detached from any old parent; adding a view that already has a parent throws
        // IllegalStateException.
        if (tempLayout.getParent() != null)
            ((ViewGroup)tempLayout.getParent()).removeView(tempLayout);
        return tempLayout;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Without arguments every field keeps its default and configs stays null, which forces the
        // network request further down. Each key is optional, and absent serializable keys read as
        // null.
        Bundle args = getArguments();
        if (args != null) {
            try {
                //If it is modal
                isModal = args.getBoolean("isModal", false);

                //Configurations dictionary
                configs = (HashMap<String, Object>)args.getSerializable("configs");
                parentAvi = args.getString("parentAvi");
                paramXml = args.getString("paramXml");

                if (args.getSerializable("configModifiers") != null)
                    configModifiers = (HashMap<String, Object>)args.getSerializable("configModifiers");

                //Local content source type
                if (args.getSerializable("lcst") != null) {
                    // Only the key's presence matters here. configureView later reads the source
                    // type itself from configs "lcst".
                    shouldLoadElements = true;
                }
                //Elements list
                elements = (ArrayList<HashMap<String, Object>>)args.getSerializable("elements");
                // A null list is allowed and leaves the child to handle no elements.
                if (elements != null) {
                    for (int i=0; i<elements.size(); i++)
                        elements.get(i).put("listPosition", i);
                }


                //Buttons dictionary
                buttons = (ArrayList<HashMap<String, Object>>)args.getSerializable("buttons");

                //Actions dictionary
                actions = (ArrayList<HashMap<String, Object>>)args.getSerializable("actions");

                //Sections dictionary
                sections = (ArrayList<HashMap<String, Object>>)args.getSerializable("sections");


                //Element Template dictionary
                if (args.getSerializable("elementTemplate") != null)
                    elementTemplate = (HashMap<String, Object>)args.getSerializable("elementTemplate");

                //Attached Request Data
                if (args.getSerializable("attachedRequestData") != null)
                    attachedRequestData = (HashMap<String, Object>)args.getSerializable("attachedRequestData");

                // Bundle.getBoolean and getInt return false and 0 for missing keys, so these two
                // always replace the field defaults when arguments exist.
                locationRequestData = args.getBoolean("locationRequestData");
                locationRequestAccuracy = args.getInt("locationRequestAccuracy");

                //Page Number
                page = args.getInt("page", 0);

                //Parent Element for View
                if (args.getSerializable("parentElement") != null)
                    parentElement = (HashMap<String, Object>)args.getSerializable("parentElement");

                //Passed data for View
                if (args.getSerializable("passedData") != null)
                    passedData = (HashMap<String, Object>)args.getSerializable("passedData");

                //Generic Action
                if (args.getString("genericAction") != null)
                    genericAction = (ActionManager.Action) ObjectSerializer.deserialize(args.getString("genericAction"));



                //Menu Bar Elements
                menuElements = (ArrayList<HashMap<String, Object>>)args.getSerializable("menuElements");
            }
            catch(IOException m) {
                // An IOException from rebuilding the serialized genericAction lands here. It skips
                // the keys read after it, so menuElements stays null in that case.
                m.printStackTrace();
            }
        }

        //Set the reference to the parent
        parent = parentActivity.findParent();


        //If the current view is run th first time while in launch mode, then set the splash delegate
        if (GlobalSettings.splashActivity != null)
            splash_delegate = GlobalSettings.splashActivity;

        //If the configurations dictionary is empty, request data from the internet
        if (configs == null) {
            // With no configs the resource is fetched, and the view waits for dataLoaded or
            // failed. The HUD is hidden during app start and for menu bar children. forceRefresh
            // is false here, unlike refresh, which sets it to true.
            DataSource.DataRequest dataRequest = new DataSource.DataRequest();
            dataRequest.resource = paramXml;
            if (GlobalSettings.splashActivity != null) {
                splash_delegate = GlobalSettings.splashActivity;
            }
            if (GlobalSettings.startApp || menuBarChild)
                dataRequest.showHud = false;
            dataRequest.forceRefresh = false;
            if (attachedRequestData != null) {
                dataRequest.data = attachedRequestData;
            }
            dataRequest.sendLocation = locationRequestData;
            dataRequest.accuracy = locationRequestAccuracy;
            new DataSource(this, dataRequest);
        } else {
            //Else configure the view directly

            configureView();
        }
    }

    @Override
    public void onPause() {
        // Records the pause time and pauses ads. exitBackground uses that time in onResume to
        // decide on an auto-refresh.
        enterBackground();
        if (vv != null)
            vv.stopPlayback();
        // currentView may still be this controller or another one. A map view's location updates
        // are stopped while paused and restarted in onResume.
        if (GlobalSettings.currentView instanceof MapViewController)
            ((MapViewController)GlobalSettings.currentView).stopRequestLocation();
        System.gc();
        super.onPause();
    }
    @Override
    public void onResume() {

        // Restarts the background video from the stored uri, since onPause stopped playback.
        if (vv != null && uri != null) {
            vv.setVideoURI(uri);
            vv.start();
        }

        // Makes this controller the target that global code and the x-action posts in
        // configureView use.
        GlobalSettings.currentView = this;
        // Posted so the bar is resized once the view is attached again. It is skipped on the first
        // run because configureView already sizes the bar.
        if (navigationBarLayout != null && !firstRun) {
            navigationBarLayout.post(new Runnable() {
                public void run() {
                    viewRotated();
                }
            });
        }

        // When the music service is loading, playing or paused, the bar buttons are rebuilt.
        // addNavigationbarButtons only adds the EQ button for the loading and playing states.
        if (rightNavigation != null && (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing || GlobalSettings.mediaController.mState == MusicService.State.Paused)) {
            //Create and add to the navigation bar the EQ button
            toggleEQWButton();
        }

        // Restores this view's tab widget visibility, which another view may have changed. Any
        // "tbv" value other than yes hides it.
        if (GlobalSettings.tabBarView != null && configs != null && !ignoreNavigationConfigs) {
            if (getVarValueString(configs, configs, "tbv", "yes").equals("yes"))
                GlobalSettings.tabBarView.tabWidget.setVisibility(View.VISIBLE);
            else
                GlobalSettings.tabBarView.tabWidget.setVisibility(View.GONE);
        }

        if (GlobalSettings.currentView instanceof MapViewController)
            ((MapViewController)GlobalSettings.currentView).startRequestLocation();

        // A pending push message is shown once and then cleared, so it does not reappear on the
        // next resume.
        if (GlobalSettings.pushNotificationPayload != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
            alertDialog.setMessage(GlobalSettings.pushNotificationPayload);
            alertDialog.setTitle("Notification");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }});
            alertDialog.show();
            GlobalSettings.pushNotificationPayload = null;
        }
        // exitBackground reads configs, so it is skipped while the first request is still pending.
        if (configs != null)
            exitBackground();
        System.gc();
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (childView != null) {
            // Hides any soft keyboard the child view opened, so it does not stay up over the next
            // screen.
            InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
        }
        System.gc();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation comes from the display size rather than from newConfig: wider than tall
        // counts as landscape. viewRotated uses that flag for the bar height and to pick the bar
        // image.
        if (display.getHeight() < display.getWidth())
            GlobalSettings.currentOrientationIsLandscape = true;
        else
            GlobalSettings.currentOrientationIsLandscape = false;
        if (navigationBarLayout != null)
            viewRotated();

        // Lets a visible audio player adapt to the new screen size.
        if (GlobalSettings.audioManager != null && GlobalSettings.audioManager.isShowing())
            GlobalSettings.audioManager.resizeFit();
    }




    /*******************************************/
    /****   CONFIGURE VIEW WITH XML VALUES  ****/
    /*******************************************/

    public void configureView() {
        // Runs after the first data is available and again after each refresh that parses
        // correctly. Blocks that create views are guarded by firstRun, so a refresh only reapplies
        // settings, reconfigures the child and refreshes elements. This first step repeats
        // onResume's rule because configs may have only just arrived.
        if (GlobalSettings.tabBarView != null) {
            if (getVarValueString(configs, configs, "tbv", "yes").equals("yes"))
                GlobalSettings.tabBarView.tabWidget.setVisibility(View.VISIBLE);
            else
                GlobalSettings.tabBarView.tabWidget.setVisibility(View.GONE);
        }
        // The id is fixed on the first pass and registered in GlobalSettings.activeViews. A
        // generated id is stored in configs so later reads of configs "avi" return the same value.
        if (firstRun) {
            if (configs.get("avi") != null) {
                avi = configs.get("avi").toString();
            } else {
                avi = String.valueOf(System.currentTimeMillis());
                configs.put("avi", avi);
            }
            GlobalSettings.activeViews.put(avi, this);
        }
        // Modal views get a Cancel button in the left area ("p" ln) with the raised style ("br"
        // yes), unless "hmcb" is yes.
        if (isModal && !getVarValueString(configs, configs, "hmcb", "no").equals("yes")) {
            HashMap<String, Object> buttonClose = new HashMap<String, Object>();
            buttonClose.put("a", "closeModal");
            buttonClose.put("p", "ln");
            buttonClose.put("t", "Cancel");
            buttonClose.put("br", "yes");
            if (buttons == null)
                buttons = new ArrayList<HashMap<String, Object>>();
            buttons.add(buttonClose);
        }
        // Tablet values must replace phone values before any setting below is read.
        if (GlobalSettings.deviceIsTablet)
            replacePadSettings();
        // Image name suffix: @2x on retina screens, otherwise @ipad on tablets, otherwise empty.
        GlobalSettings.urlSuffix = (ImageUtilities.hasRetina()?"@2x":(GlobalSettings.deviceIsTablet?"@ipad":""));
        // Background colour order: "bc" wins, then "clear" yes gives transparent, and otherwise
        // white.
        if (configs.get("bc") != null)
            backgroundLayout.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
        else if (getVarValueString(configs, configs, "clear", "no").equals("yes"))
            backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
        else
            backgroundLayout.setBackgroundColor(Color.WHITE);

        if (firstRun) {
            // A background video takes precedence over a background image; only one of the two is
            // built.
            if (configs.get("bv") != null) {
                backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
                // The cover is a full-screen frame in the "bc" colour (white by default). It stays
                // over the video until onPrepared removes it, so the empty video surface is hidden
                // while the video loads.
                final FrameLayout cover = new FrameLayout(parentActivity);
                cover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                cover.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));
                vv = new VideoView(parentActivity);
                // Values starting with http are streamed directly. Any other value names an asset
                // file.
                if (configs.get("bv").toString().startsWith("http")) {
                    uri = Uri.parse(configs.get("bv").toString());
                    vv.setVideoURI(uri);
                } else {
                    // An asset has no file path of its own, so it is copied once into the app's
                    // files directory and played from there. On later runs the existing copy is
                    // used.
                    String videofile = "/data/data/" + GlobalSettings.packageName + "/files/" + configs.get("bv");
                    if (!new File(videofile).exists()) {
                        InputStream myInput;
                        try {
                            new File("/data/data/" + GlobalSettings.packageName + "/files/").mkdirs();
                            new File(videofile);
                            myInput = parentActivity.getAssets().open(configs.get("bv").toString());
                            OutputStream myOutput = new FileOutputStream(videofile);
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in 1024-byte chunks until read returns 0 or -1 at the end of
                            // the asset.
                            while ((length = myInput.read(buffer)) > 0) {
                                myOutput.write(buffer, 0, length);
                            }
                            myOutput.flush();
                            myOutput.close();
                            myInput.close();
                            // Runs the shell chmod command, which sets read and write permission
                            // for all users on the copied file.
                            Runtime.getRuntime().exec("chmod 666 " + videofile);
                            uri = Uri.parse(videofile);
                            vv.setVideoURI(uri);
                            buffer = null;
                        } catch (Exception e) {
                            // Any failure, including a missing asset, leaves uri unset and only
                            // shows a toast, so onResume will not restart playback.
                            UtilitiesClass.DebugLog("ERROR: Could not copy the video");
                            Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        uri = Uri.parse(videofile);
                        vv.setVideoURI(uri);
                    }
                }

                vv.setHorizontalScrollBarEnabled(false);
                vv.setVerticalScrollBarEnabled(false);
                vv.setClickable(false);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                vv.setLayoutParams(lp);
                vv.start();
                vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        backgroundLayout.removeView(cover);
                    }
                });
                // Loops the background video by seeking back to the start on completion.
                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                    }
                });
                // Added in this order so the cover is drawn above the video until it is removed.
                backgroundLayout.addView(vv);
                backgroundLayout.addView(cover);
            } else if (configs.get("bi") != null) {
                imageView = new ImageView(parentActivity);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                // The background image loads through the image manager. "bim" picks the content
                // mode, and "afl" is used when it is absent.
                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.activity = false;
                imgreq.url = configs.get("bi").toString();
                imgreq.backgroundLayout = backgroundLayout;
                imgreq.imageView = imageView;
                if (configs.get("bim") != null)
                    imgreq.contentMode = configs.get("bim").toString();
                else
                    imgreq.contentMode = "afl";
                GlobalSettings.imageManager.getImage(parentActivity, imgreq, true);
                backgroundLayout.addView(imageView);
                // The field is cleared right after use; only the request still refers to the view.
                imageView = null;
            }
            // Subclasses build their child view here, once. It gets a fixed id so layout rules and
            // setElementsAndContinue can refer to it.
            childView = initializeChild();
            if (childView != null)
                childView.setId(R.id.childView);
            // Load actions ("la") run once, on the first pass, after the child exists, with this
            // controller as target.
            if (actions != null) {
                for (HashMap<String, Object> action:actions) {
                    ActionManager newAction = new ActionManager();
                    newAction.performAction(newAction.actionFromDictionary(action), this);
                }
            }
        }

        if (firstRun) {

            navBarButtons = new ArrayList<HashMap<String, Object>>();
            // Splits buttons by "p": ln, tn and rn go to the navigation bar, t goes to the
            // toolbar, and any other or missing position is dropped. Every button is marked
            // enabled, a flag that the touch listeners and addDisable rely on.
            if (buttons != null && buttons.size() > 0) {
                toolBarButtons = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i< buttons.size(); i++) {
                    HashMap<String, Object> tempButton = buttons.get(i);
                    tempButton.put("enabled", "true");
                    if (tempButton.get("p") != null) {
                        if (tempButton.get("p").equals("ln") || tempButton.get("p").equals("tn") || tempButton.get("p").equals("rn")) {
                            navBarButtons.add(tempButton);
                        } else if (tempButton.get("p").equals("t")) {
                            toolBarButtons.add(tempButton);
                        }
                    }
                }
                // The toolbar exists only when "tlv" is yes. Its colour comes from "nbtt" if
                // present, otherwise from "nbt". mainLayout is then placed above the toolbar
                // layout.
                if (getVarValueString(configs, configs, "tlv", "no").equals("yes")) {
                    if (!getVarValueString(configs, configs, "nbtt", "empty").equals("empty"))
                        mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(), UtilitiesClass.getColorFromString(getString(configs, "nbtt")));
                    else
                        mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(), UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));
                    backgroundLayout.addView(mMenu.getToolbar());

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                    mainLayout.setLayoutParams(lp);
                    loadMenuItems();
                }
            }
            // The bar is built only when "nbv" is not turned off, this is not a menu bar child,
            // and navigation configs are not ignored. Later navigation code checks
            // navigationBarLayout for null.
            if (getVarValueString(configs, configs, "nbv", "yes").equals("yes") && !menuBarChild && !ignoreNavigationConfigs) {
                navigationBarLayout = new RelativeLayout(parentActivity);
                navigationBarLayout.setId(R.id.myTitleBarLayout);

                ////////////////////////////////////////////
                //Set background for navigation bar
                mainNavigationBarLayout = new RelativeLayout(parentActivity);
                mainNavigationBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));


                // Optional logo ("nbl") inside the bar, loaded without fade or activity indicator
                // on the "bc" background colour, with content mode "nblcm" (default aft).
                if (configs.get("nbl") != null) {
                    navigationBarLogo = new ImageView(parentActivity);
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.url = getString(configs, "nbl");
                    imgreq.activity = false;
                    imgreq.fadein = false;
                    imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
                    imgreq.imageView = navigationBarLogo;
                    imgreq.contentMode = getVarValueString(configs, configs, "nblcm", "aft");
                    GlobalSettings.imageManager.getImage(parentActivity, imgreq, false);

                    if (configs.get("nblw") != null) {
                        // The width "nblw" is scaled on phones by getVarValueIntegerRatio. With
                        // "nbla", r pushes the logo to the right edge with a left margin of screen
                        // width minus logo width, c centres it with half that margin, and anything
                        // else aligns it left. For example, a 480-pixel display and a 100-pixel
                        // logo give 380 for r and 190 for c. Without "nbla", "nblx" sets the left
                        // margin; otherwise the logo is centred.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getVarValueIntegerRatio(configs, configs, "nblw", RelativeLayout.LayoutParams.FILL_PARENT), RelativeLayout.LayoutParams.FILL_PARENT);
                        if (configs.get("nbla") != null) {
                            String align = getVarValueString(configs, configs, "nbla", "c");
                            if (align.equals("r"))
                                params.setMargins(display.getWidth()-getVarValueIntegerRatio(configs, configs, "nblw", RelativeLayout.LayoutParams.FILL_PARENT), 0, 0, 0);
                            else if (align.equals("c"))
                                params.setMargins((display.getWidth()-getVarValueIntegerRatio(configs, configs, "nblw", RelativeLayout.LayoutParams.FILL_PARENT))/2, 0, 0, 0);
                            else
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else if (configs.get("nblx") != null) {
                            params.setMargins(getVarValueIntegerRatio(configs, configs, "nblx", RelativeLayout.LayoutParams.FILL_PARENT), 0, 0, 0);
                        } else {
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                        navigationBarLogo.setLayoutParams(params);
                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        navigationBarLogo.setLayoutParams(params);
                    }
                    mainNavigationBarLayout.addView(navigationBarLogo);
                }
                // Sizes the bar and schedules its orientation background image before the button
                // areas are laid on top.
                viewRotated();




                //Initialize the left navigation area
                leftNavigation = new RelativeLayout(parentActivity);
                leftNavigation.setId(R.id.leftNavigation);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.setMargins(5, 0, 0, 0);
                leftNavigation.setLayoutParams(param);

                //Initialize the center navigation area, which holds title and the others
                centerNavigation = new RelativeLayout(parentActivity);
                centerNavigation.setId(R.id.centerNavigation);
                RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param1.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerNavigation.setLayoutParams(param1);

                //Initialize the right navigation area
                rightNavigation = new RelativeLayout(parentActivity);
                rightNavigation.setId(R.id.rightNavigation);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param2.addRule(RelativeLayout.CENTER_VERTICAL);
                param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param2.setMargins(0, 0, 5, 0);
                rightNavigation.setLayoutParams(param2);

                centerInCenterNavigation = new RelativeLayout(parentActivity);
                RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param3.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerInCenterNavigation.setLayoutParams(param3);
                centerNavigation.addView(centerInCenterNavigation);


                //Connect the panels together
                mainNavigationBarLayout.addView(leftNavigation);
                mainNavigationBarLayout.addView(centerNavigation);
                mainNavigationBarLayout.addView(rightNavigation);




                // Must follow the area setup. Buttons are added into leftNavigation,
                // centerInCenterNavigation and rightNavigation, and their heights are taken from
                // the bar height that viewRotated just set.
                addNavigationbarButtons();




                // When "nbtl" is yes the bar is translucent: the colour is cut to its first six
                // characters and "cc" is appended. For example, "6e85a2ff" becomes "6e85a2cc", and
                // the default "6e85a2" becomes "6e85a2cc".
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    String transpColor = getVarValueString(configs, configs, "nbt", "6e85a2");
                    if (transpColor.length() > 6)
                        transpColor = transpColor.substring(0, 6);
                    transpColor += "cc";
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(transpColor));
                } else
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));

                // A title is shown only when no button sits in the centre, there is no logo, and
                // configs has "title". The centre area is then stretched between the left and
                // right areas, so a long title ends in an ellipsis instead of running under the
                // buttons.
                if (centerInCenterNavigation.getChildCount() == 0 && configs.get("nbl") == null && configs.get("title") != null) {
                    RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    param4.addRule(RelativeLayout.CENTER_IN_PARENT);
                    param4.addRule(RelativeLayout.RIGHT_OF, R.id.leftNavigation);
                    param4.addRule(RelativeLayout.LEFT_OF, R.id.rightNavigation);
                    centerNavigation.setLayoutParams(param4);
                    RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    param5.addRule(RelativeLayout.CENTER_IN_PARENT);
                    centerInCenterNavigation.setLayoutParams(param5);


                    //Set the title bar text, font, size and color from the configurations

                    navigationBarTitle = new TextView(parentActivity);
                    navigationBarTitle.setId(R.id.navigationBarTitle);
                    navigationBarTitle.setText(getVarValueString(configs, configs, "title", ""));
                    navigationBarTitle.setMaxLines(1);
                    navigationBarTitle.setEllipsize(TextUtils.TruncateAt.END);
                    navigationBarTitle.setTypeface(UtilitiesClass.fontNamed(parentActivity, getVarValueString(configs, configs, "nbf", "defaultBold")));
                    navigationBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getVarValueInteger(configs, configs, "nbs", 13));
                    navigationBarTitle.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbtc", "ffffff")));
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(UtilitiesClass.getAlignmentList(getVarValueString(configs, configs, "nba", "c")));
                    navigationBarTitle.setLayoutParams(params);
                    navigationBarTitle.setPadding(10, 0, 10, 0);
                    centerInCenterNavigation.addView(navigationBarTitle);
                }
                // One-pixel black line along the bottom edge of the bar.
                titleBarSeparator = new View(parentActivity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);



                titleBarSeparator.setLayoutParams(params);
                titleBarSeparator.setBackgroundColor(Color.BLACK);

                navigationBarLayout.addView(mainNavigationBarLayout);
                navigationBarLayout.addView(titleBarSeparator);
                mainLayout.addView(navigationBarLayout);

            }
            // mainLayout joins the tree once, after the bar it contains has been built.
            backgroundLayout.addView(mainLayout);
        }
        //Image loading options
        if (getVarValueString(configs, configs, "ia", "yes").equals("no"))
            imageShowActivity = false;
        else
            imageShowActivity = true;

        // The image options are recomputed on every pass, so a refresh can change them. ia and ifi
        // count as on unless they are no, iasync counts as on unless it is no, and icm defaults to
        // aft.
        if (getVarValueString(configs, configs, "ifi", "yes").equals("no"))
            imageFadeIn = false;
        else
            imageFadeIn = true;

        if (getVarValueString(configs, configs, "iasync", "no").equals("no"))
            imageAsync = false;
        else
            imageAsync = true;

        if (configs.get("icm") != null)
            imageContentMode = configs.get("icm").toString();
        else
            imageContentMode = "aft";


        // Without a local content source the child is configured directly. Otherwise the source is
        // given the type from "lcst", the source "lcs", the parameters "lcspr", the template,
        // configs and current elements, and retrieve is started. setElementsAndContinue takes the
        // retrieved elements and configures the child at that point.
        if (!shouldLoadElements) {

            configureChild();
        } else {
            cs = UtilitiesClass.getLocalCSOfType(getString(configs, "lcst"));
            cs.delegate = this;
            cs.source = getVarValueString(configs, configs, "lcs", "");
            cs.params = getVarValueString(configs, configs, "lcspr", "");
            cs.templ = elementTemplate;
            cs.configs = configs;
            cs.elements = elements;
            cs.retrieve();
        }
        if (childView != null && firstRun) {

            // Ads need "ad" yes plus non-empty GlobalSettings.adk and adn. The position "adp"
            // (bottom by default), size "ads" (default 1), refresh "adr" (default 30) and whether
            // a toolbar exists come from configs.
            if (getVarValueString(configs, configs, "ad", "no").equals("yes") && !GlobalSettings.adk.equals("") && !GlobalSettings.adn.equals("")) {
                adManager = new AdManager(parentActivity, backgroundLayout, mainLayout, getVarValueString(configs, configs, "adp", "bottom"), getVarValueInteger(configs, configs, "ads", 1), getVarValueInteger(configs, configs, "adr", 30), getVarValueString(configs, configs, "tlv", "no").equals("yes"));
            }




            childView.setBackgroundColor(Color.TRANSPARENT);


            // For a local source the child is added later by setElementsAndContinue, so it is
            // skipped here.
            if (firstRun && !shouldLoadElements) {
                // With a translucent bar the child fills mainLayout beneath it and the bar is
                // brought to the front to draw over the content. Otherwise the child sits below
                // the ad view when ads are at the top, else below the bar.
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT, 1.0f);
                    childView.setLayoutParams(params);
                    mainLayout.addView(childView);
                    if (navigationBarLayout != null)
                        navigationBarLayout.bringToFront();
                } else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    if (adManager != null && getVarValueString(configs, configs, "adp", "bottom").equals("top"))
                        params.addRule(RelativeLayout.BELOW, R.id.adwhirl_layout);
                    else if (navigationBarLayout != null)
                        params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                    childView.setLayoutParams(params);
                    mainLayout.addView(childView);
                }
                //After all the configurations are made and views added, the initial alpha animation is performed
                if (getVarValueString(configs, configs, "oa", null) != null) {
                    // "oa" sets a starting opacity, applied at once by a zero-length animation.
                    // currentAlpha keeps it as the starting point for later setalpha_d_ calls.
                    currentAlpha = Float.valueOf(getString(configs, "oa"));
                    AlphaAnimation aa = new AlphaAnimation(0.0f, currentAlpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    childView.startAnimation(aa);
                }
            }
        }
        //Refresh the elements with the modifications made above
        refreshElements();
        // While a splash is registered, doneLoading on the delegate fades it out. Otherwise, if
        // the app is still starting, this controller fades its own splash holder. Both paths post
        // a launchdone x-action with the current view as target.
        if (GlobalSettings.splashActivity != null) {
            splash_delegate.doneLoading();
            HashMap<String, Object> xAction = new HashMap<String, Object>();
            xAction.put("act", "launchdone");
            GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
        } else if (GlobalSettings.startApp){
            GlobalSettings.startApp = false;
            GlobalSettings.splashActivity = null;
            final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fadeoutanimation);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    tempLayout.removeView(splashHolder);
                    UtilitiesClass.statusBar(parentActivity, GlobalSettings.statusBar);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            // splashTimeout is in seconds; for example, 2 delays the fade by 2000 ms. When the
            // animation ends, the holder is removed and the status bar is restored.
            splashHolder.postDelayed(new Runnable() {
                public void run() {
                    splashHolder.startAnimation(myFadeOutAnimation);
                }
            },GlobalSettings.splashTimeout*1000);
            HashMap<String, Object> xAction = new HashMap<String, Object>();
            xAction.put("act", "launchdone");
            GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
        }
        // Cleared only at the very end, so every firstRun-guarded block above runs on the first
        // pass.
        firstRun = false;

        // The first page view is logged here. Later ones are logged by exitBackground on each
        // return from the background.
        trackAnalytics();
    }

    /**
     * Empty here. Subclasses override it to redraw their elements after configureView or
     * setElementsAndContinue.
     */
    public void refreshElements() {
    }
    /**
     * Applies configs and elements to the child. It is called on every configureView pass without
     * a local source, and by setElementsAndContinue.
     */
    public abstract void configureChild();
    /**
     * Creates the child view once. Returning null skips the child placement, the ads and the
     * initial alpha.
     */
    public abstract View initializeChild();
    /**
     * Extra config keys whose "pad"-prefixed values replace them on tablets. Returning null adds
     * none.
     */
    public abstract String[] padSettings();


    /************************************************/
    /*************   DATASOURCE DELEGATE   **********/
    /************************************************/

    public void refresh(boolean button) {
        // Forces a new request for the same resource, with the same attached data and location
        // settings. A refresh not started by a button shows no HUD. The reply comes back through
        // dataLoaded, which reconfigures the view.
        DataSource.DataRequest dataRequest = new DataSource.DataRequest();
        dataRequest.resource = paramXml;
        if (!button)
            dataRequest.showHud = false;
        dataRequest.forceRefresh = true;
        if (attachedRequestData != null) {
            dataRequest.data = attachedRequestData;
        }
        dataRequest.sendLocation = locationRequestData;
        dataRequest.accuracy = locationRequestAccuracy;
        new DataSource(this, dataRequest);
    }
    @SuppressWarnings("unchecked")
    @Override
    public void dataLoaded (String XMLContents) {
        // A null or empty reply is ignored without feedback and leaves the view as it was.
        if (XMLContents != null && XMLContents.length() != 0) {
            // The tag list is passed to XMLParse, and each tag's entries are then read back with
            // getWrapper, which may return null for a tag that is absent.
            HashMap<String, Object> parsedPars = new XMLGetter().XMLParse(XMLContents, new ArrayList<String>(Arrays.asList("e", "b", "cfg", "la", "ga", "s", "et", "me")));
            if (parsedPars != null) {
                //The XML was parsed fine
                UtilitiesClass.DebugLog("Interpreted received data: " + parsedPars.values());
                ArrayList<HashMap<String, Object>> parsedInfoViews = UtilitiesClass.getWrapper(parsedPars, "e");
                ArrayList<HashMap<String, Object>> parsedButtons = UtilitiesClass.getWrapper(parsedPars, "b");
                // Only the first cfg entry is used as the configuration.
                HashMap<String, Object> parsedParameters = UtilitiesClass.getWrapper(parsedPars, "cfg") != null ? UtilitiesClass.getWrapper(parsedPars, "cfg").get(0) : null;

                ArrayList<HashMap<String, Object>> parsedActions = UtilitiesClass.getWrapper(parsedPars, "la");
                ArrayList<HashMap<String, Object>> genericActionHash = UtilitiesClass.getWrapper(parsedPars, "ga");
                ArrayList<HashMap<String, Object>> parsedSections = UtilitiesClass.getWrapper(parsedPars, "s");

                ArrayList<HashMap<String, Object>> menuElementsHash = UtilitiesClass.getWrapper(parsedPars, "me");

                HashMap<String, Object> parsedTemplate = null;
                if ((UtilitiesClass.getWrapper(parsedPars, "et")) != null && ((UtilitiesClass.getWrapper(parsedPars, "et")).size() > 0))
                    parsedTemplate = UtilitiesClass.getWrapper(parsedPars, "et").get(0);
                // A non-empty "lcst" switches to loading elements from a local source. The flag is
                // never cleared here, so it stays on for later replies.
                if (parsedParameters != null && !getVarValueString(parsedParameters, parsedParameters, "lcst", "").equals(""))
                    shouldLoadElements = true;
                // Opener-supplied modifiers overwrite the matching parsed keys before the map
                // becomes configs.
                if (configModifiers != null && parsedParameters != null) {
                    for (Map.Entry<String, Object> entry : configModifiers.entrySet()) {
                        parsedParameters.put(entry.getKey(), entry.getValue());
                    }
                }

                // All parsed parts replace the current ones together, and a missing part becomes
                // null. The one exception is genericAction, which is kept when the reply has no
                // "ga".
                if (parsedParameters != null) {
                    configs = parsedParameters;
                    elements = parsedInfoViews;
                    if (elements != null) {
                        for (int i=0; i<elements.size(); i++)
                            elements.get(i).put("listPosition", i);
                    }
                    buttons = parsedButtons;
                    actions = parsedActions;
                    sections = parsedSections;
                    elementTemplate = parsedTemplate;
                    menuElements = menuElementsHash;
                    if (genericActionHash != null && genericActionHash.size() > 0) {
                        genericAction = (new ActionManager()).actionFromDictionary(genericActionHash.get(0));
                    }

                    networkError = false;
                } else {
                    //An error was found in the parsing of the XML
                    Toast.makeText(parentActivity, "Error parsing server response!", Toast.LENGTH_LONG).show();
                    // A reply without cfg counts as an error. The old configuration stays and
                    // configureView is not called.
                    networkError = true;
                }
                UtilitiesClass.DebugLog("NETWORK ERROR: " + networkError);
                if (!networkError)
                    configureView();
            } else {
                // parsedPars is null when the XML could not be parsed at all.
                Toast.makeText(parentActivity, "Error parsing file, perhaps unclosed tags!", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void failed() {
        // A failed request marks the error and calls networkUnavailable, which only draws the
        // offline page if the view was never configured.
        networkError = true;
        networkUnavailable();
    }

    public void replacePadSettings() {
        // On tablets, each key in this list or in padSettings() takes the value of its
        // "pad"-prefixed twin when one exists, both in configs and in every element. For example,
        // configs with nbs 13 and padnbs 18 end with nbs 18, and a key without a twin keeps its
        // phone value.
        ArrayList<String> replaceableSettings = new ArrayList<String>( Arrays.asList("isw", "ish", "nbi", "nbil", "nbs", "bi", "ads", "adp", "ad", "nblw", "nblx") );
        if (padSettings() != null)
            replaceableSettings.addAll(Arrays.asList(padSettings()));
        for (String setting:replaceableSettings) {
            if (configs.get("pad"+setting) != null)
                configs.put(setting, configs.get("pad"+setting));
            if (elements != null) {
                for (HashMap<String, Object> element:elements) {
                    if (element.get("pad"+setting) != null)
                        element.put(setting, element.get("pad"+setting));
                }
            }
        }
    }

    /**
     * Full-screen splash frame. It is created in onCreate only on the controller that starts the
     * app; the fade code removes it.
     */
    FrameLayout splashHolder;

    public void networkUnavailable() {
        // Only a view that was never configured shows the offline page. A failed refresh keeps the
        // current content.
        if (firstRun) {

            if (GlobalSettings.splashActivity != null) {
                splash_delegate.doneLoading();
            } else if (GlobalSettings.startApp) {
                GlobalSettings.startApp = false;
                GlobalSettings.splashActivity = null;
                final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fadeoutanimation);
                myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation anim) {
                        tempLayout.removeView(splashHolder);
                        UtilitiesClass.statusBar(parentActivity, GlobalSettings.statusBar);
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {}
                });
                splashHolder.postDelayed(new Runnable() {
                    public void run() {
                        splashHolder.startAnimation(myFadeOutAnimation);
                    }
                },GlobalSettings.splashTimeout*1000);
            }
            // Offline page: a scrollable white column with an image and two lines of text, added
            // over the background.
            ScrollView sv = new ScrollView(parentActivity);
            sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            sv.setFillViewport(true);
            LinearLayout ll = new LinearLayout(parentActivity);
            ll.setBackgroundColor(Color.WHITE);
            ll.setOrientation(LinearLayout.VERTICAL);
            ImageView iv = new ImageView(parentActivity);
            iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(parentActivity, "clock.png").get());
            TextView tv1 = new TextView(parentActivity);
            tv1.setText("Network unavailable");
            tv1.setGravity(Gravity.CENTER_HORIZONTAL);
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            tv1.setTextColor(Color.BLACK);
            TextView tv2 = new TextView(parentActivity);
            tv2.setText("Please connect to the internet");
            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
            tv2.setTextColor(Color.BLACK);
            ll.addView(iv);
            ll.addView(tv1);
            ll.addView(tv2);
            sv.addView(ll);
            backgroundLayout.addView(sv);
            // Keeps the splash above the offline page until its fade removes it.
            if (splashHolder != null)
                splashHolder.bringToFront();
        }
    }



    /***************************************************/
    /********************   UTILITIES   ********************/
    /***************************************************/

    public static String getVarValueString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
        // Lookup order is hash, then configs, then default_value. When both arguments are the same
        // map it is read once; the maps are compared by reference. For example, hash {t: A} and
        // configs {t: B} give A; without t in hash the result is B; with t in neither it is the
        // default. A value that is found is returned through toString.
        return (hash != configs?(hash.get(text) != null?getString(hash, text):(configs.get(text) != null?getString(configs, text):default_value)):(configs.get(text) != null?getString(configs, text):default_value));
    }
    public static ArrayList<String> getVarArrayString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
        String result = (hash != configs?(hash.get(text) != null?getString(hash, text):(configs.get(text) != null?getString(configs, text):default_value)):(configs.get(text) != null?getString(configs, text):default_value));
        // Splits on "::": "a::b" gives [a, b], and a value without "::" gives a one-item list. The
        // result is null only when nothing is found and the default is null.
        return (result != null?new ArrayList<String>( Arrays.asList(result.split("::")) ):null);
    }
    public static int getVarValueInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
        // Same lookup order. A found value must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        return (hash != configs?(hash.get(text) != null?getInteger(hash, text):(configs.get(text) != null?getInteger(configs, text):default_value)):(configs.get(text) != null?getInteger(configs, text):default_value));
    }
    public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
        default_value = (hash != configs?(hash.get(text) != null?getInteger(hash, text):(configs.get(text) != null?getInteger(configs, text):default_value)):(configs.get(text) != null?getInteger(configs, text):default_value));
        // Scales by ratioForImages on phones only; tablets get the raw value. For example, 100
        // with a ratio of 1.5 gives 150 on a phone and 100 on a tablet. The result is truncated to
        // an int.
        return (!GlobalSettings.deviceIsTablet?(int)(default_value*GlobalSettings.ratioForImages):default_value);
    }
    public static String getString(HashMap<String, Object> hash, String text) {
        // The key must be present. Callers check get(text) first, because toString on a missing
        // value throws NullPointerException.
        return hash.get(text).toString();
    }
    public static int getInteger(HashMap<String, Object> hash, String text) {
        return Integer.parseInt(hash.get(text).toString());
    }
    public Object grabParent() {
        return (parentActivity != null?parentActivity:null);
    }
    @SuppressWarnings("unchecked")
    public void addNavigationbarButtons() {
        // Ids of the last button placed in each area, or -1 while that area is still empty. Each
        // new button is laid out to the right of the previous one in its own area.
        int lastLeft = -1;
        int lastCenter = -1;
        int lastRight = -1;
        // Buttons are placed in list order, so the first entry of each area ends up leftmost.
        for (int i=0; i<navBarButtons.size(); i++) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);

            if (tempButton.get("p") != null) {
                RelativeLayout buttonLayout = null;
                if (!tempButton.get("p").toString().equals("t")) {
                    // An "i" key makes an image button; otherwise "t" makes a text button. An
                    // entry with neither gets no view and is skipped at placement.
                    if (tempButton.get("i") != null) {
                        buttonLayout = new RelativeLayout(parentActivity);


                        ImageView button = new ImageView(parentActivity);
                        button.setId(android.R.id.icon);
                        // The image height is 0.68 of the bar height set by viewRotated. For
                        // example, a 66-pixel bar gives 44 pixels, since 44.88 is truncated.
                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
                        param2.addRule(RelativeLayout.CENTER_IN_PARENT);

                        button.setLayoutParams(param2);
                        try {
                            button.setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity, tempButton.get("i").toString()).get().get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        buttonLayout.addView(button);
                        // The map is stored twice. Under R.id.listItem the touch listeners build
                        // the action from it, and as the plain tag it lets addDisable and the swap
                        // methods find this view with findViewWithTag.
                        buttonLayout.setTag(R.id.listItem, tempButton);
                        buttonLayout.setTag(tempButton);


                        // Grouped buttons form a segmented control. "groupedType" single rounds
                        // all corners, first rounds the left side, last rounds the right side, and
                        // any other value leaves square corners. The colour comes from "tc" or the
                        // bar colour "nbt", with a darker shade for the other end of the gradient.
                        if (tempButton.get("groupedType") != null) {
                            final String groupedType = getString(tempButton, "groupedType");
                            final String mom = (String)tempButton.get("mom");

                            int tempColor = 0;
                            if(tempButton.get("tc") != null)
                                tempColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            final int buttonColor = tempColor;
                            final int alternateButtonColor = UtilitiesClass.darkerColor(buttonColor);


                            GradientDrawable background;
                            // A selected button ("sel" yes) starts with the gradient inverted,
                            // which is the same look as a pressed one.
                            if (getVarValueString(tempButton, tempButton, "sel", "no").equals("yes")) {
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                            } else {
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor });
                            }
                            // setCornerRadii takes four x/y pairs in the order top-left,
                            // top-right, bottom-right, bottom-left, so {5,5,0,0,0,0,5,5} rounds
                            // only the two left corners.
                            if (groupedType.equals("single"))
                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                            else if (groupedType.equals("first"))
                                background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                            else if (groupedType.equals("last"))
                                background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});

                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);
                            final RelativeLayout butLayTemp = buttonLayout;

                            // Returns true for every event. The down event is consumed, so the up
                            // event is delivered to this listener as well.
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Disabled buttons ignore the touch, because
                                            // addDisable stores "enabled" as false.
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                                                if (groupedType.equals("single"))
                                                    background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                else if (groupedType.equals("first"))
                                                    background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                                                else if (groupedType.equals("last"))
                                                    background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {

                                                // When "mom" is null or yes, release restores the
                                                // unpressed look; other values leave the button
                                                // looking pressed. The action runs only when "mom"
                                                // is null or the button is not selected, so a
                                                // selected grouped button with "mom" set does
                                                // nothing on release.
                                                if (mom == null || mom.equals("yes")) {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                                                    if (groupedType.equals("single"))
                                                        background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                    else if (groupedType.equals("first"))
                                                        background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                                                    else if (groupedType.equals("last"))
                                                        background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});
                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }
                                                if (mom == null || getVarValueString(tempButton, tempButton, "sel", "no").equals("no")) {
                                                    ActionManager newAction = new ActionManager();
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                                }

                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else if (getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) {
                            // "br" yes gives a standalone rounded button that darkens while
                            // pressed and runs its action on release.
                            int tempColor = 0;
                            if(tempButton.get("tc") != null)
                                tempColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            final int buttonColor = tempColor;
                            final int alternateButtonColor = UtilitiesClass.darkerColor(buttonColor);
                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                            background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);
                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                                ActionManager newAction = new ActionManager();
                                                newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else {
                            // Plain buttons have no background and act only on release, and only
                            // while enabled.
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {
                                                ActionManager newAction = new ActionManager();
                                                newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    } else if (tempButton.get("t") != null) {
                        // Text button: a 14 dip label centred in a box whose height is 0.68 of the
                        // bar height.
                        buttonLayout = new RelativeLayout(parentActivity);
                        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
                        param2.addRule(RelativeLayout.CENTER_IN_PARENT);
                        buttonLayout.setLayoutParams(param2);
                        TextView button = new TextView(parentActivity);
                        button.setId(android.R.id.text1);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        param21.addRule(RelativeLayout.CENTER_IN_PARENT);
                        button.setLayoutParams(param21);


                        if (tempButton.get("tc") != null)
                            button.setTextColor(UtilitiesClass.getColorFromString("ffffff"));
                        else
                            button.setTextColor(UtilitiesClass.getColorFromString("ffffff"));
                        button.setGravity(Gravity.CENTER);

                        button.setText(tempButton.get("t").toString());
                        buttonLayout.addView(button);
                        buttonLayout.setTag(R.id.listItem, tempButton);
                        buttonLayout.setTag(tempButton);



                        // Uses the same grouped, raised and plain styles and the same touch rules
                        // as the image buttons above, applied around the label.
                        if (tempButton.get("groupedType") != null) {
                            final String groupedType = getString(tempButton, "groupedType");
                            final String mom = (String)tempButton.get("mom");

                            int tempColor = 0;
                            if(tempButton.get("tc") != null)
                                tempColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            final int buttonColor = tempColor;
                            final int alternateButtonColor = UtilitiesClass.darkerColor(buttonColor);


                            GradientDrawable background;
                            if (getVarValueString(tempButton, tempButton, "sel", "no").equals("yes")) {
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                            } else {
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor });
                            }

                            if (groupedType.equals("single"))
                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                            else if (groupedType.equals("first"))
                                background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                            else if (groupedType.equals("last"))
                                background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});

                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);
                            final RelativeLayout butLayTemp = buttonLayout;

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                                                if (groupedType.equals("single"))
                                                    background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                else if (groupedType.equals("first"))
                                                    background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                                                else if (groupedType.equals("last"))
                                                    background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {
                                                if (mom == null || mom.equals("yes")) {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                                                    if (groupedType.equals("single"))
                                                        background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                    else if (groupedType.equals("first"))
                                                        background.setCornerRadii(new float[] {5, 5, 0, 0, 0, 0, 5, 5});
                                                    else if (groupedType.equals("last"))
                                                        background.setCornerRadii(new float[] {0, 0, 5, 5, 5, 5, 0, 0});
                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }
                                                if (mom == null || getVarValueString(tempButton, tempButton, "sel", "no").equals("no")) {
                                                    ActionManager newAction = new ActionManager();
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                                }
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else if (getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) {
                            int tempColor = 0;
                            if(tempButton.get("tc") != null)
                                tempColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            final int buttonColor = tempColor;
                            final int alternateButtonColor = UtilitiesClass.darkerColor(buttonColor);
                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                            background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);
                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {alternateButtonColor, buttonColor});
                                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {buttonColor, alternateButtonColor});
                                                background.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                                ActionManager newAction = new ActionManager();
                                                newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else {

                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_UP:
                                            if (tempButton.get("enabled").equals("true")) {
                                                ActionManager newAction = new ActionManager();
                                                newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                    // Image buttons wrap their content and get a horizontal margin of "pd" minus
                    // 10 on each side. The default pd of 10 gives 0, and a pd of 14 gives 4. Text
                    // buttons keep the 0.68 height.
                    if (buttonLayout != null) {
                        if (tempButton.get("p").toString().equals("ln")) {
                            RelativeLayout.LayoutParams params;
                            if (tempButton.get("i") != null) {
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            } else
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
                            // Ids are R.id.buttonNavigation plus the list index, so buttons in the
                            // same bar never share an id, and RIGHT_OF can point at the previous
                            // one.
                            buttonLayout.setId(R.id.buttonNavigation+i);
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0, getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0);
                            if (i>0)
                                if (lastLeft != -1)
                                    params.addRule(RelativeLayout.RIGHT_OF, lastLeft);
                            buttonLayout.setLayoutParams(params);

                            leftNavigation.addView(buttonLayout);
                            lastLeft = R.id.buttonNavigation+i;
                        } else if (tempButton.get("p").toString().equals("tn")) {
                            RelativeLayout.LayoutParams params;
                            if (tempButton.get("i") != null) {
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            } else
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
                            buttonLayout.setId(R.id.buttonNavigation+i);
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0, getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0);
                            if (i>0)
                                if (lastCenter != -1)
                                    params.addRule(RelativeLayout.RIGHT_OF, lastCenter);
                            buttonLayout.setLayoutParams(params);
                            centerInCenterNavigation.addView(buttonLayout);
                            lastCenter = R.id.buttonNavigation+i;
                        } else if (tempButton.get("p").toString().equals("rn")) {
                            RelativeLayout.LayoutParams params;
                            if (tempButton.get("i") != null) {
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            } else
                                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
                            buttonLayout.setId(R.id.buttonNavigation+i);
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0, getVarValueInteger(tempButton, tempButton, "pd", 10) - 10, 0);
                            if (i>0)
                                if (lastRight != -1)
                                    params.addRule(RelativeLayout.RIGHT_OF, lastRight);
                            buttonLayout.setLayoutParams(params);
                            rightNavigation.addView(buttonLayout);
                            lastRight = R.id.buttonNavigation+i;
                        }
                    }
                }
            }
        }
        // While music is loading or playing, an EQ button is appended to the right area. Its
        // action map names tmp with position rn, and tapping it runs that map through
        // ActionManager.
        if ((GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing) && navigationBarLayout != null) {
            final HashMap<String, Object> tempButton = new HashMap<String, Object>();
            tempButton.put("a", "tmp");
            tempButton.put("p", "rn");

            RelativeLayout buttonLayout = new RelativeLayout(parentActivity);
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int)(navigationBarLayout.getLayoutParams().height*0.68));
            param2.addRule(RelativeLayout.CENTER_IN_PARENT);
            param2.setMargins(10, 0, 10, 0);

            param2.addRule(RelativeLayout.RIGHT_OF,lastRight);

            buttonLayout.setLayoutParams(param2);

            GIFEQView button = new GIFEQView(parentActivity);
            button.setId(android.R.id.icon);
            // The icon is 20 units scaled by ratioForImages, so a ratio of 1.5 gives a 30-pixel
            // square.
            RelativeLayout.LayoutParams param21 = new RelativeLayout.LayoutParams((int)(20*GlobalSettings.ratioForImages),(int)(20*GlobalSettings.ratioForImages));
            param21.addRule(RelativeLayout.CENTER_IN_PARENT);
            button.setLayoutParams(param21);
            button.setPadding(5, 5, 5, 5);
            buttonLayout.addView(button);
            buttonLayout.setTag(R.id.listItem, tempButton);
            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            ActionManager newAction = new ActionManager();
                            newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)), GenericViewController.this);
                            break;
                    }
                    return true;
                }
            });

            rightNavigation.addView(buttonLayout);

            // A 5-pixel-wide spacer placed after the EQ button.
            View separator = new View(parentActivity);
            separator.setLayoutParams(new ViewGroup.LayoutParams(5, ViewGroup.LayoutParams.FILL_PARENT));
            rightNavigation.addView(separator);
        }
    }

    /**************************************/
    /********  NAVIGATION PROTOCOL  *******/
    /**************************************/


    public boolean shouldStartNavigation() { return true; }
    public HashMap<String, Object> passData() { return null; };
    /**
     * Looks the title up by id, so it does nothing when no title was built, for example with a
     * logo or centre buttons.
     */
    public void setNavigationBarTitle(String navigationBarTitle) {
        if (mainLayout.findViewById(R.id.navigationBarTitle) != null)
            ((TextView)mainLayout.findViewById(R.id.navigationBarTitle)).setText(navigationBarTitle);
    }
    public void addNavigationBarProgress(final ProgressBar progressBar) {
        if (navigationBarLayout != null) {
            // Posting means the add runs later on the UI thread; the bar must already exist when
            // this is called.
            navigationBarLayout.post(new Runnable() {
                public void run() {
                    navigationBarLayout.addView(progressBar);
                }
            });
        }
    }
    /**
     * Shows the progress view found by android.R.id.progress in place of the title, or the reverse
     * when state is false. A missing view of either kind is skipped.
     */
    public void setEnabledNavigationBarProgress(boolean state) {
        if (navigationBarLayout != null) {
            if (state) {
                if (navigationBarLayout.findViewById(android.R.id.progress) != null)
                    ((ProgressBar)navigationBarLayout.findViewById(android.R.id.progress)).setVisibility(View.VISIBLE);
                if (navigationBarLayout.findViewById(R.id.navigationBarTitle) != null)
                    ((TextView)navigationBarLayout.findViewById(R.id.navigationBarTitle)).setVisibility(View.GONE);
            } else {
                if (navigationBarLayout.findViewById(android.R.id.progress) != null) {
                    ((ProgressBar)navigationBarLayout.findViewById(android.R.id.progress)).setVisibility(View.GONE);
                }
                if (navigationBarLayout.findViewById(R.id.navigationBarTitle) != null)
                    ((TextView)navigationBarLayout.findViewById(R.id.navigationBarTitle)).setVisibility(View.VISIBLE);
            }
        }

    }
    /**
     * Argument layout: index 0 is the resource, 1 an optional data string, 2 an optional form id
     * for dataForForm (configs "gid" is used when it is absent), 3 an animation name, and 4 an
     * accuracy string for getAccuracy (default "1").
     */
    public void navigateWithArguments(ArrayList<String> parameters, boolean location, int navigationType) {
        // When configs "validate" is yes, shouldStartNavigation must return true, which this base
        // class always does; otherwise navigation proceeds without asking.
        if (!getVarValueString(configs, configs, "validate", "no").equals("yes") || shouldStartNavigation()) {
            // An empty list only logs a message; nothing navigates.
            if (parameters.size() == 0) {
                UtilitiesClass.DebugLog("No navigation URL given!");
            } else {

                String paramsXml = parameters.get(0);
                HashMap<String, Object> data = new HashMap<String, Object>();
                if (parameters.size() > 1 && !parameters.get(1).equals(""))
                    data.put("data", parameters.get(1));

                if (parameters.size() > 2 && parameters.get(2).length() != 0) {
                    data.putAll(UtilitiesClass.dataForForm(parentActivity, parameters.get(2)));
                } else if (configs.get("gid") != null) {
                    data.putAll(UtilitiesClass.dataForForm(parentActivity, getString(configs, "gid")));
                }
                // Unless "post" is no, client=mobileapp is added. With "post" no and neither data
                // nor form, the request carries null data instead of an empty map.
                if (getVarValueString(configs, configs, "post", "yes").equals("yes"))
                    data.put("client", "mobileapp");
                if (data.size() == 0)
                    data = null;


                String animation = "";
                if (parameters.size() > 3) {
                    animation = parameters.get(3);
                } else {
                    animation = "";
                }
                String accuracy = "1";
                if (parameters.size() > 4) {
                    accuracy = parameters.get(4);
                } else {
                    accuracy = "1";
                }

                NavigatorController nav = new NavigatorController();
                DataSource.DataRequest request = new DataSource.DataRequest();
                request.resource = paramsXml;
                request.data = data;
                request.sendLocation = location;
                request.accuracy = UtilitiesClass.getAccuracy(accuracy);
                nav.animation = animation;
                nav.request = request;
                nav.delegate = this;
                // Any navigation type other than push, modal or replace is ignored.
                switch (navigationType) {
                    case NavigatorController.kAPSNavigationTypePush:
                        nav.navigate();
                        break;
                    case NavigatorController.kAPSNavigationTypeModal:
                        nav.modal();
                        break;
                    case NavigatorController.kAPSNavigationTypeReplace:
                        nav.replace();
                        break;
                }
            }
        }
    }
    /**
     * Closing is delegated to the activity, which owns the modal stack.
     */
    public void closeModal(ArrayList<String> args) {
        parentActivity.closeModal();
    }
    /**
     * Shows the first argument in a dialog whose Ok button just closes it. fav and the store and
     * notification actions reuse it.
     */
    public void alert_(ArrayList<String> args) {
        AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
        alertDialog.setMessage(args.get(0));
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});
        alertDialog.show();
    }
    /**
     * Navigates like p_, but only while a list item is selected. s_ is the same action under a
     * shorter name.
     */
    public void s_d_(ArrayList<String> args) {
        if (selectedItem >= 0) {
            p_(args);
        }
    }
    public void s_(ArrayList<String> args) {
        s_d_(args);
    }
    /**
     * The p, r and m families push a view, replace the current one, or open a modal. The l
     * variants also send the device location with the request.
     */
    public void p_(ArrayList<String> args) {
        navigateWithArguments(args, false, NavigatorController.kAPSNavigationTypePush);
    }
    public void pl_(ArrayList<String> args) {
        navigateWithArguments(args, true, NavigatorController.kAPSNavigationTypePush);
    }
    /**
     * Keeps only the resource and blanks the data and form. A blank form still falls back to
     * configs "gid" in navigateWithArguments. A fourth, empty animation entry is added when more
     * than one argument was given.
     */
    public void p_a_(ArrayList<String> args) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(args.get(0));
        params.add("");
        params.add("");
        if (args.size() > 1)
            params.add("");
        navigateWithArguments(params, false, NavigatorController.kAPSNavigationTypePush);
    }

    public void r_(ArrayList<String> args) {
        navigateWithArguments(args, false, NavigatorController.kAPSNavigationTypeReplace);
    }
    public void rl_(ArrayList<String> args) {
        navigateWithArguments(args, true, NavigatorController.kAPSNavigationTypeReplace);
    }
    public void m_(ArrayList<String> args) {
        navigateWithArguments(args, false, NavigatorController.kAPSNavigationTypeModal);
    }
    public void ml_(ArrayList<String> args) {
        navigateWithArguments(args, true, NavigatorController.kAPSNavigationTypeModal);
    }

    /**
     * Action form of a refresh: it forces a new request and leaves showHud at its default.
     */
    public void refresh(ArrayList<String> args) {
        DataSource.DataRequest dataRequest = new DataSource.DataRequest();
        dataRequest.resource = paramXml;
        dataRequest.forceRefresh = true;
        if (attachedRequestData != null) {
            dataRequest.data = attachedRequestData;
        }
        dataRequest.sendLocation = locationRequestData;
        dataRequest.accuracy = locationRequestAccuracy;
        new DataSource(this, dataRequest);
    }

    /**
     * Stores the preference that stops the push prompt in onAttach. It is also called when the
     * user declines.
     */
    public void pidsaved(ArrayList<String> args) {
        GlobalSettings.sharedPreferences.edit().putBoolean("pushNotificationsActivated", true).commit();
    }
    /**
     * Stores the flag that stops onAttach from posting installdone again.
     */
    public void installsaved(ArrayList<String> args) {
        GlobalSettings.sharedPreferences.edit().putBoolean("installsaved", true).commit();
    }
    public void url_(ArrayList<String> args) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)));
        // The flag clears the opened activity from this task when the task is reset, so returning
        // to the app from the launcher shows the app again.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(browserIntent);
    }


    /**
     * args[0] is the recipient and args[1] the body; an empty or null body is left out.
     */
    public void sms_b_(ArrayList<String> args) {
        String body = args.get(1);
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + args.get(0)));
        if (body != null && body.length() > 0) {
            intent.putExtra("sms_body", body);
        }
        intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
    }
    public void sms_(ArrayList<String> args) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + args.get(0)));
        intent.putExtra("compose_mode", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        this.startActivity(intent);
    }
    /**
     * Arguments are the address, subject and body. The chooser lets the user pick a mail app; if
     * none exists, only a toast appears. e_t_ and e_ are the same without body or subject.
     */
    public void e_t_b_(ArrayList<String> args) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { args.get(0) });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.get(1));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, args.get(2));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    public void e_t_(ArrayList<String> args) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { args.get(0) });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, args.get(1));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    public void e_(ArrayList<String> args) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { args.get(0) });
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission, unlike ACTION_DIAL.
     */
    public void call_(ArrayList<String> args) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + args.get(0)));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(callIntent);
    }

    public void pop(ArrayList<String> args) {
        // Pops only when the activity's fragment stack has entries; the pop itself goes through
        // the back press.
        if (parentActivity.fragmentStack != null && parentActivity.fragmentStack.size() > 0)
            parentActivity.onBackPressed();
    }
    /**
     * Same guard as pop, delegating to the activity's own poptr.
     */
    public void poptr(ArrayList<String> args) {
        if (parentActivity.fragmentStack != null && parentActivity.fragmentStack.size() > 0)
            parentActivity.poptr();
    }


    /********************************************/
    /************   MEDIA PLAYER   ***********/
    /********************************************/

    //Rebuilds the navigation bar buttons, including the EQ button when music is playing
    public void toggleEQWButton() {
        // Clears all three areas and rebuilds them from navBarButtons, keeping the title view.
        // addNavigationbarButtons then adds or leaves out the EQ button for the current music
        // state. The title is re-added first, so centre buttons are placed after it.
        if (leftNavigation != null)
            leftNavigation.removeAllViews();
        if (centerInCenterNavigation != null)
            centerInCenterNavigation.removeAllViews();
        if (navigationBarTitle != null)
            centerInCenterNavigation.addView(navigationBarTitle);
        if (rightNavigation != null)
            rightNavigation.removeAllViews();
        if (navBarButtons != null)
            addNavigationbarButtons();
        // postInvalidate queues a redraw and may be called from any thread.
        if (leftNavigation != null)
            leftNavigation.postInvalidate();
        if (centerInCenterNavigation != null)
            centerInCenterNavigation.postInvalidate();
        if (rightNavigation != null)
            rightNavigation.postInvalidate();
    }
    /**
     * Queues every element. mpraq differs only in passing true to addSongs. Names ending in q only
     * change the queue; the names without q also open the player through tmp.
     */
    public void mpaaq(ArrayList<String> args) {
        GlobalSettings.mediaController.addSongs(elements, false);
    }
    public void mpaa(ArrayList<String> args) {
        mpaaq(args);
        tmp(null);
    }
    public void mpraq(ArrayList<String> args) {
        GlobalSettings.mediaController.addSongs(elements, true);
    }
    public void mpra(ArrayList<String> args) {
        mpraq(args);
        tmp(null);
    }
    /**
     * Queues as mpraq does, then plays selectedItem only when an item is selected.
     */
    public void mprpq(ArrayList<String> args) {
        mpraq(args);
        if (selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }
    public void mprp(ArrayList<String> args) {
        mpra(args);
        if (selectedItem >= 0)
            GlobalSettings.mediaController.playSong(selectedItem);
    }
    /**
     * Adds the selected element, or nothing when none is selected. ap also opens the player, and
     * the np variants call playLast after adding.
     */
    public void apq(ArrayList<String> args) {
        if (selectedItem >= 0)
            GlobalSettings.mediaController.addSong(elements.get(selectedItem));
    }
    public void ap(ArrayList<String> args) {
        apq(args);
        tmp(null);
    }
    public void anp(ArrayList<String> args) {
        ap(args);
        GlobalSettings.mediaController.playLast();
    }
    public void anpq(ArrayList<String> args) {
        apq(args);
        GlobalSettings.mediaController.playLast();
    }
    /**
     * args[0] is an element index, and an index at or past the end is ignored. For example, with 3
     * elements, "2" adds the last one and "3" adds nothing.
     */
    public void apq_(ArrayList<String> args) {
        int index = Integer.parseInt(args.get(0));
        if (elements.size() > index)
            GlobalSettings.mediaController.addSong(elements.get(index));
    }
    public void ap_(ArrayList<String> args) {
        apq_(args);
        tmp(null);
    }
    public void anp_(ArrayList<String> args) {
        ap_(args);
        GlobalSettings.mediaController.playLast();
    }
    public void anpq_(ArrayList<String> args) {
        apq_(args);
        GlobalSettings.mediaController.playLast();
    }
    /**
     * Builds a song from five arguments stored as n, d, m, i and itms. The list must hold at least
     * five entries, and a null fifth entry is stored as an empty string.
     */
    public void amq_d_m_i_l_(ArrayList<String> args) {
        HashMap<String, Object> song = new HashMap<String, Object>();
        song.put("n", args.get(0));
        song.put("d", args.get(1));
        song.put("m", args.get(2));
        song.put("i", args.get(3));
        song.put("itms", args.get(4) != null ? args.get(4) : "");
        GlobalSettings.mediaController.addSong(song);
    }
    public void am_d_m_i_l_(ArrayList<String> args) {
        amq_d_m_i_l_(args);
        tmp(null);
    }
    public void amnpq_d_m_i_l_(ArrayList<String> args) {
        amq_d_m_i_l_(args);
        GlobalSettings.mediaController.playLast();
    }
    public void amnp_d_m_i_l_(ArrayList<String> args) {
        am_d_m_i_l_(args);
        GlobalSettings.mediaController.playLast();
    }
    /**
     * Dismisses any open audio player before creating a new one, so only one is ever shown.
     */
    public void tmp(ArrayList<String> args) {
        if (GlobalSettings.audioManager != null) {
            GlobalSettings.audioManager.dismiss();
            GlobalSettings.audioManager = null;
        }
        GlobalSettings.audioManager = new AudioManager(parentActivity, display);
        GlobalSettings.audioManager.show();
    }
    public void prev(ArrayList<String> args) {
        GlobalSettings.mediaController.playPrevious();
    }
    public void next(ArrayList<String> args) {
        GlobalSettings.mediaController.playNext();
    }
    public void mpclr(ArrayList<String> args) {
        GlobalSettings.mediaController.removeAllSongs();
    }


    /********************************************/
    /************   UI MANIPULATION   ***********/
    /********************************************/

    public void setalpha_d_(ArrayList<String> args) {
        // args[0] is the target alpha and args[1] the duration in seconds. For example, from 1.0
        // to "0.5" over "0.3" runs for 300 ms. setFillAfter keeps 0.5 afterwards, and currentAlpha
        // becomes 0.5 as the start of the next call.
        AlphaAnimation aa = new AlphaAnimation(currentAlpha, Float.valueOf(args.get(0)));
        aa.setDuration((int)(Float.valueOf(args.get(1)) * 1000.0f));
        aa.setFillAfter(true);
        childView.startAnimation(aa);
        currentAlpha = Float.valueOf(args.get(0));
    }

    /**
     * The bar height is 44 in portrait or 38 in landscape, times ratioForImages; a ratio of 1.5
     * gives 66 or 57 pixels. The image for the current orientation ("nbi" or "nbil") is rebuilt on
     * a later UI pass; without one, any old image is cleared. navigationBarLayout and configs must
     * exist before this is called.
     */
    public void viewRotated() {
        int height;
        if (GlobalSettings.currentOrientationIsLandscape)
            height = (int)(38*GlobalSettings.ratioForImages);
        else
            height = (int)(44*GlobalSettings.ratioForImages);
        navigationBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height));
        if (!GlobalSettings.currentOrientationIsLandscape && configs.get("nbi") != null) {
            // The new image is built inside a posted runnable, so it is created after this layout
            // change has been queued.
            navigationBarLayout.post(new Runnable() {
                public void run() {
                    // Any image from the previous orientation is removed first, so repeated
                    // rotations do not pile up images.
                    if (navigationBarImage != null) {
                        navigationBarLayout.removeView(navigationBarImage);
                        navigationBarImage = null;
                    }
                    navigationBarImage = new ImageView(parentActivity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    navigationBarImage.setLayoutParams(params);
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.url = getString(configs, "nbi");
                    imgreq.activity = false;
                    imgreq.fadein = false;
                    imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
                    imgreq.imageView = navigationBarImage;
                    // A non-zero "nbic" sets a left cap with a top cap of 0; otherwise content
                    // mode stf is used. The landscape branch does the same with "nbilc".
                    if (getVarValueInteger(configs, configs, "nbic", 0) != 0) {
                        imgreq.leftCap = getVarValueInteger(configs, configs, "nbic", 0);
                        imgreq.topCap = 0;
                    } else
                        imgreq.contentMode = "stf";
                    GlobalSettings.imageManager.getImage(parentActivity, imgreq, true);
                    if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                        // ImageView.setAlpha takes 0 to 255, so the image is drawn partly
                        // transparent when "nbtl" is yes.
                        navigationBarImage.setAlpha(190);
                    }

                    navigationBarLayout.addView(navigationBarImage);
                    // Re-stacks the bar: the image ends up behind the buttons and the separator,
                    // and the bar above the content.
                    navigationBarLayout.bringChildToFront(mainNavigationBarLayout);
                    navigationBarLayout.bringChildToFront(titleBarSeparator);
                    navigationBarLayout.bringToFront();
                }
            });
        } else if (GlobalSettings.currentOrientationIsLandscape && configs.get("nbil") != null) {
            navigationBarLayout.post(new Runnable() {
                public void run() {
                    if (navigationBarImage != null) {
                        navigationBarLayout.removeView(navigationBarImage);
                        navigationBarImage = null;
                    }
                    navigationBarImage = new ImageView(parentActivity);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    navigationBarImage.setLayoutParams(params);
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.url = getString(configs, "nbil");
                    imgreq.activity = false;
                    imgreq.fadein = false;
                    imgreq.backgroundColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"));
                    imgreq.imageView = navigationBarImage;
                    if (getVarValueInteger(configs, configs, "nbilc", 0) != 0) {
                        imgreq.leftCap = getVarValueInteger(configs, configs, "nbilc", 0);
                        imgreq.topCap = 0;
                    } else
                        imgreq.contentMode = "stf";
                    GlobalSettings.imageManager.getImage(parentActivity, imgreq, true);
                    if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                        navigationBarImage.setAlpha(190);
                    }

                    navigationBarLayout.addView(navigationBarImage);
                    navigationBarLayout.bringChildToFront(mainNavigationBarLayout);
                    navigationBarLayout.bringChildToFront(titleBarSeparator);
                    navigationBarLayout.bringToFront();
                }
            });
        } else {
            if (navigationBarImage != null) {
                navigationBarImage.setImageBitmap(null);
            }
            // Keeps the bar in front, which matters when a translucent bar overlaps the child
            // view.
            navigationBarLayout.bringToFront();
        }

    }
    /**
     * Initiate the menu items
     */
    private void loadMenuItems() {
        // Requires toolBarButtons to be non-null, which configureView guarantees by calling this
        // only after filling it. Each item takes its caption from "t" and its optional icon from
        // "i", loaded synchronously.
        toolBarMenuItems = new ArrayList<CustomMenuItem>();
        for (int i=0; i<toolBarButtons.size(); i++) {
            final HashMap<String, Object> tempButton = toolBarButtons.get(i);
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getVarValueString(tempButton, tempButton, "t", ""));
            if(tempButton.get("i") != null){
                try {
                    cmi.setImageResource(new BitmapDrawable(new ImageUtilities().new imageNamed().execute(parentActivity, tempButton.get("i").toString()).get().get()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            cmi.setId(i+1);
            toolBarMenuItems.add(cmi);
        }
        mMenu.setMenuItems(toolBarMenuItems);
    }
    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        ActionManager newAction = new ActionManager();
        // Maps the item id back to its button: id 3 selects toolBarButtons index 2.
        newAction.performAction(newAction.actionFromDictionary(toolBarButtons.get(selection.getId()-1)), this);
    }
    /**
     * Disables every toolbar and bar button whose action "a" equals buttonName. Bar icons become
     * flat gray through a lighting filter that multiplies by 0 and adds 0x999999, labels turn
     * gray, and "enabled" false makes the touch listeners ignore them.
     */
    public void addDisable(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i<toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    toolBarMenuItems.get(i).addDisable();
                }
            }
        }
        if (navBarButtons != null) {
            for (int i = 0; i < navBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = navBarButtons.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    RelativeLayout button;
                    // The button's view is searched for in the left, centre and then right area by
                    // its map tag.
                    if (leftNavigation.findViewWithTag(tempButton) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(tempButton);
                    } else if (centerInCenterNavigation.findViewWithTag(tempButton) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(tempButton);
                    } else
                        button = (RelativeLayout) rightNavigation.findViewWithTag(tempButton);
                    if (button.findViewById(android.R.id.icon) != null) {
                        ((ImageView) button.findViewById(android.R.id.icon)).setColorFilter(null);
                        ((ImageView) button.findViewById(android.R.id.icon)).setColorFilter(new LightingColorFilter(0x000000, 0x999999));
                    }
                    if (button.findViewById(android.R.id.text1) != null)
                        ((TextView) button.findViewById(android.R.id.text1)).setTextColor(Color.GRAY);
                    tempButton.put("enabled", "false");
                }
            }
        }
    }
    /**
     * Reverses addDisable: it clears the icon filter, restores labels to "nbtc" (white by
     * default), and sets "enabled" back to true.
     */
    public void removeDisable(String buttonName) {

        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i<toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    toolBarMenuItems.get(i).removeDisable();
                }
            }
        }
        if (navBarButtons != null) {
            for (int i = 0; i < navBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = navBarButtons.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    RelativeLayout button;
                    if (leftNavigation.findViewWithTag(tempButton) != null) {
                        button = (RelativeLayout) leftNavigation.findViewWithTag(tempButton);
                    } else if (centerInCenterNavigation.findViewWithTag(tempButton) != null) {
                        button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(tempButton);
                    } else
                        button = (RelativeLayout) rightNavigation.findViewWithTag(tempButton);
                    if (button.findViewById(android.R.id.icon) != null) {
                        ((ImageView) button.findViewById(android.R.id.icon)).setColorFilter(null);
                        ((ImageView) button.findViewById(android.R.id.icon)).setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                    }
                    if (button.findViewById(android.R.id.text1) != null)
                        ((TextView) button.findViewById(android.R.id.text1)).setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbtc", "ffffff")));
                    tempButton.put("enabled", "true");
                }
            }
        }
    }
    /**
     * Shows the alternate caption "t2" and icon "i2" for buttons whose action is buttonName. Bar
     * buttons are marked "swapped" true, which toggleSwap reads.
     */
    public void addSwap(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i<toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {

                    if(tempButton.get("t2") != null)
                        cmi.setCaption(getVarValueString(toolBarButtons.get(i), toolBarButtons.get(i), "t2", ""));
                    if(tempButton.get("i2") != null){
                        try {
                            cmi.setImageResource(new BitmapDrawable(new ImageUtilities().new imageNamed().execute(parentActivity, toolBarButtons.get(i).get("i2").toString()).get().get()));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                toolBarMenuItems.get(i).addSwap();
            }
        }

        // navBarButtons is read without a null check, so this must run after the first
        // configureView pass has set it.
        for (int i=0; i<navBarButtons.size(); i++) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);
            if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                RelativeLayout button;
                if (leftNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)leftNavigation.findViewWithTag(tempButton);
                } else if (centerInCenterNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(tempButton);
                } else
                    button = (RelativeLayout)rightNavigation.findViewWithTag(tempButton);
                if (button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null) {
                    try {
                        ((ImageView)button.findViewById(android.R.id.icon)).setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity, tempButton.get("i2").toString()).get().get());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                if (button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null)
                    ((TextView)button.findViewById(android.R.id.text1)).setText(tempButton.get("t2").toString());
                tempButton.put("swapped", "true");
            }
        }
    }
    /**
     * Restores the primary "t" and "i" and marks bar buttons "swapped" false.
     */
    public void removeSwap(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {
            for (int i = 0; i<toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {

                    if(tempButton.get("t") != null)
                        cmi.setCaption(getVarValueString(toolBarButtons.get(i), toolBarButtons.get(i), "t", ""));
                    if(tempButton.get("i") != null){
                        try {
                            cmi.setImageResource(new BitmapDrawable(new ImageUtilities().new imageNamed().execute(parentActivity, toolBarButtons.get(i).get("i").toString()).get().get()));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                toolBarMenuItems.get(i).removeSwap();
            }
        }

        for (int i=0; i<navBarButtons.size(); i++) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);
            if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                RelativeLayout button;
                if (leftNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)leftNavigation.findViewWithTag(tempButton);
                } else if (centerInCenterNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(tempButton);
                } else
                    button = (RelativeLayout)rightNavigation.findViewWithTag(tempButton);
                if (button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null) {
                    try {
                        ((ImageView)button.findViewById(android.R.id.icon)).setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity, tempButton.get("i").toString()).get().get());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                if (button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null)
                    ((TextView)button.findViewById(android.R.id.text1)).setText(tempButton.get("t").toString());
                tempButton.put("swapped", "false");
            }
        }
    }
    /**
     * Each call flips a matching button between its primary and alternate text and icon. Toolbar
     * items use their own swap state. Bar buttons use the "swapped" key, where an absent key
     * counts as not swapped.
     */
    public void toggleSwap(String buttonName) {
        if (toolBarButtons != null && toolBarMenuItems != null) {	//Testing if tool bar buttons are active
            for (int i = 0; i<toolBarButtons.size(); i++) {
                HashMap<String, Object> tempButton = toolBarButtons.get(i);
                CustomMenuItem cmi = toolBarMenuItems.get(i);
                if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                    if(toolBarMenuItems.get(i).getSwapState() == true) {
                        if(tempButton.get("t") != null)
                            cmi.setCaption(getVarValueString(toolBarButtons.get(i), toolBarButtons.get(i), "t", ""));
                        if(tempButton.get("i") != null){
                            try {
                                cmi.setImageResource(new BitmapDrawable(new ImageUtilities().new imageNamed().execute(parentActivity, toolBarButtons.get(i).get("i").toString()).get().get()));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                        toolBarMenuItems.get(i).removeSwap();
                    } else {
                        if(tempButton.get("t2") != null)
                            cmi.setCaption(getVarValueString(toolBarButtons.get(i), toolBarButtons.get(i), "t2", ""));
                        if(tempButton.get("i2") != null){
                            try {
                                cmi.setImageResource(new BitmapDrawable(new ImageUtilities().new imageNamed().execute(parentActivity, toolBarButtons.get(i).get("i2").toString()).get().get()));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                        toolBarMenuItems.get(i).addSwap();
                    }
                }
            }
        }

        for (int i=0; i<navBarButtons.size(); i++) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);
            if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
                RelativeLayout button;
                if (leftNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)leftNavigation.findViewWithTag(tempButton);
                } else if (centerInCenterNavigation.findViewWithTag(tempButton) != null) {
                    button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(tempButton);
                } else
                    button = (RelativeLayout)rightNavigation.findViewWithTag(tempButton);

                if (getVarValueString(tempButton, tempButton, "swapped", "false").equals("false")) {
                    if (button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null) {
                        try {
                            ((ImageView)button.findViewById(android.R.id.icon)).setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity,tempButton.get("i2").toString()).get().get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    if (button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null) {
                        ((TextView)button.findViewById(android.R.id.text1)).setText(tempButton.get("t2").toString());
                    }
                    tempButton.put("swapped", "true");

                } else {
                    if (button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null) {
                        try {
                            ((ImageView)button.findViewById(android.R.id.icon)).setImageBitmap(new ImageUtilities().new imageNamed().execute(parentActivity, tempButton.get("i").toString()).get().get());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    if (button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null) {
                        ((TextView)button.findViewById(android.R.id.text1)).setText(tempButton.get("t").toString());
                    }
                    tempButton.put("swapped", "false");
                }
            }
        }
    }
    /**********************************************/
	/************   INSTANCE METHODS   ************/
	/**********************************************/
    public HashMap<String, Object> getElement(int index) {
        // Returns null for any index outside 0 to size-1 instead of throwing; elements itself must
        // be non-null.
        if (index >= 0 && index <= elements.size()-1)
            return elements.get(index);
        else
            return null;
    }
    /**
     * Takes elements from a local content source. When no sections come back, one section covering
     * all elements is made; for example, 7 elements give a single section with elementsCount 7,
     * and a null list gives a count of 0.
     */
    public void setElementsAndContinue(ArrayList<HashMap<String, Object>> retrievedElements, ArrayList<HashMap<String, Object>> retrievedSections) {
        elements = retrievedElements;
        if (elements != null) {
            for (int i=0; i<elements.size(); i++)
                elements.get(i).put("listPosition", i);
        }
        UtilitiesClass.DebugLog("Set new elements from LCS: "+ elements);
        if (retrievedSections != null) {
            sections = retrievedSections;
        } else {
            sections = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("elementsCount", elements != null ? elements.size() : 0);
            sections.add(temp);
        }

        configureChild();
        // The child is shown once its content has been configured.
        childView.setVisibility(View.VISIBLE);
        // The child is added to mainLayout only while firstRun is still set, using the same
        // placement as configureView, which skipped the child for local sources.
        if (firstRun) {
            if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                childView.setLayoutParams(params);
                childView.setId(R.id.childView);
                mainLayout.addView(childView);
                if (navigationBarLayout != null)
                    navigationBarLayout.bringToFront();
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                if (navigationBarLayout != null)
                    params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                childView.setLayoutParams(params);
                childView.setId(R.id.childView);
                mainLayout.addView(childView);
            }
        }
        refreshElements();
        // The source is released once its results have been applied.
        cs = null;
    }
    public void pv_(ArrayList<String> args) {
        String video_path = args.get(0);
        // For YouTube paths the id is the v query parameter, or else the last path segment,
        // without a leading '-'; a v parameter of "-abc" gives "abc". The vnd.youtube scheme is
        // tried first, and if no installed activity resolves it, VideoPlayer gets a link found
        // through parseYouTube. Vimeo paths go to VimeoPlayer, and all others go to VideoPlayer
        // directly.
        if (video_path.contains("youtube")) {
            Uri videoUri = Uri.parse(video_path);
            String videoID = videoUri.getQueryParameter("v");
            if (videoID == null)
                videoID = videoUri.getLastPathSegment();
            if (videoID.startsWith("-"))
                videoID = videoID.substring(1);
            Intent i;

            Uri uri = Uri.parse("vnd.youtube:" + videoID);



            i = new Intent(Intent.ACTION_VIEW, uri);
            List<ResolveInfo> list =  parentActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() == 0) {
                i = new Intent(parentActivity, VideoPlayer.class);
                i.putExtra("videoLink", UtilitiesClass.parseYouTube("http://gdata.youtube.com/feeds/api/videos?q=" + videoID +"&fields=entry(media:group(media:content))"));
            }
            startActivity(i);
        } else if (video_path.contains("vimeo")) {
            Intent i = new Intent(parentActivity, VimeoPlayer.class);
            i.putExtra("videoLink", video_path);
            startActivity(i);
        } else {
            Intent i = new Intent(parentActivity, VideoPlayer.class);
            i.putExtra("videoLink", video_path);
            startActivity(i);
        }
    }


    /*********************************************************/
    /***********************   TRACKING   **********************/

    public boolean shouldAutorefresh() { return true; };
    /**
     * Marks the view as backgrounded, stores the time for exitBackground, and pauses any ads.
     */
    public void enterBackground() {
        backgrounded = true;
        latestBackgroundEntry = System.currentTimeMillis();
        if (adManager != null) {
            adManager.pauseAds();
        }
    }
    public void exitBackground() {
        backgrounded = false;
        if (latestBackgroundEntry != -1) {
            // Minutes away are compared with configs "ct" (default GlobalSettings.cacheTimeout). A
            // refresh also needs "roa" yes and a connection. For example, 12 minutes away with ct
            // 10 refreshes, and 8 minutes does not.
            if (shouldAutorefresh() && ((System.currentTimeMillis()-latestBackgroundEntry)/60000.0f) >  getVarValueInteger(configs, configs, "ct", GlobalSettings.cacheTimeout))  {
                    if (getVarValueString(configs, configs, "roa", "no").equals("yes") && UtilitiesClass.internetConnected(parentActivity))
                        refresh(true);
            }
            // Every return from the background after the first pause logs a page view.
            trackAnalytics();
        }
        if (adManager != null) {
            adManager.resumeAds();
        }
    }
    public void trackAnalytics() {
        // Page views are counted unless "logpv" is no. When analytics is "flurry" and a title
        // exists, FlurryAgent also records a page view and an event named after the title.
        if (getVarValueString(configs, configs, "logpv", "yes").equals("yes")) {
            GlobalSettings.currentSession.addPages(avi);
            if (GlobalSettings.analytics != null && configs.get("title") != null) {
                if (GlobalSettings.analytics.equals("flurry")) {
                    FlurryAgent.onPageView();
                    FlurryAgent.logEvent(configs.get("title").toString());
                }
            }
        }
    }


    public void analyticsReceived(ArrayList<String> information) {
    }


    /***************************************/
    /***********   FAVORITES   ***********/
    /***************************************/

    @SuppressWarnings("unchecked")
    public void fav(ArrayList<String> param) {

        // Adds the first element as a favourite. The image comes from "i"; the title from the
        // element, else configs; the text from "d", else from "content" with HTML removed, else
        // the title. Items are matched by "itm", so elements must be non-empty.
        HashMap<String, Object> data = elements.get(0);
        String simg = getVarValueString(data, data, "i", "");
        String stitle = getVarValueString(data, configs, "title", "");
        String stext = "";
        if (data.get("d") != null)
            stext = getString(data, "d");
        else if (data.get("content") != null)
            stext = Html.fromHtml(getString(data, "content")).toString();
        if (stext.length() == 0)
            stext = stitle;
        String sitem = getVarValueString(data, data, "itm", "");

        ArrayList<HashMap<String, Object>> favs;
        try {
            // Favourites are kept serialized under appc_favs. With no stored value, the serialized
            // empty list is used as the default, and an IOException also starts from an empty
            // list.
            favs =  (ArrayList<HashMap<String, Object>>)ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_favs", ObjectSerializer.serialize(new ArrayList<HashMap<String, Object>>())));
        } catch(IOException e) {
            favs = new ArrayList<HashMap<String, Object>>();
        }
        boolean alreadyFavd = false;
        for (HashMap<String, Object> map:favs) {
            // Each stored favourite needs an "itm" value for getString; newFav below always stores
            // one, even if it is empty.
            if (getString(map, "itm").equals(sitem)) {
                alreadyFavd = true;
                break;
            }
        }
        if (alreadyFavd) {

            ArrayList<String> alert = new ArrayList<String>();
            alert.add("Item already in your favorites list!");
            alert_(alert);

        } else {
            HashMap<String, Object> newFav = new HashMap<String, Object>();
            newFav.put("n", stitle);
            newFav.put("d", stext);
            newFav.put("a", getVarValueString(data, data, "a", ""));
            newFav.put("pr", getVarValueString(data, data, "pr", ""));
            newFav.put("prod", getVarValueString(data, data, "prod", ""));
            newFav.put("l", getVarValueString(data, data, "l", ""));
            newFav.put("n2", getVarValueString(data, data, "n2", ""));
            newFav.put("user", getVarValueString(data, data, "user", ""));
            newFav.put("li", getVarValueString(data, data, "li", ""));
            newFav.put("itm", sitem);
            newFav.put("content", getVarValueString(data, data, "content", ""));
            newFav.put("url", getVarValueString(data, data, "url", ""));
            if (!simg.equals(""))
                newFav.put("i", simg);
            favs.add(newFav);

            HashMap<String, Object> action = new HashMap<String, Object>();
            action.put("act", "favoriteditem");
            action.put("itemId", sitem);
            // Posts favoriteditem with the item id and no target view, then saves the list.
            GlobalSettings.xActionManager.postXActionWithData(action, null, false);

		    try {
		    	GlobalSettings.sharedPreferences.edit().putString("appc_favs", ObjectSerializer.serialize(favs)).commit();
		    } catch(IOException e) {
		    }

            ArrayList<String> alert = new ArrayList<String>();
            alert.add("Item added to favorites!");
            alert_(alert);
        }
    }




    /***************************************************/
    /******************   DIRECTIONS   *****************/

    public void dirl_l_(final ArrayList<String> args) {
        // args[0] and args[1] are the destination latitude and longitude. The position fix runs
        // off the UI thread while a HUD is shown, and the result is handed to dirll.
        HudManager.showHud(parentActivity);
        new Thread () {
            public void run() {
                // Looper.prepare gives the worker thread a message queue before getGPS runs on it.
                Looper.prepare();
                UtilitiesClass.Coordinates coords = UtilitiesClass.getGPS(parentActivity, 2);

                Message msg = Message.obtain();
                ArrayList<Object> toSend = new ArrayList<Object>();
                toSend.add(args);
                toSend.add(coords);
                msg.obj = toSend;
                dirll.sendMessage(msg);
            }
        }.start();
    }
    /**
     * Built with the fragment, so it handles messages on the thread that created the fragment. It
     * hides the HUD and opens a maps directions URL from the current position to the given
     * destination.
     */
    private Handler dirll = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage (Message msg) {
            HudManager.hideHud();
            ArrayList<String> args = (ArrayList<String>)((ArrayList<Object>)msg.obj).get(0);
            UtilitiesClass.Coordinates coords = (UtilitiesClass.Coordinates)((ArrayList<Object>)msg.obj).get(1);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?" +
                            "saddr=" + coords.getLatitude() + "," + coords.getLongitude() +
                            "&daddr=" + args.get(0) + "," + args.get(1) ));
            startActivity(intent);
        }
    };


    /***************************************************/
    /*******************   SPLASH  *******************/
    /***************************************************/

    @Override
    public void doneLoading() {
        // Acts only while the app is starting. Clearing startApp and splashActivity first means
        // later controllers neither register as delegates nor fade the splash again.
        if (GlobalSettings.startApp) {
            GlobalSettings.startApp = false;
            GlobalSettings.splashActivity = null;
            final Animation myFadeOutAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fadeoutanimation);
            myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    tempLayout.removeView(splashHolder);
                    UtilitiesClass.statusBar(parentActivity, GlobalSettings.statusBar);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            splashHolder.postDelayed(new Runnable() {
                public void run() {
                    splashHolder.startAnimation(myFadeOutAnimation);
                }
            },GlobalSettings.splashTimeout*1000);
        }
    }

    /*************************************************/
    /**************   LOCAL NOTIFICATIONS   **************/

    @SuppressWarnings("unchecked")
    public void spn_d_b_(ArrayList<String> args) {
        // Arguments are the message, a time in "yyyy-MM-dd HH:mm:ss" form, and minutes of lead.
        // The alarm time adds getTimezone hours and subtracts the lead; for example, 18:00 with an
        // offset of 2 and a lead of 5 gives 19:55.
        Intent intent = new Intent(parentActivity, AlarmReceiver.class);
        intent.putExtra("alarm_message", args.get(0));
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date data = dateFormat.parse(args.get(1));
            Calendar cal = Calendar.getInstance();
            cal.setTime(data);
            cal.add(Calendar.HOUR_OF_DAY, UtilitiesClass.getTimezone());
            cal.add(Calendar.MINUTE, -Integer.parseInt(args.get(2)));
            // The truncated millisecond count serves as both the PendingIntent request code and
            // the saved uid. rpn_ rebuilds a matching PendingIntent from the uid, which works
            // because extras are not part of intent matching.
            int reqCode = (int) System.currentTimeMillis();
            intent.putExtra("uid", String.valueOf(reqCode));
            PendingIntent sender = PendingIntent.getBroadcast(parentActivity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

            ArrayList<LCSNotifications.LocalNotification> notifs;
            try {
                // Scheduled notifications are kept serialized under appc_notifs. fireDate is the
                // alarm time and finalDate the parsed time.
                notifs = (ArrayList<LCSNotifications.LocalNotification>)ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_notifs", ObjectSerializer.serialize(new ArrayList<LCSNotifications.LocalNotification>())));
            } catch(IOException e) {
                notifs = new ArrayList<LCSNotifications.LocalNotification>();
            }
            LCSNotifications.LocalNotification temp = new LCSNotifications.LocalNotification();
            temp.alertBody = args.get(0);
            temp.fireDate = cal.getTime();
            temp.finalDate = data;
            temp.uid = String.valueOf(reqCode);

            notifs.add(temp);
            try {
                GlobalSettings.sharedPreferences.edit().putString("appc_notifs", ObjectSerializer.serialize(notifs)).commit();
            } catch(IOException e) {
            }
        } catch (ParseException e) {
            // A time that cannot be parsed only logs a message; no alarm is set and nothing is
            // stored.
            UtilitiesClass.DebugLog("Cannot set local push notification: "+e);
        }
    }
    @SuppressWarnings("unchecked")
    public void rpn_(ArrayList<String> args) {
        try {
            // Cancels the alarm whose uid equals args[0], removes that entry, and rewrites the
            // stored list.
            ArrayList<LCSNotifications.LocalNotification> elements = (ArrayList<LCSNotifications.LocalNotification>)ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_notifs", null));
            if (elements != null) {
                for (LCSNotifications.LocalNotification aNotif:elements) {
                    if (aNotif.uid.equals(args.get(0))) {
                        Intent intent = new Intent(parentActivity, AlarmReceiver.class);
                        intent.putExtra("alarm_message", aNotif.alertBody);
                        PendingIntent sender = PendingIntent.getBroadcast(parentActivity, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager)parentActivity.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(sender);
                        elements.remove(aNotif);
                        try {
                            GlobalSettings.sharedPreferences.edit().putString("appc_notifs", ObjectSerializer.serialize(elements)).commit();
                        } catch(IOException e) {
                        }
                        // The break is required: removing from the list during the for-each would
                        // make the next iteration throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            UtilitiesClass.DebugLog("Notifications Parsed Elements Error: "+e.getMessage());
        }
    }
    /**
     * Schedules a notification for the selected element from its "n" and "dt", args[0] minutes
     * early. An element without "dt" gets an alert instead, and nothing happens when no item is
     * selected.
     */
    public void spn_(ArrayList<String> args) {
        if (selectedItem >= 0) {
            HashMap<String, Object> current = elements.get(selectedItem);
            if (current.get("dt") == null){
                ArrayList<String> arg = new ArrayList<String>();
                arg.add("No date associated with item");
                alert_(arg);
            } else {
                ArrayList<String> arg = new ArrayList<String>();
                arg.add(""+current.get("n"));
                arg.add(""+current.get("dt"));
                arg.add(args.get(0));
                spn_d_b_(arg);
            }
        }
    }
    /**
     * Shorthand for spn_ with a 5-minute lead.
     */
    public void spn(ArrayList<String> args) {
        ArrayList<String> arg = new ArrayList<String>();
        arg.add("5");
        spn_(arg);
    }

    /***************************************************/
    /********************   STORE   ********************/
    /***************************************************/
    public void sswt_i_d_(ArrayList<String> args) {
        // Opens the store window only when billing is enabled; otherwise an alert explains that
        // purchases are unavailable.
        if (GlobalSettings.billingEnabled) {
            StoreWindow sw = new StoreWindow(parentActivity, args);
            sw.show();
        } else {
            ArrayList<String> alert = new ArrayList<String>();
            alert.add("Cannot make purchases on this device!");
            alert_(alert);
        }
    }
    /**
     * Arguments are the product, uses and until. Both values are stored in secured storage under
     * the product, the pending storeAction is run against its own target, and purchases are then
     * confirmed.
     */
    public void activateProduct_uses_until_receipt_(ArrayList<String> args) {
        String product = args.get(0);
        String uses = args.get(1);
        String until = args.get(2);
        SecuredStorage.putSecuredBundle(product, "uses", uses);
        SecuredStorage.putSecuredBundle(product, "until", until);
        if (GlobalSettings.storeAction != null)
            new ActionManager().performAction(GlobalSettings.storeAction, GlobalSettings.storeAction.target);
        BillingController.confirmPurchases(parentActivity);
    }
    /**
     * Removes the product's stored bundle and confirms purchases.
     */
    public void deactivateProduct_(ArrayList<String> args) {
        SecuredStorage.removeSecuredBundle(args.get(0));
        BillingController.confirmPurchases(parentActivity);
    }

    /***************************************************/
    /*******************   USER MANAGEMENT   *******************/
    /***************************************************/
    public void login(ArrayList<String> args) {
        SocialLoginDialog soc = new SocialLoginDialog(parentActivity);
        soc.show();
    }
    /**
     * Logs in the first adapter whose uidName equals args[0]. lo_ and tl_ match the same way, and
     * tl_ picks logout or login from isLogged.
     */
    public void li_(ArrayList<String> args) {
        for (UserManagerAdapter adapter:GlobalSettings.userManager.adapters) {
            if (adapter.uidName().equals(args.get(0))) {
                adapter.login();
                break;
            }
        }
    }
    public void lo_(ArrayList<String> args) {
        for (UserManagerAdapter adapter:GlobalSettings.userManager.adapters) {
            if (adapter.uidName().equals(args.get(0))) {
                adapter.logout();
                break;
            }
        }
    }
    public void tl_(ArrayList<String> args) {
        for (UserManagerAdapter adapter:GlobalSettings.userManager.adapters) {
            if (adapter.uidName().equals(args.get(0))) {
                if (adapter.isLogged)
                    adapter.logout();
                else
                    adapter.login();
                break;
            }
        }
    }
    /**
     * Passes args[1] first and args[0] second to setUserInfo. setUserInfo_forKey_ is the same
     * action under a longer name.
     */
    public void sud_k_(ArrayList<String> args) {
        GlobalSettings.userManager.setUserInfo(args.get(1), args.get(0));
    }

    public void setUserInfo_forKey_(ArrayList<String> args) {
        sud_k_(args);
    }
    /**
     * Arguments are title, text, url, image and provider. The shorter share variants pass null for
     * the provider and, where absent, the image.
     */
    public void share_t_u_i_s_(ArrayList<String> args) {
        HashMap<String, Object> shareItem = new HashMap<String, Object>();
        shareItem.put("provider", args.get(4));
        shareItem.put("title", args.get(0));
        shareItem.put("text", args.get(1));
        shareItem.put("url", args.get(2));
        shareItem.put("itemimage", args.get(3));
        GlobalSettings.userManager.loginAndExecuteShare(shareItem);
    }
    public void share_t_u_(ArrayList<String> args) {
        HashMap<String, Object> shareItem = new HashMap<String, Object>();
        shareItem.put("provider", null);
        shareItem.put("title", args.get(0));
        shareItem.put("text", args.get(1));
        shareItem.put("url", args.get(2));
        shareItem.put("itemimage", null);
        GlobalSettings.userManager.loginAndExecuteShare(shareItem);
    }
    public void share_t_u_i_(ArrayList<String> args) {
        HashMap<String, Object> shareItem = new HashMap<String, Object>();
        shareItem.put("provider", null);
        shareItem.put("title", args.get(0));
        shareItem.put("text", args.get(1));
        shareItem.put("url", args.get(2));
        shareItem.put("itemimage", args.get(3));
        GlobalSettings.userManager.loginAndExecuteShare(shareItem);
    }


    /**
     * Opens the search dialog with a search x-action carrying this view's avi and resource name.
     * advsearch differs only in the act value.
     */
    public void search(ArrayList<String> args) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "search");
        xAction.put("avi", configs.get("avi"));
        xAction.put("xmlname", paramXml);
        SearchDialog searchDialog = new SearchDialog(parentActivity, xAction);
        searchDialog.show();
    }
    public void advsearch(ArrayList<String> args) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "advsearch");
        xAction.put("avi", configs.get("avi"));
        xAction.put("xmlname", paramXml);
        SearchDialog searchDialog = new SearchDialog(parentActivity, xAction);
        searchDialog.show();
    }
    /**
     * Passes the three arguments to putDataToGID in reverse order.
     */
    public void s_k_gid_(ArrayList<String> args) {
        UtilitiesClass.putDataToGID(args.get(2), args.get(1), args.get(0));
    }

    /**
     * Collects the menu entries whose "mid" equals args[0] and that have a "t". No dialog opens
     * when menuElements is null; when nothing matches, the dialog is given an empty list.
     */
    public void menu_(ArrayList<String> args) {
        String mid = args.get(0);
        ArrayList<HashMap<String,Object>> menuOptions = null;
        if (menuElements != null) {
            menuOptions = new ArrayList<HashMap<String, Object>>();
            for (HashMap<String,Object> element:menuElements) {
                if (getVarValueString(element, element, "mid", "empty").equals(mid)) {
                    if (!getVarValueString(element, element, "t", "empty").equals("empty"))
                        menuOptions.add(element);
                }
            }
        }
        if (menuOptions != null) {
            MenuDialog md = new MenuDialog(parentActivity, this, menuOptions);
            md.show();
        }
    }

    /**
     * Posts a devAct x-action with the current view as target.
     */
    public void mihaiAct(ArrayList<String> args) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "devAct");
        GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
    }
}
