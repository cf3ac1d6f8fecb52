// Stand-in for the map renderer, which can't be had: holds the centre, zoom and pins it is given and
// draws no tiles. Each pin is shown as a label with its title, and the user's position as "You are
// here", placed by a simple equirectangular projection around the centre; a tap on a pin goes to
// the OnPinTapListener.
package mapcontrol;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapControl extends FrameLayout {

	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 19;

	public static class Pin {
		public final double lat;
		public final double lng;
		public final String title;
		public final Object tag;

		public Pin(double lat, double lng, String title, Object tag) {
			this.lat = lat;
			this.lng = lng;
			this.title = title;
			this.tag = tag;
		}
	}

	public interface OnPinTapListener {
		void onPinTap(Pin pin);
	}

	private double centerLat;
	private double centerLng;
	private int zoom = 12;
	private ArrayList<Pin> pins = new ArrayList<Pin>();
	private ArrayList<TextView> labels = new ArrayList<TextView>();
	private double[] myLocation;
	private TextView me;
	private OnPinTapListener onPinTapListener;
	private float density;

	public MapControl(Context context) {
		this(context, null);
	}

	public MapControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(0xFFE8E4D8);
	}

	private TextView label(String text, int color) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(color);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return label;
	}

	public void setCenter(double lat, double lng) {
		centerLat = lat;
		centerLng = lng;
		requestLayout();
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLng() {
		return centerLng;
	}

	public void setZoom(int zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
		requestLayout();
	}

	public int getZoom() {
		return zoom;
	}

	public void zoomIn() {
		setZoom(zoom + 1);
	}

	public void zoomOut() {
		setZoom(zoom - 1);
	}

	public void addPin(Pin pin) {
		pins.add(pin);
		labels.add(label(pin.title, 0xFFD03020));
	}

	public void clearPins() {
		pins.clear();
		for (TextView label : labels)
			removeView(label);
		labels.clear();
	}

	public List<Pin> getPins() {
		return pins;
	}

	public void setMyLocation(double lat, double lng) {
		myLocation = new double[] { lat, lng };
		if (me == null)
			me = label("You are here", 0xFF2060E0);
		requestLayout();
	}

	/** {lat, lng}, or null while the user's position is unknown. */
	public double[] getMyLocation() {
		return myLocation;
	}

	public void setOnPinTapListener(OnPinTapListener l) {
		onPinTapListener = l;
	}

	/** Screen pixels per degree: a 256 px world at zoom 0, doubled at each level. */
	private double pixelsPerDegree() {
		return 256 * density * Math.pow(2, zoom) / 360;
	}

	private float xOf(double lng) {
		return (float) (getWidth() / 2 + (lng - centerLng) * pixelsPerDegree());
	}

	private float yOf(double lat) {
		return (float) (getHeight() / 2 - (lat - centerLat) * pixelsPerDegree());
	}

	/** The topmost pin within reach of the point (x, y) of the view, or null. */
	public Pin pinAt(float x, float y) {
		float reach = 20 * density;
		for (int i = pins.size() - 1; i >= 0; i--) {
			Pin pin = pins.get(i);
			if (Math.hypot(xOf(pin.lng) - x, yOf(pin.lat) - y) <= reach)
				return pin;
		}
		return null;
	}

	/** Tells the listener that pin was tapped; false if there is no listener. */
	public boolean performPinTap(Pin pin) {
		if (onPinTapListener == null)
			return false;
		onPinTapListener.onPinTap(pin);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Pin pin = pinAt(event.getX(), event.getY());
			if (pin != null)
				performPinTap(pin);
		}
		return true;
	}

	/** Centres each label on its point. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < labels.size(); i++)
			place(labels.get(i), pins.get(i).lat, pins.get(i).lng);
		if (me != null)
			place(me, myLocation[0], myLocation[1]);
	}

	private void place(View label, double lat, double lng) {
		int x = (int) xOf(lng) - label.getMeasuredWidth() / 2;
		int y = (int) yOf(lat) - label.getMeasuredHeight() / 2;
		label.layout(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
	}
}
