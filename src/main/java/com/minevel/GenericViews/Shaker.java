package com.minevel.GenericViews;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Tells its Callback when the device starts shaking (acceleration over the threshold, in g) and
 * when it has been still for the gap (ms).
 */
public class Shaker {

	public interface Callback {
		void shakingStarted();
		void shakingStopped();
	}

	/**
	 * Zero means not shaking; otherwise this is the uptime of the last reading over the threshold.
	 */
	private long lastShakeTimestamp = 0;
	private SensorManager mgr;
	private SensorEventListener listener;

	public Shaker(Context ctxt, final double threshold, final long gap, final Callback cb) {
		mgr = (SensorManager) ctxt.getSystemService(Context.SENSOR_SERVICE);
		listener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent e) {
				// This is the acceleration magnitude in g, gravity included. A device lying still
				// reads about 1.0 ((0, 0, 9.81) gives 1.0), so a threshold of 1 or less fires at
				// rest.
				double netForce = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / SensorManager.GRAVITY_EARTH;
				long now = SystemClock.uptimeMillis();
				if (netForce > threshold) {
					if (lastShakeTimestamp == 0) cb.shakingStarted();
					lastShakeTimestamp = now;
				} else if (lastShakeTimestamp > 0 && now - lastShakeTimestamp > gap) {
					lastShakeTimestamp = 0;
					cb.shakingStopped();
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// It listens from construction on, until close is called.
		mgr.registerListener(listener, mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	/** Stops listening to the accelerometer (the screen that made it is going away). */
	public void close() {
		mgr.unregisterListener(listener);
	}
}
