/*
 * Lays out a dashboard of child widgets, each a nested view controller or an image, described by
 * the element maps in elements. initializeChild builds a scroll view around a RelativeLayout, and
 * configureChild, once that scroll view is laid out, turns each element into a fragment hosted in
 * its own FrameLayout whose id is R.id.widgetID plus the element's index. Positions come from x,
 * y, w and h keys, chosen per tablet and landscape through the pad and l prefixes, given in
 * percent of the scroll view or in 320x480 reference units. The views list must stay index-aligned
 * with elements, because toggle_, relayout, viewLoaded and replace all map between the two by
 * position.
 */
package com.minevel.GenericViews;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WidgetViewController extends GenericViewController {

    /**
     * When true, getSize and getAlphaForElement first look for the same key with an o prefix and
     * fall back to the plain key.
     */
    boolean initialPlace = false;
    /**
     * Fragments in the same order as elements, so views.get(i) belongs to elements.get(i); an
     * element that produced no fragment keeps a null entry to hold that alignment.
     */
    ArrayList<Fragment> views;
    /**
     * Content of the scroll view; holds one FrameLayout container per widget, each placed by left
     * and top margins.
     */
    public RelativeLayout bucket;
    /**
     * Rightmost and bottom-most widget edges seen so far, in pixels, used as bucket's size; the
     * code here only ever raises them.
     */
    int viewWidth = 0;
    int viewHeight = 0;
	/**
	 * Its current width and height are the base for percent sizes in getFrameForElement.
	 */
	public ScrollViewWidget scrollView;
	
	/**
	 * Pixel rectangle of a widget: x and y become the container's left and top margins inside
	 * bucket.
	 */
	public static class FrameElement {
		int x;
		int y;
		int width;
		int height;
		
		public FrameElement(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	
	public WidgetViewController(Intent intent)
	{
		super(intent);
	}

    public WidgetViewController()
    {
    }
	
	/**
	 * Resolves one size key of an element to pixels along the axis given by horizontal. With
	 * initialPlace set, the o-prefixed key is tried first; a missing key falls back to "0".
	 */
	public int getSize(String size, HashMap<String, Object> values, float fullSize, boolean horizontal)
	{
		String length = null;
		if(initialPlace)
		{
			length = getVarValueString(values, values, "o" + size, null);
		}
		if(length == null)
		{
			length = getVarValueString(values, values, size, "0");
		}
		if(length.contains("%"))
		{
			// Percent of the scroll view: "25%" with fullSize 640 gives 25 / 100f * 640 = 160. The
			// number must be an integer, or parseInt throws.
			return (int)(Integer.parseInt(length.replace("%","")) / 100f * fullSize);
		}
		else
		{
			// unscaled values are given for a 320x480 reference screen
			if(getVarValueString(values, values, "scaled", "false").equals("false"))
			{
				if(horizontal)
				{
					// Multiplies before dividing so integer division drops only the final
					// fraction: "160" on a 720-pixel-wide display gives 160 * 720 / 320 = 360.
					return (Integer.parseInt(length) * display.getWidth() / 320);
				}
				else
				{
					return (Integer.parseInt(length) * display.getHeight() / 480);
				}
			}
			// Already pixels; addWidget and replace set scaled to "true" once an element has been
			// placed.
			return Integer.parseInt(length);
		}
	}
	
	/**
	 * Picks the key set for the current device: a tablet in landscape reads padlx, padly, padlw
	 * and padlh, a phone in portrait reads x, y, w and h. Widths and x scale against the scroll
	 * view's width, heights and y against its height.
	 */
	public FrameElement getFrameForElement(HashMap<String, Object> values)
	{
        String prefix = "";
        if(GlobalSettings.deviceIsTablet)
        {
            prefix = "pad";
        }

        if(GlobalSettings.currentOrientationIsLandscape)
        {
            prefix += "l";
        }

		return new FrameElement(getSize(prefix + "x", values, scrollView.getWidth(), true),
				getSize(prefix + "y", values, scrollView.getHeight(), false),
                getSize(prefix + "w", values, scrollView.getWidth(), true),
                getSize(prefix + "h", values, scrollView.getHeight(), false));
	}

    /**
     * Returns opacity as 0 to 255 from a 0 to 1 float under the same pad and l prefixes,
     * preferring the o-prefixed key when initialPlace is set: "0.5" gives round(127.5) = 128.
     * Without either key the widget is fully opaque.
     */
    public int getAlphaForElement(HashMap<String, Object> values)
    {
        String prefix = "";
        if(GlobalSettings.deviceIsTablet)
        {
            prefix = "pad";
        }

        if(GlobalSettings.currentOrientationIsLandscape)
        {
            prefix += "l";
        }

        if(initialPlace && values.get("o" + prefix + "alpha") != null)
        {
            return Math.round(Float.parseFloat(getString(values, "o" + prefix + "alpha"))*255.0f);
        }
        else if(values.get(prefix + "alpha") != null)
        {
            return Math.round(Float.parseFloat(getString(values, prefix + "alpha"))*255.0f);
        }
        return 255;
    }
	
	/**
	 * The scroll view is the root view handed back to the base class; bucket is its only child.
	 */
	@Override
	public View initializeChild()
	{
		views = new ArrayList<Fragment>();
		bucket = new RelativeLayout(parentActivity);
		scrollView = new ScrollViewWidget(parentActivity, bucket);
		scrollView.addView(bucket);
		return scrollView;
	}
	
	@Override
	public void configureChild()
	{
		// Rebuilds only on the first run or when the rpl config holds anything other than "no".
		if(firstRun || !this.getVarValueString(configs, configs, "rpl", "no").equals("no"))
		{
			// places the children once the dashboard is laid out: % sizes are shares of its size
			scrollView.post(new Runnable() {
				public void run() {
			// Clears bucket and views before re-adding so the indices restart at zero and match
			// elements again. viewWidth and viewHeight are not reset, so extents from an earlier
			// pass still count.
			bucket.removeAllViews();
			views.clear();
			for(HashMap<String, Object> element : elements)
			{
				addWidget(element);
			}
            // Sizing bucket to the furthest widget edge makes every widget part of the scrollable
            // content; bucket has layout params here because initializeChild added it to the
            // scroll view.
            bucket.setMinimumWidth(viewWidth);
            bucket.getLayoutParams().width = viewWidth;
            bucket.setMinimumHeight(viewHeight);
            bucket.getLayoutParams().height = viewHeight;
				}
			});
		}
	}
	
	/**
	 * Builds the widget for one element and hosts it in a new container in bucket. An element with
	 * both vt and px becomes a view controller of type vt that receives px as its paramXml extra;
	 * otherwise an element whose type is image becomes an ImagePrimitive; any other element gets
	 * no fragment, only a null entry in views.
	 */
	public void addWidget(HashMap<String, Object> element)
	{
		GenericViewController newView = null;
        ImagePrimitive newImage = null;
		Fragment newFragment = null;
        if(element.get("vt") != null && element.get("px") != null)
        {
		    Intent intent = new Intent();
		    intent.putExtra("paramXml", getString(element, "px"));
		    newView = (GenericViewController)UtilitiesClass.getViewControllerOfType(getString(element, "vt"), intent);
		    // Navigation configs are ignored unless the element sets nav to a value other than
		    // "no".
		    if(getVarValueString(element, element, "nav", "no").equals("no"))
		    {
			    newView.ignoreNavigationConfigs = true;
		    }
		    newView.widgetParent = this;
		    // Own data wins over master: a data entry gives the child a new map holding just that
		    // value, while master set to yes shares this controller's attachedRequestData map
		    // itself.
		    if(element.get("data") != null)
		    {
			    newView.attachedRequestData = new HashMap<String, Object>();
			    newView.attachedRequestData.put("data", element.get("data"));
		    }
		    else if(getVarValueString(element, element, "master", "no").equals("yes"))
		    {
			    newView.attachedRequestData = attachedRequestData;
		    }
		    if(this.getVarValueString(element, element, "loc", "no").equals("yes"))
            {
                newView.locationRequestData = true;
            }
            String locationTempString = getVarValueString(element, element, "loca", null);
            if(locationTempString != null)
            {
                newView.locationRequestAccuracy = UtilitiesClass.getAccuracy(locationTempString);
            }
            newFragment = newView;
        }
        else if(getVarValueString(element, element, "type", "empty").equals("image"))
        {
            // The id argument matches the container id set below; icm defaults to aft.
            newImage = new ImagePrimitive(getVarValueString(element, element, "avi", null),
                    getVarValueString(element, element, "i", null),
                    getVarValueString(element, element, "bc", null),
                    getVarValueString(element, element, "icm", "aft"),
                    R.id.widgetID+elements.indexOf(element),
                    this);
            // A touch action described by the same element, if there is one, runs against this
            // controller.
            ActionManager.Action newAction = new ActionManager().actionFromDictionary(element);
            if(newAction != null)
            {
                newAction.target = this;
                newImage.touchAction = newAction;
            }
            newFragment = newImage;
        }
        if(newFragment != null)
        {
		    // The frame is computed before scaled is set, so the first placement still applies the
		    // 320x480 scaling; later reads of this element take its plain numbers as pixels.
		    FrameElement newViewRect = getFrameForElement(element);
		    element.put("scaled", "true");
		    FrameLayout newContainer = new FrameLayout(parentActivity);
		    RelativeLayout.LayoutParams newContainerParams;
		
		    // With ah set to yes the height follows content for now; viewLoaded later fixes it to
		    // a list's height.
		    if(getVarValueString(element, element, "ah", "no").equals("yes"))
		    {
			    newContainerParams = new RelativeLayout.LayoutParams(newViewRect.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    }
		    else
		    {
			    newContainerParams = new RelativeLayout.LayoutParams(newViewRect.width, newViewRect.height);
		    }
		    // R.id.widgetID plus the element's index ties the container to its element; the
		    // fragment transaction, removeWidget, viewLoaded and relayout all find it by this id.
		    newContainer.setId(R.id.widgetID+elements.indexOf(element));
		    newContainerParams.leftMargin = newViewRect.x;
		    newContainerParams.topMargin = newViewRect.y;
		    newContainer.setLayoutParams(newContainerParams);
            // Extends the content extents when this widget reaches past them: x 100 with width 300
            // gives a right edge of 400, which replaces any smaller viewWidth.
            if(newViewRect.x + newViewRect.width > viewWidth)
            {
                viewWidth = newViewRect.x + newViewRect.width;
            }
            if(newViewRect.y + newViewRect.height > viewHeight)
            {
                viewHeight = newViewRect.y + newViewRect.height;
            }
		
		    // Writes the frame back in pixels; viewLoaded reads y from here.
		    element.put("x", newViewRect.x);
		    element.put("y", newViewRect.y);
		    element.put("w", newViewRect.width);
		    element.put("h", newViewRect.height);
		
		    // commit only schedules the transaction and the container joins bucket right after, so
		    // the container is in the hierarchy when the fragment is attached to its id.
		    FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();
		    ft.add(R.id.widgetID+elements.indexOf(element), newFragment, "widgetID"+elements.indexOf(element));
		    ft.commit();
		
		    bucket.addView(newContainer);
        }
		// Added even when null so views keeps exactly one entry per element.
		views.add(newFragment);
	}
	
	/**
	 * Removes the container and the views entry for the widget whose avi equals the given id. The
	 * id must exist, otherwise pos is -1 and views.remove throws. Later entries shift down, so
	 * views is out of step with elements until replace inserts a new entry at that index.
	 */
	public void removeWidget(String avi)
	{
		int pos = views.indexOf(getViewForId(avi));
		bucket.removeView(bucket.findViewById(R.id.widgetID+pos));
		views.remove(pos);
	}

	/**
	 * Called with a child once it has loaded. For an element with ah set to yes whose child is a
	 * ListViewController, the container takes the list's height plus the ahe extra, and bucket
	 * grows if the widget now ends below it: y 100, listHeight 300 and ahe 20 give a height of 320
	 * and a bottom edge of 420.
	 */
	public void viewLoaded(GenericViewController secondaryView)
    {
		HashMap<String, Object> element = elements.get(views.indexOf(secondaryView));
        if(getVarValueString(element, element, "ah", "no").equals("yes"))
        {
            if (secondaryView instanceof ListViewController)
            {
                int newHeight = ((ListViewController) secondaryView).listHeight + getVarValueInteger(element, element, "ahe", 0);

                int extendedSize = getInteger(element, "y") + newHeight;
                FrameLayout container = (FrameLayout)bucket.findViewById(R.id.widgetID+elements.indexOf(element));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
                layoutParams.height = newHeight;
                container.setLayoutParams(layoutParams);
                container.setMinimumHeight(newHeight);
                if(extendedSize > viewHeight)
                {
                    viewHeight = extendedSize;
                    bucket.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight));
                    bucket.setMinimumHeight(viewHeight);
                }

            }
        }
	}
	
	/**
	 * Toggles one key of a widget between two value sets, then lays all widgets out again.
	 * arguments holds the widget id, the key name, two sets of values and an optional trailing
	 * duration, and the count sets the form: 4 or 5 give one value per set, 6 or 7 add the l
	 * variant, 8 or 9 the pad variant, 10 or 11 the padl variant. When the current values match
	 * the first set the second set is written, otherwise the first set is.
	 */
	public void toggle_(ArrayList<String> arguments)
	{
		if(arguments.size() < 4)
		{
			UtilitiesClass.DebugLog("Insufficient arguments");
		}
		else
		{
			Fragment view = getViewForId(arguments.get(0));
			if(view == null)
			{
				UtilitiesClass.DebugLog("View not found");
			}
			else
			{
				String operation = arguments.get(1);
				HashMap<String, Object> values = elements.get(views.indexOf(view));
				
				boolean reset = false;
				// Within a set, "same" matches any current value, except in the 4- and 5-argument
				// form, which has no wildcard. Values are compared as strings, so a missing key
				// reads as "null".
				if(arguments.size() == 4 || arguments.size() == 5)
				{
					if(arguments.get(2).equals(String.valueOf(values.get(operation))))
					{
						reset = true;
					}
				}
				else if(arguments.size() == 6 || arguments.size() == 7)
				{
					if((arguments.get(2).equals("same") || arguments.get(2).equals(String.valueOf(values.get(operation)))) && (arguments.get(3).equals("same") || arguments.get(3).equals(String.valueOf(values.get("l"+operation)))))
					{
						reset = true;
					}
				}
				else if(arguments.size() == 8 || arguments.size() == 9)
				{
					if((arguments.get(2).equals("same") || arguments.get(2).equals(String.valueOf(values.get(operation)))) && (arguments.get(3).equals("same") || arguments.get(3).equals(String.valueOf(values.get("l"+operation)))) && (arguments.get(4).equals("same") || arguments.get(4).equals(String.valueOf(values.get("pad"+operation)))))
					{
						reset = true;
					}
				}
				else if(arguments.size() == 10 || arguments.size() == 11)
				{
					if((arguments.get(2).equals("same") || arguments.get(2).equals(String.valueOf(values.get(operation)))) && (arguments.get(3).equals("same") || arguments.get(3).equals(String.valueOf(values.get("l"+operation)))) && (arguments.get(4).equals("same") || arguments.get(4).equals(String.valueOf(values.get("pad"+operation)))) && (arguments.get(5).equals("same") || arguments.get(5).equals(String.valueOf(values.get("padl"+operation)))))
					{
						reset = true;
					}
				}
				
				// Example: ["logo", "x", "10", "50%"] with x currently 10 sets x to "50%"; run
				// again, x no longer matches "10", so it is set back to "10".
				if(reset)
				{
					// In the written set "same" leaves that key untouched, except in the 4- and
					// 5-argument form, which always writes.
					if(arguments.size() == 4 || arguments.size() == 5)
					{
						values.put(operation, arguments.get(3));
					}
					else if(arguments.size() == 6 || arguments.size() == 7)
					{
						if(!arguments.get(4).equals("same"))
						{
							values.put(operation, arguments.get(4));
						}
						if(!arguments.get(5).equals("same"))
						{
							values.put("l"+operation, arguments.get(5));
						}
					}
					else if(arguments.size() == 8 || arguments.size() == 9)
					{
						if(!arguments.get(5).equals("same"))
						{
							values.put(operation, arguments.get(5));
						}
						if(!arguments.get(6).equals("same"))
						{
							values.put("l"+operation, arguments.get(6));
						}
						if(!arguments.get(7).equals("same"))
						{
							values.put("pad"+operation, arguments.get(7));
						}
					}
					else if(arguments.size() == 10 || arguments.size() == 11)
					{
						if(!arguments.get(6).equals("same"))
						{
							values.put(operation, arguments.get(6));
						}
						if(!arguments.get(7).equals("same"))
						{
							values.put("l"+operation, arguments.get(7));
						}
						if(!arguments.get(8).equals("same"))
						{
							values.put("pad"+operation, arguments.get(8));
						}
						if(!arguments.get(9).equals("same"))
						{
							values.put("padl"+operation, arguments.get(9));
						}
					}
				}
				else
				{
					if(arguments.size() == 4 || arguments.size() == 5)
					{
						values.put(operation, arguments.get(2));
					}
					else if(arguments.size() == 6 || arguments.size() == 7)
					{
						if(!arguments.get(2).equals("same"))
						{
							values.put(operation, arguments.get(2));
						}
						if(!arguments.get(3).equals("same"))
						{
							values.put("l"+operation, arguments.get(3));
						}
					}
					else if(arguments.size() == 8 || arguments.size() == 9)
					{
						if(!arguments.get(2).equals("same"))
						{
							values.put(operation, arguments.get(2));
						}
						if(!arguments.get(3).equals("same"))
						{
							values.put("l"+operation, arguments.get(3));
						}
						if(!arguments.get(4).equals("same"))
						{
							values.put("pad"+operation, arguments.get(4));
						}
					}
					else
					{
						// Every count not handled above lands here, so any count from 10 up writes
						// the four keys from indices 2 to 5.
						if(!arguments.get(2).equals("same"))
						{
							values.put(operation, arguments.get(2));
						}
						if(!arguments.get(3).equals("same"))
						{
							values.put("l"+operation, arguments.get(3));
						}
						if(!arguments.get(4).equals("same"))
						{
							values.put("pad"+operation, arguments.get(4));
						}
						if(!arguments.get(5).equals("same"))
						{
							values.put("padl"+operation, arguments.get(5));
						}
					}
				}
				// A duration is read from the last argument only for odd counts; even counts pass
				// 0.
				float duration = 0;
				if(arguments.size() == 5)
				{
					duration = Float.parseFloat(arguments.get(4));
				}
				else if(arguments.size() == 7)
				{
					duration = Float.parseFloat(arguments.get(6));
				}
				else if(arguments.size() == 9)
				{
					duration = Float.parseFloat(arguments.get(8));
				}
				else if(arguments.size() == 11)
				{
					duration = Float.parseFloat(arguments.get(10));
				}
				
				relayout(String.valueOf(duration));
			}
		}
	}

	/**
	 * Linear search over views for the first GenericViewController or ImagePrimitive whose avi
	 * equals id; null entries fail both instanceof checks and are skipped. Returns null when
	 * nothing matches.
	 */
	public Fragment getViewForId(String id) {
		Iterator<Fragment> iterator = views.iterator();
		while(iterator.hasNext())
		{
			Fragment next;
			next = iterator.next();
            if((next instanceof GenericViewController && ((GenericViewController) next).avi.equals(id)) ||
                    (next instanceof ImagePrimitive && ((ImagePrimitive) next).avi.equals(id)))
			{
				return next;
			}
		}		
		return null;
	}
	
	/**
	 * Repositions one widget's container from its element's current keys. An all-zero frame, as
	 * from an element with none of the size keys, leaves the widget where it is. For ah elements
	 * the container's current height is kept, since viewLoaded sized it from the list. viewWidth
	 * and viewHeight are not updated here.
	 */
	public synchronized void relayout(final Fragment view, HashMap<String, Object> desc, String duration)
	{
		FrameElement newViewRect;
		newViewRect = getFrameForElement(desc);
		if(newViewRect.x == 0 && newViewRect.y == 0 && newViewRect.width == 0 && newViewRect.height == 0)
		{
			return;
		}
		FrameLayout container = (FrameLayout)bucket.findViewById(R.id.widgetID+elements.indexOf(desc));
		bucket.removeView(container);
		RelativeLayout.LayoutParams newContainerParams = new RelativeLayout.LayoutParams(newViewRect.width, getVarValueString(desc, desc, "ah", "no").equals("yes") ? container.getLayoutParams().height : newViewRect.height);
		newContainerParams.leftMargin = newViewRect.x;
		newContainerParams.topMargin = newViewRect.y;
		container.setLayoutParams(newContainerParams);
		bucket.addView(container);
		UtilitiesClass.DebugLog("x: " + newViewRect.x);
		UtilitiesClass.DebugLog("y: " + newViewRect.y);
		UtilitiesClass.DebugLog("width: " + newViewRect.width);
		UtilitiesClass.DebugLog("height: " + newViewRect.height);
	}
	
	/**
	 * Walks elements by index and relies on views having an entry at each index; null entries are
	 * skipped.
	 */
	public void relayout(String duration)
	{
		for(int i = 0; i < elements.size(); i++)
		{
			if(views.get(i) != null)
				relayout(views.get(i), elements.get(i), duration);
		}
	}

	public void relayout()
	{
		relayout("0");
	}

	/**
	 * Swaps the widget with the given id for an already-built fragment: records the new vt and px
	 * on its element, removes the old container and views entry, then rebuilds the container as
	 * addWidget does and inserts view at the element's index so views lines up with elements
	 * again.
	 */
	public void replace(String viewType, String paramXml, String id, Fragment view)
	{
		// The element is looked up before removeWidget, which shifts the entries in views.
		HashMap<String, Object> target = elements.get(views.indexOf(getViewForId(id)));
		target.put("vt", viewType);
		target.put("px", paramXml);
		removeWidget(id);

        // The element still carries scaled set to "true" from its first placement, so its numbers
        // are read as pixels.
        FrameElement newViewRect = getFrameForElement(target);
        target.put("scaled", "true");
        FrameLayout newContainer = new FrameLayout(parentActivity);
        RelativeLayout.LayoutParams newContainerParams;

        if(getVarValueString(target, target, "ah", "no").equals("yes"))
        {
            newContainerParams = new RelativeLayout.LayoutParams(newViewRect.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        else
        {
            newContainerParams = new RelativeLayout.LayoutParams(newViewRect.width, newViewRect.height);
        }
        newContainer.setId(R.id.widgetID+elements.indexOf(target));
        newContainerParams.leftMargin = newViewRect.x;
        newContainerParams.topMargin = newViewRect.y;
        newContainer.setLayoutParams(newContainerParams);
        if(newViewRect.x + newViewRect.width > viewWidth)
        {
            viewWidth = newViewRect.x + newViewRect.width;
        }
        if(newViewRect.y + newViewRect.height > viewHeight)
        {
            viewHeight = newViewRect.y + newViewRect.height;
        }

        target.put("x", newViewRect.x);
        target.put("y", newViewRect.y);
        target.put("w", newViewRect.width);
        target.put("h", newViewRect.height);

        FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.widgetID+elements.indexOf(target), view, "widgetID"+elements.indexOf(target));
        ft.commit();

        bucket.addView(newContainer);

        views.add(elements.indexOf(target), view);
	}

    /**
     * Returns an empty array: this controller declares no pad settings.
     */
    @Override
    public String[] padSettings()
    {
        return new String[0];
    }
}
