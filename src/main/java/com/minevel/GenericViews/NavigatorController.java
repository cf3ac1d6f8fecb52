package com.minevel.GenericViews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DataSourceDelegate;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a view description through DataSource, parses it, packs it into fragment arguments and
 * then pushes, presents or replaces the fragment through the delegate. The delegate is cast to
 * GenericViewController throughout, so it must be one.
 */
public class NavigatorController implements DataSourceDelegate{
	
	/**
	 * Values for navigationType, chosen by navigate, modal or replace.
	 */
	public static final int kAPSNavigationTypePush = 1;
	public static final int kAPSNavigationTypeModal = 2;
	public static final int kAPSNavigationTypeReplace = 3;
	
	public static final int AnimNone = -99;
	public static final int AnimDefaultReplace = -1;
	public static final int AnimDefaultModal = -2;
	public static final int AnimDefaultPush = 0;
	
	public Object delegate;
	public DataSource.DataRequest request = null;		// a handle to the request that we're running 
	
	boolean started = false;							// is a navigation currently running? 
	boolean forceMaster = false;						// force navigated view to master (do not allow phone tablet split) 
	String animation;									// animation to be used when transitioning between views 
	HashMap<String, Object> configModifiers = null;		// custom configuration keys that may be used to modify/override cached configuration 
	
	int navigationType = kAPSNavigationTypePush;		// default push-navigation
	
	/**
	 * Initiates navigation to a new view contained at the path (set to <request>). <p><b>! Asynchronous !<b></p> 
	 */
	public void navigate(){
		//initiate navigation from within
		if(!started){
			UtilitiesClass.DebugLog("Request to navigate to path " + request.resource);
			// Results arrive in dataLoaded or failed. request must be set beforehand, since it is
			// dereferenced for the log.
			new DataSource(this, request);
		}
	}
	
	/**
	 * Initiates presentation of a new view (or view contained at the path <request>). <p><b>! Asynchronous !<b></p>
	 */
	public void modal(){
		if(!started){
			UtilitiesClass.DebugLog("Request for modal view with path " + request.resource);
			// Set before loading so that dataLoaded dispatches as modal. cleanup resets it to
			// push.
			navigationType = kAPSNavigationTypeModal;
			new DataSource(this, request);
		}
	}
	
	/**
	 * Initiates replacement of the current view with a new one (or view contained at the path <request>).<p><b>! Asynchronous !<b></p>
	 */
	public void replace(){
		if(!started){
			UtilitiesClass.DebugLog("Request to replace current view with view at path " + request.resource);
			navigationType = kAPSNavigationTypeReplace;
			new DataSource(this, request);
		}
	}
	
	/**
	 * Returns the instance to its defaults, which are push navigation and no forced master, so it
	 * can run another navigation.
	 */
	public void cleanup() {
		//free the original data
		if (request != null)
			request = null;

		if (animation != null)
			animation = null;

		if (configModifiers != null)
			configModifiers = null;

		started = false;
		navigationType = kAPSNavigationTypePush;
		forceMaster = false;
	}
	
