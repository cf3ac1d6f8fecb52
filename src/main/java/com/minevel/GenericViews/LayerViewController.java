/*
 * Hosts a JavaScript-enabled WebView showing either configured HTML or a built-in scanner launch
 * page, and turns minevel-act links into actions on this controller. Script alerts go through the
 * controller's own alert, other links load in the same view, and load errors appear as a toast.
 * startListening, reached from the built-in link or the as key, opens an external app through a
 * custom scheme built from the layer value, offering a store page when nothing handles it.
 */
package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;

import java.util.ArrayList;

public class LayerViewController extends GenericViewController {
	WebView webView;
	boolean canceled = false;
	public LayerViewController(Intent createIntent) {
		super(createIntent);
	}

	@Override
	public View initializeChild() {
		
		webView = new WebView(parentActivity);

		// In test mode the app cache is off, so pages are not served from it.
		if(GlobalSettings.testMode){
			webView.getSettings().setAppCacheEnabled(false);
		}
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
			{
				ArrayList<String> alert = new ArrayList<String>();
				alert.add(message);
				alert_(alert);
		    	// Confirming at once lets the page's script continue, and returning true tells the
		    	// WebView the alert was handled so it shows no dialog of its own.
		    	result.confirm();
		        return true;
			};
		});
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				  // minevel-act://action?params links trigger an action on this view
				  if(url.startsWith("minevel-act")){

						ActionManager.Action act = new ActionManager.Action();
						Uri myUri = Uri.parse(url);

						if(myUri.getHost() != null){
							act.action = myUri.getHost().replace(".", "_");
						}
						
						if(myUri.getQuery() != null){
							act.params = myUri.getQuery().replace("%20", " ");
							if(!act.action.endsWith("_")){
								act.action += "_";
							}
						}
						
						act.target = LayerViewController.this;
						
						ActionManager newAction = new ActionManager();
						newAction.performAction(act);
				  } else {
					  // Both branches return true, so the WebView never navigates on its own;
					  // other URLs are loaded explicitly into this view.
					  view.loadUrl(url);
				  }
		          return true;
		      }
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		    }
		});
		
		webView.requestFocus(View.FOCUS_DOWN);


		webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
             // On press or release the view takes focus back if it lost it; returning false leaves
             // the touch to the WebView's own handling.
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

	@Override
	public void configureChild() {
		
		// Custom content is used only when cv is yes and content exists; it is wrapped in a fixed
		// header, content and footer shell at a 320-wide viewport.
		if(getVarValueString(configs, configs, "cv", "no").equals("yes") && configs.get("content") != null){
			String html = "<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/></head><body><div id='appc-header'></div><div id='appc-content'>";
			html += getString(configs, "content");

			html += "</div><div id='appc-footer'></div></body></html>";
	        // The asset base URL makes relative references resolve against the app's bundled
	        // assets, as the built-in page's image does.
	        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html" , "UTF-8", null);
		} else {
			
			String html = "<html><head><title>QR Code Scanner</title><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = 320\"/>";
	        html += "<style type=\"text/css\">body {font-size: 14;}"; 
	        html += "#fireupbutton{moz-border-radius: 10px; -webkit-border-radius: 10px;border: 2px solid #CCCCCC;padding: 5px;margin-top: 50; display: inline-block;text-align: center;margin-left: auto; margin-right: auto;}";
	        html += "A:link {color: black; text-decoration:none}";
	        html += "A:visited {color: black; text-decoration:none}";
	        html += "</style></head><body bgcolor='white'><div id='appc-header'></div><div align='center' id='appc-content'>";
	             
	        html += "<div id='appc-image'><img width=310 src='";
	        // The higher-resolution frame image is chosen when ImageUtilities reports a retina
	        // screen.
	        html += (ImageUtilities.hasRetina() ? "pictureframe.png@2x' /></div>" : "pictureframe.png' /></div>");
	        html += "<div style='vertical-align: bottom;display:table-cell;'><span id='fireupbutton'><a href='minevel-act://startListening'>Fire up QR scanner</a></span></div>";
	        html += "</div><div id='appc-footer'></div></body></html>";

	        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html" , "UTF-8", null);
		}

		// With as set to yes the launch starts right away, without waiting for the link tap.
		if(getVarValueString(configs, configs, "as", "no").equals("yes")){
			startListening(null);
		}

	}
	
	public void startListening(ArrayList<String> args){

		PackageManager pm = parentActivity.getPackageManager();
		
		// Nothing happens unless the device reports both camera and location features and configs
		// holds a layer value.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {


			if(configs.get("layer") != null){
				
			
	    		Intent layerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("layar://" + configs.get("layer")));
	    		try {
	    			layerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    		    startActivity(layerIntent);
	        	} catch (ActivityNotFoundException e) {
	        		AlertDialog alertDialog = new AlertDialog.Builder(parentActivity).create();
	        		alertDialog.setMessage("Install the Layar application");
	        		alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	    	    		try {
	    	    		    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    	    		    marketIntent.setData(Uri.parse("market://details?id=com.layar"));
	    	    		    startActivity(marketIntent);
	    	        	} catch (ActivityNotFoundException e) {
	    	    			Toast.makeText(parentActivity, "You have to install the Layar application", Toast.LENGTH_SHORT).show(); 
	    	        	}
	        		}
	        		});
	        		alertDialog.setButton2("No", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        		}
	        		});
	        		alertDialog.show();
	        	}
			}
		}
	}
	
    public void setState() {
        // Resets the canceled flag that getState reports.
        canceled = false;
    }
    public boolean getState() {
        return(canceled);
    }

	public void popBack(){

		// ap defaults to yes, so the pop happens unless configured otherwise; it is sent to the
		// global current view, and uri is cleared afterwards.
		if(getVarValueString(configs, configs, "ap", "yes").equals("yes")){
			ActionManager.Action newAction = new ActionManager.Action();
			newAction.action = "pop";
			new ActionManager().performAction(newAction, GlobalSettings.currentView);
			uri = null;
		}
	}

	@Override
	public String[] padSettings() {
		return null;
	}
}
