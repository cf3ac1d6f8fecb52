/*
 * Turns action dictionaries into Action objects and runs each one by reflection, calling a public
 * method named after the action that takes an ArrayList of string parameters. Before running,
 * performAction checks at most one gate: login, a key in the "datastore" secured bundle, or a
 * product bundle with uses left and an expiry date. A failed gate sends the action to login, runs
 * an auxiliary action or posts a product request instead. The method is looked for on the view
 * named by targetAvi, then on the action's own target, then on that target's parent. The
 * two-argument overload sets the target and posts the call on a Handler after the action's delay.
 */
package com.minevel.Utilities;

import android.os.Handler;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActionManager {
//    Action format:
//    "a": "performAction:",
//    "pr": "params",
//
//    Login data:
//    "l": "yes" //login required to perform action
//    "lp": "provider" //login provider (if not given, default is used)
//
//    Maybe unlock action:
//    "rsk": "key", //if key isn't set at all or value is incorrect then we cancel existing action and execute requested one (e.g. apiCall: gotoBuy, or alert "You aren't registered")
//    "rsv": "value",
//    "rsa": "action",
//	    "rspr": "params"



    public static class Action implements Serializable
    {
            /**
             * Method name with every ':' turned into '_', e.g. "performAction:" becomes
             * "performAction_".
             */
            public String action;
            public String params;
            public String login;
            public String loginProvider;
            public String product;
            public String storeKey;
            public String storeValue;
            public String auxAction;
            public String auxParams;
            public String targetAvi;
            /**
             * Delay in seconds, as a string; "1.5" becomes 1500 ms in the two-argument
             * performAction.
             */
            public String delay = "0";
            /**
             * Object whose class is searched for the action method; set by the two- and
             * three-argument overloads.
             */
            public Object target;
            
    }
    
    /**
     * Only the first gate that applies is checked, in this order: login, storeKey, product.
     */
    public void performAction(Action action)
    {
    	UtilitiesClass.DebugLog("Request to perform action: "+action.action+" with parameters: "+action.params);
    	boolean performAction = true;
    	if(action.login!=null && action.login.equals("yes") && !GlobalSettings.userManager.isLogged()) //Deal with user being logged in
    	{
    		UtilitiesClass.DebugLog("Attempting to log user in to continue action...");
    		// The user manager receives the whole action, so nothing runs here now.
    		GlobalSettings.userManager.loginAndExecuteAction(action);
    		performAction = false;
    	}
    	else if(action.storeKey!=null)
    	{
    		HashMap<String,Object> datastore = SecuredStorage.getSecuredBundle("datastore");
    		if(datastore!=null)
    		{
	    		// A missing key blocks the action; with storeValue null any stored value passes;
	    		// otherwise the value's string form must match, e.g. stored 3 matches "3".
	    		if(datastore.get(action.storeKey)!=null)
	    		{
	    			if(action.storeValue!=null)
	    			if(!datastore.get(action.storeKey).toString().equals(action.storeValue)) performAction = false;
	    		}
	    		else performAction = false;
    		}
    		else performAction = false;
    		if(!performAction)
    		{
    			UtilitiesClass.DebugLog("Key "+action.storeKey+" is required, performing auxiliary action");
    			Action aux = new Action();
    			// The default "alert:" is turned into "alert_" here because this Action is not
    			// built by actionFromDictionary.
    			aux.action = ((action.auxAction!=null)?action.auxAction:"alert:").replace(":", "_");
    			aux.params = (action.auxParams!=null)?action.auxParams:"You can not perform this action now!";
    			aux.target = action.target;
    			// The aux action has no gate fields set, so this recursive call goes straight to
    			// dispatch on the same target.
    			performAction(aux);
    		}
    	}
    	else if(action.product!=null && action.product.length()>0)
    	{
    		HashMap<String,Object> bundle = SecuredStorage.getSecuredBundle(action.product);
    		if(bundle!=null)
    		{
    			int uses = GenericViewController.getInteger(bundle, "uses");
    			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
    			try {
    			// Formatting and then parsing drops the time of day, so both values are midnight
    			// and the action passes only on days strictly before "until".
    			Long now = dateformat.parse(dateformat.format(new Date())).getTime();
    			Long thru = dateformat.parse(GenericViewController.getString(bundle, "until")).getTime();
    			// uses -1 means no limit and 0 blocks; a positive count is lowered by one on each
    			// run, e.g. 1 is stored as "0" and the next call is blocked.
    			if(!((uses > 0 || uses == -1) && (now < thru)))
    			{
    				performAction = false;
    			}
    			else
    			{
    				if(uses > 0)
    				SecuredStorage.putSecuredBundle(action.product, "uses", ""+(uses-1));
    			}
    			
    			} catch (ParseException e) {
    				e.printStackTrace();
    			}
    		}
    		else performAction = false;
    		if(!performAction)
    		{
    			// The blocked action is kept in GlobalSettings.storeAction while the "getproduct"
    			// request is posted for the current view.
    			GlobalSettings.storeAction = action;
    			HashMap<String,Object> vars = new HashMap<String, Object>();
    			vars.put("act", "getproduct");
    			vars.put("product", action.product);
    			GlobalSettings.xActionManager.postXActionWithData(vars, GlobalSettings.currentView, true);

    		}
    	}
    	
    	if(performAction) //perform action
    	{
    		Object target = null;
    		Object altTarget = null;
    		// The parent of a GenericViewController target is kept as the last place to look.
    		if(action.target instanceof GenericViewController && ((GenericViewController)action.target).grabParent()!=null) altTarget = ((GenericViewController)action.target).grabParent();
    		if(action.targetAvi!=null)
    		{
    			target = GlobalSettings.activeViews.get(action.targetAvi);
    			UtilitiesClass.DebugLog("targetAvi: "+action.targetAvi);
    			UtilitiesClass.DebugLog("target: "+target);
				try 
    			{	
					// getMethod throws NoSuchMethodException when the method is absent; the catch
					// below then clears target so the fallbacks are tried.
					if(target==null || target.getClass().getMethod(action.action, ArrayList.class)==null)  
					{
						UtilitiesClass.DebugLog("No target view found or target view does not implement action");
						target=null;
					}
					else 
					{
						UtilitiesClass.DebugLog("Found requested target view, executing");
					}
					
				} 
    			catch (Exception e) 
    			{
    				UtilitiesClass.DebugLog("No target view found or target view does not implement action");
					target=null;
				}
    		}
    		try 
    		{
    		// Fallback order: the action's own target first, then its parent, each only if it has
    		// the method.
    		if(target==null && implementsAction(action.target, action.action))
    		{
    			target = action.target;
    			if(target!=null) UtilitiesClass.DebugLog("Executing on current view");
    		}
    		else if(target==null && altTarget!=null && implementsAction(altTarget, action.action)) 
    		{
    			UtilitiesClass.DebugLog("Executing on current view's parent");
    			target = altTarget;
    		}
    		if(target!=null)
    		{
		    	ArrayList<String> sparams = new ArrayList<String>();
		    	if(action.params!=null)
		    	{
			    	// Limit -1 keeps trailing empty parts: "a::b::" gives ["a", "b", ""], and ""
			    	// gives one empty string.
			    	final String[] temp = action.params.split("::", -1);
			    	for(int i=0;i<temp.length;i++) sparams.add(temp[i]);
		    	}
		    	Class<?> thisClass = target.getClass();
	    		// getMethod finds only public methods whose single parameter is declared exactly
	    		// as ArrayList.
	    		Method method = thisClass.getMethod(action.action, ArrayList.class);
		        method.invoke(target, sparams);
    		}
    		else
    		{
    			UtilitiesClass.DebugLog("Unimplemented action or no view to execute on, quitting 1");
    			
    		}
    	} catch (Exception e) 
		{
    		// Exceptions thrown inside the invoked method also end up here, wrapped by
    		// Method.invoke.
    		e.printStackTrace();
    		UtilitiesClass.DebugLog("Unimplemented action or no view to execute on, quitting 2");
		}
    	}
    }
    
    // Whether the view has a public method for the action (taking the parameter list)
    static boolean implementsAction(Object view, String action)
    {
    	try
    	{
    		// Only NoSuchMethodException is caught, so a null view throws to the caller.
    		return view.getClass().getMethod(action, ArrayList.class)!=null;
    	}
    	catch (NoSuchMethodException e)
    	{
    		return false;
    	}
    }
    
    /**
     * Returns null when "a" is absent; params defaults to "" and delay to "0", and the other
     * fields default to null.
     */
    public Action actionFromDictionary(HashMap<String, Object> dict)
    {
    	Action newAction = new Action();
    	if(dict.get("a")!=null)
    	{
	    	newAction.action = dict.get("a").toString().replace(":", "_");
	    	newAction.params = GenericViewController.getVarValueString(dict, dict, "pr", "");
	    	newAction.login = GenericViewController.getVarValueString(dict, dict, "l", null);
	    	newAction.loginProvider = GenericViewController.getVarValueString(dict, dict, "lp", null);
	    	newAction.product= GenericViewController.getVarValueString(dict, dict, "prod", null);
	    	newAction.storeKey= GenericViewController.getVarValueString(dict, dict, "rsk", null);
	    	newAction.storeValue= GenericViewController.getVarValueString(dict, dict, "rsv", null);
	    	newAction.auxAction= GenericViewController.getVarValueString(dict, dict, "rsa", null);
	    	newAction.auxParams= GenericViewController.getVarValueString(dict, dict, "rspr", null);
	    	newAction.targetAvi = GenericViewController.getVarValueString(dict, dict, "tavi", null);
	    	newAction.delay = GenericViewController.getVarValueString(dict, dict, "del", "0");
    	} else newAction = null;
    	return newAction;
    }
    
    /**
     * Same mapping using "a"-prefixed keys; the delay is not read, so it stays at the field
     * default "0".
     */
    public Action actionFromDictionaryAccessory(HashMap<String, Object> dict)
    {
    	Action newAction = new Action();
    	if(dict.get("aa")!=null)
    	{
	    	newAction.action = dict.get("aa").toString().replace(":", "_");
	    	newAction.params = GenericViewController.getVarValueString(dict, dict, "apr", "");
	    	newAction.login = GenericViewController.getVarValueString(dict, dict, "al", null);
	    	newAction.loginProvider = GenericViewController.getVarValueString(dict, dict, "alp", null);
	    	newAction.product= GenericViewController.getVarValueString(dict, dict, "aprod", null);
	    	newAction.storeKey= GenericViewController.getVarValueString(dict, dict, "arsk", null);
	    	newAction.storeValue= GenericViewController.getVarValueString(dict, dict, "arsv", null);
	    	newAction.auxAction= GenericViewController.getVarValueString(dict, dict, "arsa", null);
	    	newAction.auxParams= GenericViewController.getVarValueString(dict, dict, "arspr", null);
	    	newAction.targetAvi = GenericViewController.getVarValueString(dict, dict, "atavi", null);
    	} else newAction = null;
    	return newAction;
    }
    
    
    
    public void performAction(final Action action, Object target)
    {
        if(action!=null && target!=null)
        {
        	action.target = target;
        	// new Handler() binds to the calling thread's Looper, so this must be called on a
        	// thread that has one.
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					performAction(action);
				}
			}, (action.delay.equals("0") ? 0 : (long)(Float.parseFloat(action.delay)*1000)));

        }
    }
    
    public void performAction(Action action, Object target, Action altAction)
    {
    	// altAction runs only when action is null, on the same target.
    	if(action!=null) performAction(action, target);
    	else if(altAction!=null) performAction(altAction, target);
    }

}
