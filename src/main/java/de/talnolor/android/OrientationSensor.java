/*
 * Reads the device orientation through a single lazily made instance. The first readOrientation
 * call registers for sensor events and returns defaultValue until onSensorChanged stores a value.
 * Later calls return the latest first component of the event values. Each read cancels and
 * restarts a timer whose UiTimerTask is constructed with this object. onSelect cancels that timer,
 * drops the reading and unregisters the listener, so the next read registers again.
 */
package de.talnolor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.talnolor.android.base.BaseMapActivity;
import de.talnolor.j2me.ItemSelectListener;
import de.talnolor.j2me.UiTimerTask;

import java.util.Timer;

public class OrientationSensor implements SensorEventListener, ItemSelectListener {
	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	private float lastValue = -1;
	private boolean hasReading = false;
	private static OrientationSensor instance = null;
	private Timer timeoutTimer = null;
	
	/**
	 * Returned while no reading exists, so callers can compare the result against it to tell that
	 * no value has arrived yet.
	 */
	public static float defaultValue = 1000.0f;

	
	private OrientationSensor() {
		sensorManager = (SensorManager) BaseMapActivity.currentActivity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager!=null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
	}
	
	public static OrientationSensor getInstance() {
		if (instance==null) {
			instance = new OrientationSensor();
		}
		return instance;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		hasReading = true;
		lastValue = event.values[0];
	}
	
	public float readOrientation() {
		float result;
		
		// the sensor is released again if no reading is requested for five minutes
		if (timeoutTimer!=null) {
			timeoutTimer.cancel();
		}
		UiTimerTask timeoutTask = new UiTimerTask(this);
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTask, 300000);
		if (!hasReading) {
			// While no value has arrived, each read registers again. With no orientation sensor
			// nothing registers, and every read returns defaultValue.
			if (sensor!=null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			}
			result = defaultValue;
		} else {
			result = lastValue;
		}
		return result;
	}

	@Override
	public void onSelect(int action) {
		timeoutTimer.cancel();
		timeoutTimer = null;
		hasReading = false;
		sensorManager.unregisterListener(this);
	}
}
