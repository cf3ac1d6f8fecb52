package com.minevel.AdManager;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomAdAdapter extends GenericAdAdapter
{
	Activity parentActivity;
	String bannerId;
	
	public CustomAdAdapter(Activity parent_Activity)
	{
		bannerId = null;
		parentActivity = parent_Activity;
	}
	
	public void initialize()
	{
		adView = new WebView(parentActivity);
		
		// Size codes 1 to 5 pick a fixed pixel size: code 3 gives 728x90. Any other code keeps the
		// WebView's defaults. AdManager later replaces these params with wrap-content ones.
		switch (size)
		{
			case 1:
				adView.setLayoutParams(new RelativeLayout.LayoutParams(320,50));
				break;
			case 2:
				adView.setLayoutParams(new RelativeLayout.LayoutParams(320,250));
				break;
			case 3:
				adView.setLayoutParams(new RelativeLayout.LayoutParams(728,90));
				break;
			case 4:
				adView.setLayoutParams(new RelativeLayout.LayoutParams(120,600));
				break;
			case 5:
				adView.setLayoutParams(new RelativeLayout.LayoutParams(468,60));
				break;
		}
		
		((WebView) adView).getSettings().setJavaScriptEnabled(true);
		((WebView) adView).getSettings().setPluginsEnabled(true);
		((WebView) adView).getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		
		((WebView) adView).getSettings().setBuiltInZoomControls(false);
		((WebView) adView).getSettings().setSupportZoom(false);
		((WebView) adView).setVerticalScrollBarEnabled(false);
		((WebView) adView).setHorizontalScrollBarEnabled(false);
		
		// Disable scrolling
        ((WebView) adView).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Move events are consumed, so the page never scrolls. Taps still reach the
                // WebView because only ACTION_MOVE returns true.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        
        ((WebView) adView).setWebChromeClient(new WebChromeClient()
        {
            // The cast assumes the current view is a GenericViewController. Confirming releases
            // the page's script after the native alert is raised.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                ArrayList<String> alert = new ArrayList<String>();
                alert.add(message);
                
                ((GenericViewController)GlobalSettings.currentView).alert_(alert);
                result.confirm();
                
                return true;
            }
        });
        
		((WebView)adView).setWebViewClient(new WebViewClient()
        {			
			// failed belongs to this client and is only ever set to true. After one load error,
			// later pages never report an ad.
			boolean failed = false;
			
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				
				// an error page is no ad
				if (!failed)
					delegate.didReceiveAd();
				// The title is stored even for failed pages, and it is the id sent with the next
				// click report.
				bannerId = view.getTitle();
			}
			
            public boolean shouldOverrideUrlLoading(WebView view,String url)
            {
                if (url.startsWith("minevel-act"))
                {
                	HashMap<String,Object> data = new HashMap<String,Object>();
                	data.put("act", "adClicked");
                	data.put("adid", bannerId);
                	data.put("size", size);
                	// The click report is posted before the action runs.
                	GlobalSettings.xActionManager.postXActionWithData(data, GlobalSettings.currentView, false);
                	
                	ActionManager.Action act = new ActionManager.Action();
                	
                	Uri myUri = Uri.parse(url);
        			
        			if (myUri.getHost() != null)
        				act.action = myUri.getHost().replace(".", "_");
        			
        			if (myUri.getQuery() != null)
            		{
            			act.params = myUri.getQuery().replace("%20", " ");
            			
            			if (!act.action.endsWith("_"))
            				act.action = act.action += "_";
            		}
        			
        			act.target = GlobalSettings.currentView;
                	ActionManager newAction = new ActionManager();
        			newAction.performAction(act);
                }
                else
                    view.loadUrl(url);
                
                // Returning true keeps navigation in app hands: other URLs are loaded explicitly
                // into this same view.
                return true;
            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                failed = true;
                Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });
        
		// Load ads
		String url = GlobalSettings.adk + "?adSize=" + size + "&platform=" + ((GlobalSettings.deviceIsTablet) ? 4 : 3) + "&appId=" + GlobalSettings.appId + "&uid=" + GlobalSettings.audid;
		UtilitiesClass.DebugLog("customAds url: " + url);
		((WebView) adView).loadUrl(url);
  	}
}
