/*
 * Shows the screen's elements as pins on a MapControl and marks the device's position.
 * initializeChild builds the view and wires the zoom buttons and pin taps; configureChild then
 * rebuilds every pin from the elements' lat and lng, centring on the first pin only on the first
 * run. Fixes come from startRequestLocation through showMyLocation, which keeps the latest in
 * myLocation so a fix arriving before the map exists is still shown; updates keep coming until
 * stopRequestLocation is called.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.minevel.Dolphin.R;
import com.minevel.Utilities.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;

import mapcontrol.MapControl;

public class MapViewController extends GenericViewController {
	
	MapControl mapView;
	Location myLocation = null;
	
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			showMyLocation(location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};
	
	public MapViewController(Intent i) {
		super(i);
	}
	
	@Override
	public View initializeChild() {
		View map = parentActivity.getLayoutInflater().inflate(R.layout.map, null);
		mapView = (MapControl) map.findViewById(R.id.mapView);
		
		map.findViewById(R.id.zoomInBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomIn();
			}
		});
		map.findViewById(R.id.zoomOutBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomOut();
			}
		});
		
		// A tap on a pin runs its element's action, as a tap on a list cell does
		mapView.setOnPinTapListener(new MapControl.OnPinTapListener() {
			@SuppressWarnings("unchecked")
			public void onPinTap(MapControl.Pin pin) {
				// The pin's tag is the element map it was built from, so its listPosition and
				// action keys are at hand.
				HashMap<String, Object> element = (HashMap<String, Object>) pin.tag;
				selectedItem = getInteger(element, "listPosition");
				ActionManager action = new ActionManager();
				action.performAction(action.actionFromDictionary(element), MapViewController.this, genericAction);
			}
		});
		
		// The position may have arrived before the data
		if (myLocation != null)
			mapView.setMyLocation(myLocation.getLatitude(), myLocation.getLongitude());
		
		return map;
	}
	
	@Override
	public void configureChild() {
		if (elements == null)
			elements = new ArrayList<HashMap<String, Object>>();
		
		// Clearing first keeps repeated configuration from stacking duplicate pins.
		mapView.clearPins();
		for (HashMap<String, Object> element : elements) {
			// A lat or lng that parseDouble can't read throws out of configureChild, leaving only
			// the pins added before it.
			mapView.addPin(new MapControl.Pin(Double.parseDouble(getString(element, "lat")), Double.parseDouble(getString(element, "lng")), getVarValueString(element, element, "n", ""), element));
		}
		if (firstRun && mapView.getPins().size() > 0)
			mapView.setCenter(mapView.getPins().get(0).lat, mapView.getPins().get(0).lng);
	}
	
	@Override
	public String[] padSettings() {
		return null;
	}
	
	public void startRequestLocation() {
		LocationManager locationManager = (LocationManager) parentActivity.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed; each gets the listener and, when it has one, passes
		// its last known fix on at once.
		for (String provider : locationManager.getProviders(true)) {
			if (locationManager.getLastKnownLocation(provider) != null)
				showMyLocation(locationManager.getLastKnownLocation(provider));
			// Asks for updates with a minimum interval of 5000 ms and a minimum distance of 10
			// metres.
			locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
		}
	}
	
	public void stopRequestLocation() {
		LocationManager locationManager = (LocationManager) parentActivity.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}
	
	void showMyLocation(Location location) {
		myLocation = location;
		if (mapView != null)
			mapView.setMyLocation(location.getLatitude(), location.getLongitude());
	}
}
