/*
 * Turns accelerometer readings into shake events for native code. handleResume registers this
 * listener and handlePause removes it, so readings arrive only between those two calls.
 * onSensorChanged works out the total acceleration in g. It reports a shake when that passes the
 * threshold and no shake was accepted within the last interval.
 */
package com.raldetor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Listens to the accelerometer while the activity is resumed and tells the native side when the
// device is shaken
public class ShakeEventListener implements SensorEventListener
{
	// Acceleration, in g (gravity included), above which a movement counts as a shake
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	
	// Shakes closer together than this count once
	private static final long SHAKE_INTERVAL_MS = 500;
	
	private SensorManager mSensorManager = null;
	private long mLastShakeTime = 0;
	
	// Start listening, called from the activity's onResume
	public void handleResume()
	{
		// The manager is looked up again on each resume.
		mSensorManager = (SensorManager) BaseManager.theGlobalManagers.mainActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
		{
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	// Stop listening, called from the activity's onPause
	public void handlePause()
	{
		// The manager is still null if handleResume never ran. unregisterListener removes this
		// listener from every sensor.
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// At rest (0, 0, 9.8) gives about 1.0 g. (30, 0, 9.8) gives sqrt(900 + 96.04) / 9.80665,
		// about 3.22 g, which counts as a shake.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		
		long now = System.currentTimeMillis();
		// mLastShakeTime starts at 0, so the first shake always passes. A rejected reading does
		// not move the window, because the time is only updated when a shake is accepted.
		if (gForce > SHAKE_THRESHOLD_GRAVITY && now - mLastShakeTime > SHAKE_INTERVAL_MS)
		{
			mLastShakeTime = now;
			handleShake();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	// JNI callback for a shake
	static private native void handleShake();
}
