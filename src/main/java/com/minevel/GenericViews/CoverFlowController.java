/*
 * Builds a cover-flow carousel from configuration values, handles taps on its items, and keeps the
 * item spacing in step with the screen orientation. initializeChild must run first because it
 * creates coverFlow, which configureChild and setupSpacing both use. configureChild attaches an
 * adapter on its first call and refreshes that adapter on later calls. The orientation flag lives
 * in GlobalSettings; initializeChild writes it and setupSpacing reads it, both at startup and
 * after configuration changes.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;

import com.minevel.CoverFlow.CoverFlow;
import com.minevel.CoverFlow.CoverFlowAdapter;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.HashMap;

public class CoverFlowController extends GenericViewController{
	
	public int iWidth;
    public int iHeight;
    public boolean reflection;
    public boolean showLabels;
    CoverFlow coverFlow;
    CoverFlowAdapter coverFlowAdapter;
	 
	public CoverFlowController(Intent i){
		super(i);
	}
	
	@Override
	public View initializeChild() {
		// The "ref" setting defaults to "yes", and any other value turns reflection off; "sl"
		// works the other way round, defaulting to "no".
		reflection = getVarValueString(configs, configs, "ref", "yes").equals("yes") ? true:false;
    	if(GlobalSettings.deviceIsTablet){
    		iWidth = getVarValueInteger(configs,configs,"isw",224);
    		iHeight = getVarValueInteger(configs,configs,"ish",224);
    	}
    	else{
    		// Phones read the item size through the ratio variant, while tablets use the
    		// configured value as given.
    		iWidth = getVarValueIntegerRatio(configs,configs,"isw",224);
    		iHeight = getVarValueIntegerRatio(configs,configs,"ish",224);
    	}
    
    	coverFlow = new CoverFlow(parentActivity);
    	
    	coverFlow.setMaxRotationAngle(getVarValueInteger(configs,configs,"ca",45));
    	showLabels = getVarValueString(configs, configs, "sl", "no").equals("yes") ? true:false;
    	coverFlow.setAnimationDuration(1000);
    	
        // Orientation is taken from the display's proportions, so a square display counts as
        // portrait.
        if (display.getHeight() < display.getWidth()){
			GlobalSettings.currentOrientationIsLandscape = true;
		}else{
			GlobalSettings.currentOrientationIsLandscape = false;
		}
    	
    	setupSpacing();   	
    	
    	coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap acts only on the item that is already selected; taps on any other item do
                // nothing here.
                if (coverFlow.getSelectedItemPosition() == position) {                            	
                		// The view's R.id.listItem tag is a HashMap that supplies both the list
                		// position and the action definition.
                		selectedItem = getInteger((HashMap)view.getTag(R.id.listItem), "listPosition");
                    	ActionManager action = new ActionManager();
                        action.performAction(action.actionFromDictionary((HashMap)view.getTag(R.id.listItem)), CoverFlowController.this, genericAction);                         
                }
            }
        });
    	return coverFlow;


}

	@Override
	public void configureChild() {
		// The adapter is built once and then reused; later calls only push new elements and
		// configs into it and notify it of the change.
		if(coverFlowAdapter == null){
    		coverFlowAdapter = new CoverFlowAdapter(this,elements,configs);	
    		coverFlow.setAdapter(coverFlowAdapter);
    	}
    	else{
    		coverFlowAdapter.updateAdapter(elements, configs);
    		coverFlowAdapter.notifyDataSetChanged();
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
		// Reads the global orientation flag as it stands; this override does not recompute that
		// flag from the display.
		setupSpacing();

	}

	public String[] padSettings(){
		return new String[]{"ns","cs"};
	}
	public void setupSpacing(){
		UtilitiesClass.DebugLog("GlobalSettings.currentOrientationIsLandscape: " + GlobalSettings.currentOrientationIsLandscape);
		if(!GlobalSettings.currentOrientationIsLandscape){
    		// With iWidth 224 in portrait, spacing is -56+50 = -6 and childWidth is 224-56+50 =
    		// 218; in landscape, spacing is -112+100 = -12 and childWidth is 212.
    		coverFlow.setSpacing(-(iWidth/4)+50);
    		coverFlow.childWidth = iWidth - (iWidth/4) + 50;
    	}else{
    		coverFlow.setSpacing(-(iWidth/2)+100);
    		coverFlow.childWidth = iWidth - (iWidth/2) + 100;
    	}	

	}
	
}
