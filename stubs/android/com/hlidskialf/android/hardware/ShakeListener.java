package com.hlidskialf.android.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Replacement for the shake detector: listens to the device's accelerometer and reports a shake
 * when the force stays past a threshold for several changes of direction within a short time.
 */
public class ShakeListener implements SensorEventListener {
    public interface OnShakeListener {
        void onShake();
    }

    private static final float FORCE_THRESHOLD = 15f;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_WINDOW_MS = 1000;

    private final SensorManager mSensorManager;
    private OnShakeListener mListener;
    private float mLastX, mLastY, mLastZ;
    private boolean mHasLast;
    private int mCount;
    private long mFirstShakeTime;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        resume();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    public void resume() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer this does nothing and no shake is ever reported, where the
        // library's resume throws UnsupportedOperationException.
        if (sensor != null) mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (mHasLast) {
            float force = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
            long now = System.currentTimeMillis();
            if (force > FORCE_THRESHOLD) {
                if (mCount == 0 || now - mFirstShakeTime > SHAKE_WINDOW_MS) {
                    mCount = 0;
                    mFirstShakeTime = now;
                }
                if (++mCount >= SHAKE_COUNT) {
                    mCount = 0;
                    if (mListener != null) mListener.onShake();
                }
            }
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mHasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
