/*
 * Turns accelerometer readings into shake callbacks. The caller sets the callback, calls resume to
 * register with the sensor manager and calls pause to unregister, usually paired with an
 * activity's onResume and onPause. Readings arrive in onSensorChanged, which compares the
 * acceleration magnitude with the threshold and the time since the last shake.
 */
package com.master.context;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Calls onShake when the accelerometer feels a jolt well beyond gravity, once a second at most. */
public class ShakeListener implements SensorEventListener {
  private static final float SHAKE_THRESHOLD_G = 2.0f;
  private static final long SHAKE_INTERVAL_NS = 1000000000L;

  public interface OnShakeListener {
    void onShake();
  }

  private SensorManager mSensorManager;
  private OnShakeListener mOnShakeListener;
  private long mLastShakeTime;

  public ShakeListener(Context context) {
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  public void setOnShakeListener(OnShakeListener listener) {
    mOnShakeListener = listener;
  }

  public void resume() {
    mSensorManager.registerListener(this,
        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
  }

  public void pause() {
    mSensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    // Magnitude in multiples of gravity: a phone at rest reads about 1. A reading of (20, 0, 9.81)
    // gives sqrt(400 + 96.2) / 9.81 ≈ 2.27, above the 2.0 threshold.
    double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
    // Sensor timestamps are in nanoseconds, so SHAKE_INTERVAL_NS is one second.
    if (g > SHAKE_THRESHOLD_G && event.timestamp - mLastShakeTime > SHAKE_INTERVAL_NS) {
      mLastShakeTime = event.timestamp;
      mOnShakeListener.onShake();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