	 @Override
	 public void dataLoaded(String XMLContents) {
		 // Empty content returns without cleanup, so request and navigationType stay as they were.
		 if (XMLContents == null || XMLContents.length() == 0 )
				return;
		
		// The listed tags are the ones later read back through getWrapper.
		HashMap<String, Object> dict = new XMLGetter().XMLParse(XMLContents, new ArrayList<String>(Arrays.asList("e", "b", "cfg", "la", "ga", "s", "et", "me")));
			
		if(dict != null){
			UtilitiesClass.DebugLog("Interpreted received data: " + dict.toString());
			
			// Without a view configuration there is nothing to show, so only the launch actions
			// run before the state is reset.
			if (UtilitiesClass.getWrapper(dict,"cfg") == null || UtilitiesClass.getWrapper(dict, "cfg").size() == 0){
				//no configs found - look for launch actions and execute them
				UtilitiesClass.DebugLog("No view configuration found, attempting to execute launch actions...");
				if(UtilitiesClass.getWrapper(dict, "la") != null)
				for(HashMap<String,Object> element : UtilitiesClass.getWrapper(dict, "la")){
					ActionManager newAction = new ActionManager();
					newAction.performAction(newAction.actionFromDictionary(element), delegate);
				}
				cleanup();
				return;
			}
			
			// Only the first configuration block is used.
			HashMap<String,Object> parsedConfigs = UtilitiesClass.getWrapper(dict, "cfg").get(0);
			
			//if custom keys and their values were send with the request, apply them now
			if(configModifiers != null){
				// Modifier values override parsed values that have the same key.
				for (Map.Entry<String, Object> entry : configModifiers.entrySet()){
					parsedConfigs.put(entry.getKey(), entry.getValue());
		        }
			}
			
			//take care of tablet support
			String viewType;
			// On tablets padvt wins, unless it is absent or forceMaster is set.
			if (GlobalSettings.deviceIsTablet &&  parsedConfigs.get("padvt") != null  && !forceMaster){
	            //use split viewType
				viewType = GenericViewController.getString(parsedConfigs, "padvt");
			}
	        else{
	            //use regular viewType
	        	viewType = GenericViewController.getString(parsedConfigs, "vt");
	        }
			
			//taking care of passed initial arguments
	        Bundle args = new Bundle();
	        
	        args.putSerializable("configs", parsedConfigs);
	        args.putString("parentAvi", ((GenericViewController)delegate).avi);
	        args.putString("paramXml", request.resource);
	        if(configModifiers != null)
	        	args.putSerializable("configModifiers", configModifiers);
	        if(parsedConfigs.get("lcst") != null)
	        	args.putBoolean("lcst", true);
	        args.putSerializable("elements", UtilitiesClass.getWrapper(dict, "e"));
	        args.putSerializable("buttons", UtilitiesClass.getWrapper(dict, "b"));
	        args.putSerializable("actions", UtilitiesClass.getWrapper(dict, "la"));
	        args.putSerializable("sections", UtilitiesClass.getWrapper(dict, "s"));
	        if(UtilitiesClass.getWrapper(dict, "et") != null && UtilitiesClass.getWrapper(dict, "et").size() > 0 )
	        	args.putSerializable("elementTemplate", UtilitiesClass.getWrapper(dict, "et").get(0));
	        
	        //pass data attached to request - if any
	        if(request.data != null)
	        	args.putSerializable("attachedRequestData", request.data);
	        
	        args.putBoolean("locationRequestData",request.sendLocation);
	        args.putInt("locationRequestAccuracy", request.accuracy);

	        //info for view which is being navigated to
	        args.putInt("page", ((GenericViewController)delegate).selectedItem);
	        
	        //pass triggering element (parent element)
			if(((GenericViewController)delegate).selectedItem != -1 && ((GenericViewController)delegate).selectedItem < ((GenericViewController)delegate).elements.size())
	        	args.putSerializable("parentElement", ((GenericViewController)delegate).elements.get(((GenericViewController)delegate).selectedItem));
			
	        //add passed data
	        HashMap<String,Object> passData = ((GenericViewController)delegate).passData();
	        if(passData != null)
	        	args.putSerializable("passedData", passData);
	        
	        //add any generic action associated with current fragment 
	        ArrayList<HashMap<String,Object>> genericAction = UtilitiesClass.getWrapper(dict, "ga");
	        if(genericAction != null){
				try {
			        if(genericAction.size() > 0)
			        	args.putString("genericAction", ObjectSerializer.serialize(new ActionManager().actionFromDictionary(genericAction.get(0))));
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        args.putSerializable("menuElements", UtilitiesClass.getWrapper(dict, "me"));
	        
	        Intent intent = new Intent();
	        intent.putExtra("paramXml", request.resource);
	        Fragment fragment = UtilitiesClass.getViewControllerOfType(viewType,intent);
	        fragment.setArguments(args);
	        
	        //actually perform push
	        if(navigationType == kAPSNavigationTypePush){
	        	if(animation != null && animation.length() != 0){
					int animInt = Integer.parseInt(animation);
				}
				else if(((GenericViewController)delegate).configs.get("pa") != null){
					int animInt = GenericViewController.getInteger(((GenericViewController)delegate).configs, "pa");
				}
	        	((GenericViewController)delegate).parentActivity.push(fragment,((GenericViewController)delegate).avi);
	        }
	        //actually perform replace
	        else if (navigationType == kAPSNavigationTypeReplace){
	        	// Replacement goes through the widget parent when there is one, unless the
	        	// delegate ignores navigation configs.
	        	if (((GenericViewController)delegate).widgetParent != null && !((GenericViewController)delegate).ignoreNavigationConfigs)
					((GenericViewController)delegate).widgetParent.replace(viewType, request.resource, ((GenericViewController)delegate).avi, fragment);
				
				else{
					if(animation != null && animation.length() != 0){
						int animInt = Integer.parseInt(animation);
					}
					else if(((GenericViewController)delegate).configs.get("pa") != null){
						int animInt = GenericViewController.getInteger(((GenericViewController)delegate).configs, "pa");
					}
	                ((GenericViewController)delegate).parentActivity.replace(fragment,((GenericViewController)delegate).avi);
				}
	        }
	        //actually perform modal
	        else if (navigationType == kAPSNavigationTypeModal){
	        	// setArguments keeps this same Bundle, so the flag still reaches the fragment.
	        	args.putBoolean("isModal", true);
	        	((GenericViewController)delegate).parentActivity.modal(fragment,((GenericViewController)delegate).avi);
	        }
	        
	        // Reset only after a successful dispatch. The parse-error path below shows a message
	        // and leaves the state set.
	        cleanup();
	        }
			else
				Toast.makeText(((GenericViewController)delegate).parentActivity, "Error parsing file, perhaps unclosed tags!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void failed() {
		cleanup();
		Toast.makeText(((GenericViewController)delegate).parentActivity, "Network error!",Toast.LENGTH_SHORT).show();																		
	}

	
}
