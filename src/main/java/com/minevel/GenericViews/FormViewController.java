/*
 * Builds a form as a pull-to-refresh list whose rows are tagged with their place in a visual
 * group, with elements of type g acting as separators. configureChild pads the list with
 * separators at both ends, labels each row in one pass and hands the result to a custom adapter.
 * Navigation actions proceed only when every required field has a stored value under the form's
 * gid, and inside a widget the total row height is reported to the parent.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.minevel.Utilities.PullToRefreshListView;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

public class FormViewController extends GenericViewController{

	PullToRefreshListView gridView = null;
	FormViewCustomAdapter gridViewCustomAdapter = null;
	ArrayList<HashMap<String, Object>> elementsSections = null;
	HashMap<Integer,Integer> sectionPositions = null;
    String gid;
    int listHeight = 0;
    int groupedType = -1;
    
	public FormViewController() {
	}

	public FormViewController(Intent createIntent) {
		super(createIntent);
	}

	@Override
	public View initializeChild() {
		gridView = new PullToRefreshListView(parentActivity, this.widgetParent, false);
		if(configs.get("lsd") != null && configs.get("lsd").equals("yes")){
			gridView.setEnabled(false);
		}
		gridView.setFocusable(true);
		gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		
		gridView.setOnIdleScrollListener(new PullToRefreshListView.OnIdleScrollListener() {
			@Override
			public void onIdle(int start, int visisble) {
			}
		});

        // setOverScrollMode exists only on API levels above Froyo, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
        	gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
		
		return gridView;
	}

	@Override
	public void configureChild() {
		
	    // The resolved gid, default included, is written back so later readers of configs see the
	    // same group id.
	    gid = getVarValueString(configs, configs, "gid", "default");
	    configs.put("gid", gid);

		if(elements == null){
			elements = new ArrayList<HashMap<String,Object>>();
		}
		
		// Both ends are read before any insertion; on an empty list they are the same empty map,
		// so two separators are added, giving [g, g].
		HashMap<String, Object> firstElement = elements.isEmpty() ? new HashMap<String, Object>() : elements.get(0);
		HashMap<String, Object> lastElement = elements.isEmpty() ? firstElement : elements.get(elements.size()-1);
				
		if(getVarValueString(firstElement, firstElement, "type", "empty").equals("g") == false){
			HashMap<String, Object> newElement = new HashMap<String, Object>();
			newElement.put("type","g");
			elements.add(0,newElement);
		}
		if( getVarValueString(lastElement, lastElement, "type", "empty").equals("g") == false){
			HashMap<String, Object> newElement = new HashMap<String, Object>();
			newElement.put("type","g");
			elements.add(newElement);
		}
		
	    // Trace for [g, a, b, c, g]: a has a non-g next and groupedType 0, so first; b follows
	    // non-g a with groupedType 1, so middle; c has a g next and non-g previous, so last and
	    // the state resets; the closing g has no next, so single.
	    elementsSections = new ArrayList<HashMap<String,Object>>();;
		elementsSections.add(elements.get(0));
		for(int i = 1; i < elements.size(); i++){

			HashMap<String, Object> temp = elements.get(i);
			// groupedType is -1 after a section closes, 0 when the next row may open a section,
			// and 1 while inside one.
			if(groupedType == -1){
				//there is no group type: either single g element or first in a series of g elements
				groupedType = 0;
			}
			if(i + 1 < elements.size()){
				HashMap<String, Object> nextElement = elements.get(i+1);
				if(getVarValueString(nextElement, nextElement, "type", "empty").equals("g")){
					// The loop starts at 1, so a previous element always exists here.
					if((i - 1) >= 0){
						HashMap<String, Object> previousElement = elements.get(i - 1);
						if(getVarValueString(previousElement, previousElement, "type", "empty").equals("g")){
							//single element section
							temp.put("groupedType", "single");
							elementsSections.add(temp);
							groupedType = -1;
						} else {
							//last element of section
							temp.put("groupedType", "last");
							elementsSections.add(temp);
							groupedType = -1;
						}
					}
				} else {
					//there is a next element but it is not type g so this element is not the last of the group
					if(groupedType == 0 || getVarValueString(elements.get(i - 1), elements.get(i - 1), "type", "empty").equals("g")){
						//this is the first element of a section
						temp.put("groupedType", "first");
						elementsSections.add(temp);
						groupedType = 1;
					} else if(groupedType == 1){
						//this is a in between element of a section
						temp.put("groupedType", "middle");
						elementsSections.add(temp);
					}
				}
			} else {
				//if there is no next element and this element is type g then it is a single section
				if(getVarValueString(temp, temp, "type", "empty").equals("g")){
					temp.put("groupedType", "single");
					elementsSections.add(temp);
					groupedType = -1;
				} 
			}
		}
		
		gridView.setDividerHeight(0);
		
		
		// The first call creates and attaches the adapter; later calls update it in place only
		// while not backgrounded, otherwise the rows shown stay as they were.
		if(gridViewCustomAdapter == null){
			gridViewCustomAdapter = new FormViewCustomAdapter(this, elementsSections, sectionPositions, configs);
			gridView.setCacheColorHint(00000000);
			gridView.setAdapter(gridViewCustomAdapter);
		} else if(backgrounded == false){
			gridView.onRefreshComplete();
			gridViewCustomAdapter.updateAdapter(elementsSections, sectionPositions, configs);
			gridViewCustomAdapter.notifyDataSetChanged();
		}
		
		UtilitiesClass.DebugLog("elementsSections: " + elementsSections);
		if(widgetParent != null){
			// Posted so it runs after layout: each adapter row is built and measured without
			// constraints, and their sum plus the list's current height becomes listHeight before
			// the widget parent is notified.
			gridView.post(new Runnable() {
				@Override
				public void run() {
					int height = 0;
	 
					for (int i = 0; i < gridViewCustomAdapter.getCount(); i++) {
						View mView = gridViewCustomAdapter.getView(i, null, gridView);
	 
						mView.measure(
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	 
						height += mView.getMeasuredHeight();
					}
	 
					height += gridView.getHeight();
					listHeight = height;
					widgetParent.viewLoaded(FormViewController.this);
				}
			});
		}
	}


	
	@Override
	public void pv_(ArrayList<String> args){
		// Each of these wrappers forwards to its plain counterpart only when shouldStartNavigation
		// passes; a failed check has already shown an alert.
		if(shouldStartNavigation()){
			p_(args);
		}
	}

	public void plv_(ArrayList<String> args){
		if(shouldStartNavigation()){
			pl_(args);
		}
	}


	public void rv_(ArrayList<String> args){
		if(shouldStartNavigation()){
			r_(args);
		}
	}
		
	public void rlv_(ArrayList<String> args){
		if(shouldStartNavigation()){
			rl_(args);
		}
	}

	public void mv_(ArrayList<String> args){
		if(shouldStartNavigation()){
			m_(args);
		}
	}
	
	public void mlv_(ArrayList<String> args){
		if(shouldStartNavigation()){
			ml_(args);
		}

	}
	
	// navigation is only allowed once every required field has a value
	@Override
	public boolean shouldStartNavigation(){
		
		// Stops at the first required element whose stored value for gid and its key is empty,
		// alerting with its reqt text or a default; separators added in configureChild carry no
		// req and are skipped.
		for (HashMap<String, Object> item : elements) {
			if(getVarValueString(item, item, "req", "no").equals("yes")){
				if((UtilitiesClass.getDataFromGID(gid, getVarValueString(item, item, "key", "default"), "")).equals("") == true){
					ArrayList<String> args = new ArrayList<String>();
					args.add(getVarValueString(item, item, "reqt", "Please enter all required data!"));
					
					alert_(args);
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public String[] padSettings() {
		return new String[]{"ci","ns","ds","ss","sfs","ch","sh"};
	}
}
