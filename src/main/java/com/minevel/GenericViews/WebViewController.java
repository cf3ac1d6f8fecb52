/*
 * Shows one element of a larger set in an Android WebView. Depending on the config key "show", it
 * either builds an HTML page from the element's content, title, image and styling keys, or loads
 * the element's URL. Links starting with "minevel-act" become ActionManager actions aimed back at
 * this controller; named methods such as fp, b, getdata_ and share_ handle them, and page script
 * gets results through dispatched DOM events. The element shown is always elements.get(0);
 * configureChild reads the font limits and then calls setupView. hereOnce and progressVisible
 * carry the spinner state between progress callbacks, and requestMade decides whether dataLoaded
 * goes to the page or to the superclass.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the gesture listener for its own SimpleGestureFilter, so swipes arrive in onSwipe.
 */
public class WebViewController extends GenericViewController implements SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Registered with page script under the name "orientation" on KitKat and later, so a page can
	 * ask for the current layout at any time instead of waiting for an event.
	 */
	public class Orientation {
		@JavascriptInterface
		public String getOrientation()
		{
			return GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait";
		}
	}
	
	/**
	 * Sizes are in pixels and move in steps of 2. configureChild reads them from "ifs", "minfs"
	 * and "maxfs", with defaults 14, 8 and 20.
	 */
	int fontSize;						// font size (configs)
	int maxFontSize;
	int minFontSize;
	
	/**
	 * webView is the view shown now, and initializeChild replaces it. oldWebView holds the
	 * outgoing view only while a swipe is running.
	 */
	WebView webView = null;
	WebView oldWebView = null;
	
	/**
	 * Set by the first progress report below 100, so the start-of-load branch runs once per load.
	 * The finishing branch clears it again.
	 */
	boolean hereOnce = false;
	
	public SimpleGestureFilter detector = null;
	
	/**
	 * Kept so that configureChild can give a newly made spinner the state the current load already
	 * has.
	 */
	boolean progressVisible = false;
	/**
	 * Set by getdata_ and cleared by dataLoaded once the result has been passed to the page.
	 */
	boolean requestMade = false;
	
	public WebViewController(Intent parentIntent) 
	{
		super(parentIntent);
	}
	
	/**
	 * Builds a new WebView, stores it in webView and returns it. onSwipe depends on that
	 * reassignment to switch which view setupView loads into.
	 */
	public View initializeChild()
	{
		webView = new WebView(parentActivity);
		// Swipe paging is only on when config "sw" is "yes"; the default is "no".
		if (getVarValueString(configs,configs,"sw","no").equals("yes"))
			detector = new SimpleGestureFilter(parentActivity,this);
		if (GlobalSettings.testMode)
			webView.getSettings().setAppCacheEnabled(false);					
		// JavaScript must be on, because the font, embed-width and event code below all run as
		// javascript: URLs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setPluginsEnabled(true);

		if (getVarValueString(configs,configs,"flash","no").equals("yes"))
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		else
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		// from KitKat on, the page's script reaches only the annotated method, not the object's class
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webView.addJavascriptInterface(new Orientation(), "orientation");
		
		// Sends a page's alert() text to alert_ as its only parameter. Confirming the result lets
		// the page script go on, and returning true keeps WebView from showing its own dialog.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override 
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				ArrayList<String> params = new ArrayList<String>();
				params.add(message);
				alert_(params);
				result.confirm();
				return true;
			}
			
		      // For reports 10, 50, 80, 100: 10 starts a load (sets the "b"/"f" disable state from
		      // history and shows the spinner). 50 matches neither branch. 80 and 100 each run the
		      // finishing branch.
		      public void onProgressChanged(WebView view, int progress) 
		      {
		    	  if (progress < 100 && !hereOnce)
		    	  {
		    		  if (!view.canGoBack())
		    			  addDisable("b");
		    		  else
		    			  removeDisable("b");
		    		  if (!view.canGoForward())
		    			  addDisable("f");
		    		  else
		    			  removeDisable("f");
		    		  
		    		  setEnabledNavigationBarProgress(true);
		    		  hereOnce = true;
		    		  progressVisible = true;
		    	  }
		    	  else if (progress > 70)
		    	  {
		    		  // Zoom is only switched on for URL pages ("show" absent or "url"). Pinch
		    		  // zoom works, but the on-screen buttons are hidden: through settings above
		    		  // GINGERBREAD_MR1, and on older systems by disabling the ZoomControls
		    		  // widget.
		    		  if (getVarValueString(configs,configs,"show","empty").equals("empty") ||
	    				 getVarValueString(configs,configs,"show","empty").equals("url"))
		    		  {
		    			  webView.getSettings().setSupportZoom(true);
		    			  webView.getSettings().setBuiltInZoomControls(true);
		    			  
		    			  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		    				  webView.getSettings().setDisplayZoomControls(false);
		    			  else
		    			  {
		    				  webView.getZoomControls().setEnabled(false);
		    				  webView.getZoomControls().setVisibility(View.GONE);		    				  
		    			  }
		    		  }
		    		  
		    		  // With "rtitle" set to "yes" the bar shows the page's own title; otherwise
		    		  // it shows the configured title, or "" if there is none.
		    		  if (getVarValueString(configs,configs,"rtitle","no").equals("yes"))
		    			  setNavigationBarTitle(webView.getTitle());
		    		  else
		    			  setNavigationBarTitle(getVarValueString(configs, configs, "title","")); 	
		    		  
		    		  // Injected script sets the width of every embed and object element on the
		    		  // page to 280.
		    		  webView.loadUrl("javascript:var embeds=document.getElementsByTagName('embed'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");		    		  
		    		  webView.loadUrl("javascript:var embeds=document.getElementsByTagName('object'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
		    		  setEnabledNavigationBarProgress(false);
		    		  
		    		  // Only re-enables here; disabling at load start is done by the first branch.
		    		  if (view.canGoBack())
		    			  removeDisable("b");
		    		  if (view.canGoForward())
		    			  removeDisable("f");
		    		  
		    		  hereOnce = false;
		    		  progressVisible = false;
		    	  }
		      }
		 });
		
		webView.setWebViewClient(new WebViewClient() {
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.startsWith("minevel-act"))
				{
					ActionManager.Action act = new ActionManager.Action();
	            	Uri myUri = Uri.parse(url);
					
					if (myUri.getHost() != null)
						act.action = myUri.getHost().replace(".", "_");
					
					if (myUri.getQuery() != null)
					{
						act.params = myUri.getQuery().replace("%20", " ");
						if (!act.action.endsWith("_"))
							act.action += "_";
					}
					
					// The action is aimed at this controller, so its action name is dispatched
					// against this class's methods.
					act.target = WebViewController.this;
					
					ActionManager am = new ActionManager();
					am.performAction(act);
					
				}
					else
						view.loadUrl(url); // <-- Does anyone know why launching it again is necessary??
				
			    // Returning true means WebView never handles the URL itself. That is why ordinary
			    // links are passed to loadUrl above, which keeps them opening in this view.
			    return true;
			}
			// Load errors only show a short toast built from WebView's description; the page is
			// left as it is.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				String summary = "Oh no! " + description;
				Toast.makeText(parentActivity, summary, Toast.LENGTH_SHORT).show();
			}
		    
	    });
	    
        webView.requestFocus(View.FOCUS_DOWN);
        // Takes focus back on touch-down or touch-up when the view has lost it. Returning false
        // lets WebView still handle the touch as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
	    
		
		return webView;
	}
	
	/**
	 * Builds and returns a configured WebView without storing it in the field or making a gesture
	 * detector. Inside the callbacks, webView means this local view. Unlike initializeChild, it
	 * also sets the fading edge from "bnc", runs the finishing branch only at exactly 100, and
	 * adds no trailing "_" to actions that have a query.
	 */
	public WebView newWebView()
	{
		// This is basically a repeat of initializeChild.
		
		WebView webView = new WebView(parentActivity);
		if (GlobalSettings.testMode)
			webView.getSettings().setAppCacheEnabled(false);					
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setPluginsEnabled(true);

		if (getVarValueString(configs,configs,"flash","no").equals("yes"))
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		else
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webView.addJavascriptInterface(new Orientation(), "orientation");
		
		// "bnc" at its default "no" turns the vertical fading edge off.
		if (getVarValueString(configs,configs,"bnc","no").equals("no"))
			webView.setVerticalFadingEdgeEnabled(false);
		else
			webView.setVerticalFadingEdgeEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override 
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				ArrayList<String> params = new ArrayList<String>();
				params.add(message);
				alert_(params);
				result.confirm();
				return true;
			}
			
			public void onProgressChanged(WebView view, int progress) 
			{
				if (progress < 100 && !hereOnce)
				{
					if (!view.canGoBack())
						addDisable("b");
					else
						removeDisable("b");
					if (!view.canGoForward())
						addDisable("f");
					else
						removeDisable("f");

					setEnabledNavigationBarProgress(true);
					hereOnce = true;
					progressVisible = true;
				}
				else if (progress == 100)
				{
					if (getVarValueString(configs,configs,"show","empty").equals("empty") ||
							getVarValueString(configs,configs,"show","empty").equals("url"))
					{
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);

						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
							webView.getSettings().setDisplayZoomControls(false);
						else
						{
							webView.getZoomControls().setEnabled(false);
							webView.getZoomControls().setVisibility(View.GONE);		    				  
						}
					}

					if (getVarValueString(configs,configs,"rtitle","no").equals("yes"))
						setNavigationBarTitle(webView.getTitle());
					else
						setNavigationBarTitle(getVarValueString(configs, configs, "title","")); 	

					webView.loadUrl("javascript:var embeds=document.getElementsByTagName('embed'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");		    		  
					webView.loadUrl("javascript:var embeds=document.getElementsByTagName('object'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
					setEnabledNavigationBarProgress(false);

					if (view.canGoBack())
						removeDisable("b");
					if (view.canGoForward())
						removeDisable("f");

					hereOnce = false;
					progressVisible = false;
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("minevel-act"))
				{
					ActionManager.Action act = new ActionManager.Action();
					Uri myUri = Uri.parse(url);

					if (myUri.getHost() != null)
						act.action = myUri.getHost().replace(".", "_");
					if (myUri.getQuery() != null)
						act.params = myUri.getQuery().replace("%20", " ");

					act.target = WebViewController.this;

					ActionManager am = new ActionManager();
					am.performAction(act);
				}
				else
					view.loadUrl(url); // <-- Does anyone know why launching it again is necessary??

				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				String summary = "Oh no! " + description;
				Toast.makeText(parentActivity, summary, Toast.LENGTH_SHORT).show();
			}

		});

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});


		return webView;
	}
	
	/**
	 * For URL pages it first adds a navigation-bar spinner, then reads the font limits. It makes
	 * sure elements has a first entry, then builds the page through setupView.
	 */
	public void configureChild() 
	{
		if (getVarValueString(configs,configs,"show","empty").equals("empty") ||
			getVarValueString(configs,configs,"show","empty").equals("url"))
		{
			ProgressBar progressbar = new android.widget.ProgressBar(parentActivity);
			// Tints the spinner drawable with the contrast color of the "nbt" bar color (default
			// "6e85a2") through a LightingColorFilter.
			LightingColorFilter lcf = new LightingColorFilter(
					UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs,configs,"nbt","6e85a2"))), 0xCCCCCCCC);
			Drawable d = getResources().getDrawable(R.drawable.my_progress_indeterminate);
			d.setColorFilter(lcf);
			progressbar.setIndeterminateDrawable(d);
			
			RelativeLayout.LayoutParams lp;
			// The spinner is 32x32 on retina-class screens and 20x20 otherwise, centered
			// vertically at the left with a 5-pixel margin.
			if (ImageUtilities.hasRetina())
				lp = new RelativeLayout.LayoutParams(32,32);
			else
				lp = new RelativeLayout.LayoutParams(20,20);
			
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_LEFT);
			lp.setMargins(5, 0, 0, 0);
			progressbar.setId(android.R.id.progress);
			progressbar.setLayoutParams(lp);
			
			addNavigationBarProgress(progressbar);
			setEnabledNavigationBarProgress(progressVisible);
		}
		
		fontSize = getVarValueInteger(configs, configs, "ifs", 14);
		minFontSize = getVarValueInteger(configs, configs, "minfs", 8);
		maxFontSize = getVarValueInteger(configs, configs, "maxfs", 20);
		
		// setupView reads elements.get(0), so a missing or empty list is given a copy of
		// parentElement. putAll makes a new map that shares its values, so setupView's puts do not
		// change parentElement itself.
		if (elements == null && parentElement != null)
		{
			elements = new ArrayList<HashMap<String,Object>>();
			HashMap<String,Object> temp = new HashMap<String, Object>();
			temp.putAll(parentElement);
			elements.add(0,temp);
		}
		
		if (elements != null && elements.size() == 0 && parentElement != null)
		{
			HashMap<String,Object> temp = new HashMap<String, Object>();
			temp.putAll(parentElement);
			elements.add(0,temp);
		}
		setupView();
	}
	
	/**
	 * Fills in the element first: "title" from "n" when missing, "i" replaced by "li", and, when
	 * "retitle" is "yes", the configured title replaced by the element's. Then a "show" value
	 * other than "url" builds HTML, "url" loads the element's url, and a missing "show" raises an
	 * alert.
	 */
	@SuppressWarnings("unchecked")
	public void setupView()
	{
		HashMap<String,Object> element = elements.get(0);
		if (getVarValueString(element, element, "title", "empty").equals("empty") && 
				!getVarValueString(element, element, "n", "empty").equals("empty"))
			element.put("title",getString(element,"n"));
		if (!getVarValueString(element, element, "li", "empty").equals("empty"))
			element.put("i",getString(element,"li"));
		if (getVarValueString(element, element, "retitle", "no").equals("yes") && !getVarValueString(element, element, "title", "empty").equals("empty"))
			configs.put("title", getString(element,"title"));
		
		if (!getVarValueString(configs, configs, "show", "empty").equals("empty") &&
			!getVarValueString(configs, configs, "show", "empty").equals("url"))
		{
			String content = "";

			if (!getVarValueString(element, element, "content", "empty").equals("empty"))
				content = getString(element,"content");

			boolean removeFontSize = false;
			// If any button's action is "fp" or "fm", every "font-size" in the content becomes
			// "old-font-size". Browsers ignore the unknown property, so the body size set by those
			// buttons takes over.
			if (buttons != null)
			{
				for (HashMap<String,Object> button : buttons)
				{
					if (getVarValueString(button, button, "a", "empty").equals("fp") ||
							getVarValueString(button, button, "a", "empty").equals("fm"))
						removeFontSize = true;
				}

				if (removeFontSize)
					content = content.replaceAll("font-size", "old-font-size");
			}

			String atitle = getVarValueString(element, element, "title", "empty");
			if (atitle.equals("empty"))
				atitle = getVarValueString(configs,configs,"title","");

			String ftitle = "";
			// Any "showt" value except "no" adds the title as a heading inside the content div.
			if (!getVarValueString(configs,configs,"showt","no").equals("no"))
				ftitle = "<h1 class='appc-title'>" + atitle + "</h1>";

			String image = null;
			if (!getVarValueString(element, element, "i", "empty").equals("empty"))
				image = getString(element,"i");

			// The background image is loaded here only to get its pixel width and height for the
			// bgStretcher call.
			SoftReference<Bitmap> bi = null;
			if (configs.get("bi") != null)
				bi = ImageUtilities.imageNamed(parentActivity, getString(configs,"bi"));

			boolean useJquery = false;
			// jQuery is on unless "jquery" is set to something other than "yes". The script and
			// bgStretcher files are relative names, found under the asset base URL used below.
			if (getVarValueString(configs, configs, "jquery", "yes").equals("yes"))
				useJquery = true;

			String jquery = "";
			if (useJquery)
				jquery = "<script src='jquery-1.7.2.min.js'></script>";

			String bgimg;
			if (configs.get("bi") != null && useJquery)
				bgimg = "<link rel='stylesheet' href='bgstretcher.css' /><script src='bgstretcher.js'></script><script>$(document).ready(function(){$('" + getVarValueString(configs, configs, "biid", "body") + "').bgStretcher({images: ['" + getString(configs,"bi") + "'], imageWidth: " + bi.get().getWidth() + ", imageHeight: " + bi.get().getHeight() + "});});</script>";
			else
				bgimg = "";

			String cssbc;
			// An explicit "bc" color wins over "clear". "clear" set to "yes" gives the body a
			// fully transparent background.
			if (configs.get("bc") != null)
				cssbc = "<style>body {background-color:" + getString(configs,"bc") + ";}</style>";
			else if (getVarValueString(configs, configs, "clear", "no").equals("yes"))
				cssbc = "<style>body {background-color:rgba(0,0,0,0);}</style>";
			else
				cssbc = "";

			String scripts = jquery + bgimg + cssbc;

			// Page order: title, scripts, a viewport fixed at width 320 with user scaling off, the
			// body font size from fontSize, and then the configured "css" inside the same style
			// block.
			String html =
					"<html>" +
							"<head>" +
							"<title>" + atitle +  "</title>" +
							scripts +
							"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/>" +
							"<style type=\"text/css\">body {font-size: " + fontSize + "px;} ";

			html += getVarValueString(configs, configs, "css", "") + "</style>" +
					"</head><body><div id='appc-header'></div><div id='appc-content'>" +
					ftitle;
			// The image is added only when "showi" is "yes" and the element has an "i" or "li"
			// value.
			html += (getVarValueString(configs, configs, "showi", "no").equals("yes") && image != null ?("<div id='appc-image'><img src='" + image + "' /></div>") :"");
			html += content + "</div><div id='appc-footer'></div></body></html>";				      	  		    		  

			UtilitiesClass.DebugLog(html);
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null); 
		}
		else if (!getVarValueString(configs, configs, "show", "empty").equals("empty"))
		{
			String url = getVarValueString(element,element,"url","");
			// Only values starting with "http" are fetched. Anything else is treated as HTML
			// markup and shown with the asset base URL.
			if (url.startsWith("http"))
				webView.loadUrl(url);		
			else
				webView.loadDataWithBaseURL("file:///android_asset/", url, "text/html", "UTF-8", null);
		}
		else
		{
			ArrayList<String> params = new ArrayList<String>();
			params.add("No page to load!");
			alert_(params);
		}
		
		// Pairs with the transparent CSS body, so whatever is behind the view shows through.
		if (getVarValueString(configs, configs, "clear", "no").equals("yes"))
			webView.setBackgroundColor(Color.TRANSPARENT);

	}
	
	/**
	 * Example with max 20: 14 to 16 re-enables "fm"; 18 to 20 disables "fp". The new size is
	 * applied live to the body style through script.
	 */
	public void fp(ArrayList<String> params)
	{
		fontSize += 2;
		webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + fontSize + "px';");
		
		if (fontSize >= maxFontSize)
		{
			addDisable("fp");
		}
		else
			removeDisable("fm");
	}

	/**
	 * Example with min 8: 12 to 10 re-enables "fp"; 10 to 8 disables "fm".
	 */
	public void fm(ArrayList<String> params)
	{
		fontSize -= 2;
		webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + fontSize + "px';");
	
		if (fontSize <= minFontSize)
		{
			addDisable("fm");
		}
		else
			removeDisable("fp");
	}

	/**
	 * Steps through the sizes in a loop. With defaults 8 and 20: 18 to 20 disables "fp" and
	 * enables "fm"; 20 to 22 is above the max, so it wraps to 8, disables "fm" and enables "fp"; 8
	 * to 10 re-enables "fm".
	 */
	public void fa(ArrayList<String> params)
	{
		fontSize += 2;
		
		if (fontSize > maxFontSize)
		{
			fontSize = minFontSize;
			addDisable("fm");
			removeDisable("fp");
		}
		else if (fontSize + 2 > maxFontSize)
		{
			addDisable("fp");
			removeDisable("fm");
		}
		else if (fontSize == minFontSize + 2)
			removeDisable("fm");
		
		webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '" + fontSize + "px';");
	}
	
	public void r(ArrayList<String> params)
	{
		webView.reload();
	}

	/**
	 * b and f do nothing when there is no history in that direction. They share their names with
	 * the buttons that the progress callbacks enable and disable.
	 */
	public void b(ArrayList<String> params)
	{
		if (webView.canGoBack())
			webView.goBack();
	}

	public void f(ArrayList<String> params)
	{
		if (webView.canGoForward())
			webView.goForward();
	}
	
	/**
	 * Sends an 'appc-info' event to the document with orientation, platform and the view's current
	 * pixel size. Every value is set as a string.
	 */
	public void getinfo(ArrayList<String> params)
	{
		webView.loadUrl("javascript:var evObj = document.createEvent('HTMLEvents'); " +
                "evObj.initEvent( 'appc-info', true, true ); " +
                "evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; " +
                "evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; " +
                "evObj.width='" + webView.getWidth() + "'; " +
                "evObj.height='" + webView.getHeight() + "'; " +
                "document.dispatchEvent(evObj);");
	}
	
	/**
	 * params.get(0) names the resource to fetch. requestMade is set before the DataSource is built
	 * with this controller, so the result reaches the page and not the superclass.
	 */
	public void getdata_(ArrayList<String> params)
	{
		DataSource.DataRequest dr = new DataSource.DataRequest();
		dr.resource = params.get(0);
		dr.forceRefresh = true;
		dr.showHud = true;
		requestMade = true;
		new DataSource(this, dr);
	}
	
	/**
	 * Example: the content it's plus a newline is placed in the script as it\'s\n, so the quote
	 * and the line break cannot end the JS string early. A null content arrives as the text
	 * "null".
	 */
	public void dataLoaded(String contentString)
	{
		if (!requestMade)
			super.dataLoaded(contentString);
		else
		{
		// escape the data so it stays inside the single-quoted JS string
		String escapedData = String.valueOf(contentString).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		webView.loadUrl("javascript:var evObj = document.createEvent('HTMLEvents'); " +
                "evObj.initEvent( 'appc-datareceived', true, true ); " +
                "evObj.data='" + escapedData + "'; " +
                "evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; " +
                "evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; " +
                "evObj.width='" + webView.getWidth() + "'; " +
                "evObj.height='" + webView.getHeight() + "'; " +
                "document.dispatchEvent(evObj);");
		requestMade = false;
		}
	}
	
	/**
	 * Lists the config keys that configureChild reads for font sizes.
	 */
	public String[] padSettings()
	{
		return new String[]{"ifs","minfs","maxfs"};
	}

	/**
	 * A left swipe shows the parent's element at page+1 and a right swipe the one at page-1. A
	 * null from getElement means there is no neighbor, and nothing changes. The new element is put
	 * at the front of elements, so setupView shows it; the list grows with each swipe.
	 */
	public void onSwipe(int direction)
	{
		HashMap<String,Object> newPage;
		switch (direction)
		{
		case SimpleGestureFilter.SWIPE_LEFT:		// next page
			newPage = ((GenericViewController)parent).getElement(page+1);
			if (newPage != null)
			{
				elements.add(0,newPage);
				childView.setBackgroundColor(0xffffffff);
				oldWebView = webView;
				final WebView slidOut = oldWebView;	// oldWebView is let go before the slide ends
				Animation anim1 = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_left);
				anim1.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation anim1) {
							// The outgoing view stays in the layout until its slide-out ends, so
							// both views are visible during the change.
							mainLayout.removeView(slidOut);
						}

						public void onAnimationRepeat(Animation anim1) {
						}

						public void onAnimationStart(Animation anim1) {
						}
					});
				oldWebView.startAnimation(anim1);
				// initializeChild reassigns webView, so from here on webView is the incoming view,
				// with new listeners and a new detector. oldWebView still refers to the outgoing
				// one.
				childView = initializeChild();
				childView.setBackgroundColor(0xffffffff);
				RelativeLayout.LayoutParams childViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				childViewParams.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				childView.setLayoutParams(childViewParams);		
				setupView();
				mainLayout.addView(childView);
				page++;
				webView.startAnimation(AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_right));
				oldWebView = null;
			}
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:		// previous page
			newPage = ((GenericViewController)parent).getElement(page-1);
			if (newPage != null)
			{
				elements.add(0,newPage);
				childView.setBackgroundColor(0xffffffff);
				oldWebView = webView;
				final WebView slidOut = oldWebView;	// oldWebView is let go before the slide ends
				Animation anim1 = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_right);
				anim1.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation anim1) {
							mainLayout.removeView(slidOut);
						}

						public void onAnimationRepeat(Animation anim1) {
						}

						public void onAnimationStart(Animation anim1) {
						}
					});
				oldWebView.startAnimation(anim1);
				childView = initializeChild();
				childView.setBackgroundColor(0xffffffff);
				RelativeLayout.LayoutParams childViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				childViewParams.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
				childView.setLayoutParams(childViewParams);		
				setupView();
				mainLayout.addView(childView);
				// page changes only after the new view is built and added, so getElement above was
				// asked for the neighbor of the old page.
				page--;
				webView.startAnimation(AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_left));
				oldWebView = null;
			}
			break;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void fav(ArrayList<String> params)
	{
		// The shared text is "d" if present, otherwise the content with its markup removed,
		// otherwise the title.
		HashMap<String,Object> data = elements.get(0);
		String simg = getVarValueString(data,data,"i","");
		String stitle = getVarValueString(data,configs,"title","");
		String stext = "";
		if (data.get("d") != null)
			stext = getString(data,"d");
		else if (data.get("content") != null)
			stext = Html.fromHtml(getString(data,"content")).toString();
		if (stext.length() == 0)
			stext = stitle;
		String sitem = getVarValueString(data,data,"itm","");
		
		ArrayList<HashMap<String,Object>> favs;
		try {
			// Favorites are a serialized list stored under "appc_favs". A missing key becomes a
			// serialized empty list, and an IOException while reading starts from an empty list.
			favs = (ArrayList<HashMap<String,Object>>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_favs", ObjectSerializer.serialize(new ArrayList<HashMap<String,Object>>())));
		} catch (IOException e) {
			favs = new ArrayList<HashMap<String,Object>>();
		}
		
		boolean alreadyFavd = false;
		// Duplicates are found by "itm" alone. An element without "itm" is stored as "", so a
		// second such element counts as already saved.
		for (HashMap<String,Object> fav : favs)
		{
			if (getString(fav, "itm").equals(sitem))
			{
				alreadyFavd = true;
				break;
			}
		}
		
		if (alreadyFavd)
		{
		 	ArrayList<String> pars = new ArrayList<String>();
			pars.add(getVarValueString(configs,configs,"favat","Item already in your favorites list!"));
			alert_(pars);
		}
		else
		{
			HashMap<String,Object> newFav = new HashMap<String,Object>();
			
			newFav.put("n", stitle);
			newFav.put("d", stext);
			newFav.put("a","p:a:");
			newFav.put("pr",paramXml + "::");
			newFav.put("itm", sitem);
			newFav.put("content", getVarValueString(data,data,"content",""));
			newFav.put("url", getVarValueString(data,data,"url",""));
			if (!simg.equals(""))
				newFav.put("i", simg);
			
			UtilitiesClass.DebugLog(newFav.toString());
			
			favs.add(newFav);
			
			try {
				// The whole list is serialized again and written back with a blocking commit.
				GlobalSettings.sharedPreferences.edit().putString("appc_favs",ObjectSerializer.serialize(favs)).commit();
			} catch (IOException e) {
				
			}
			
			ArrayList<String> pars = new ArrayList<String>();
			pars.add(getVarValueString(configs,configs,"favt","Item added to favorites!"));
			alert_(pars);
		}
	}

    /**
     * Without a service name, share_ opens the share dialog.
     */
    public void share(ArrayList<String> params)
    {
        share_(null);
    }

	@SuppressWarnings("unchecked")
	public void share_(ArrayList<String> service)
	{

        HashMap<String,Object> data = elements.get(0);
        String stitle = null;
        String stext;

        // A URL of about:blank or a file: URL means the page was built here, so the element's url
        // is used if it has one. An element without any url shares GlobalSettings.appUrl, whatever
        // the view currently shows.
        String surl = webView.getUrl();
        if ((surl.equals("about:blank") || surl.contains("file:/")) && data.get("url") != null)
                        surl = getString(data, "url");
                else if (data.get("url") == null)
                        surl = GlobalSettings.appUrl;

        // For URL pages the longer of the page title and the element title wins; otherwise the
        // element title is used. The configured title is the fallback.
        if (getString(configs,"show").equals("url"))
        {        
                stitle = webView.getTitle();
                if (getString(data,"title").length() > stitle.length())
                	stitle = getString(data,"title");
        }
        else if (data.get("title") != null)
                stitle = getString(data,"title");
        if (stitle == null)
                stitle = getVarValueString(configs,configs,"title","");

        if (data.get("d") != null && data.get("d").toString().length() != 0)
                stext = getString(data,"d");
        else if (data.get("content") != null && data.get("content").toString().length() != 0)
                stext = Html.fromHtml(getString(data,"content")).toString();
        else
                stext = "";
        if (stext.length() == 0)
                stext = stitle;

        HashMap<String,Object> shareItem = new HashMap<String, Object>();
        shareItem.put("url", surl);
        shareItem.put("title", stitle);
        shareItem.put("text", stext);
        if (data.get("i") != null)
                shareItem.put("itemimage", data.get("i"));
        shareItem.put("itemid", elements.get(0).get("itm"));

        UtilitiesClass.DebugLog(shareItem.toString());

        // The service name in service.get(0) is matched against each adapter's shareText(), and
        // only the first match shares. If no adapter matches, nothing happens.
        if (service != null)
        {
        	for (UserManagerAdapter adp : GlobalSettings.userManager.adapters)
        	{
        		if (adp.shareText().equals(service.get(0)))
        		{
        			adp.share(shareItem);
        			break;
        		}
        	}
        }
        else
        {
	        SocialShareDialog soc = new SocialShareDialog(((GenericViewController) GlobalSettings.currentView).getActivity(),shareItem);
	        soc.show();
	    }
	}
	
	/**
	 * After the superclass has handled the change, sends 'appc-devicerotated' with the same fields
	 * as getinfo. Orientation is read from GlobalSettings as it stands at this point.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		webView.loadUrl("javascript:var evObj = document.createEvent('HTMLEvents'); " +
                "evObj.initEvent( 'appc-devicerotated', true, true ); " +
                "evObj.orientation='" + (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait") + "'; " +
                "evObj.platform='" + (GlobalSettings.deviceIsTablet ? "4" : "3") + "'; " +
                "evObj.width='" + webView.getWidth() + "'; " +
                "evObj.height='" + webView.getHeight() + "'; " +
                "document.dispatchEvent(evObj);");
	}
}
