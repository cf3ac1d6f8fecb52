package com.minevel.LocalContentSources;

import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * A source of list elements kept on the device instead of coming from the server (cfg lcst).
 * GenericViewController.configureView fills the fields and calls retrieve(), which must hand the
 * elements back at once through delegate.setElementsAndContinue(elements, sections).
 */
public abstract class LocalContentSource {

	public GenericViewController delegate;
	public String source;
	public String params;
	public HashMap<String, Object> templ;
	public HashMap<String, Object> configs;
	public ArrayList<HashMap<String, Object>> elements;

	public abstract void retrieve();

	// the element template (et) gives each element the keys it has no value for
	protected HashMap<String, Object> applyTemplate(HashMap<String, Object> element) {
		if (templ != null) {
			for (Map.Entry<String, Object> entry : templ.entrySet()) {
				Object value = element.get(entry.getKey());
				if (value == null || value.toString().length() == 0) {
					element.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return element;
	}
}
