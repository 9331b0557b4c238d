/*
 * Forwards accelerometer readings to native code, first rotating the x and y axes to match the
 * current screen orientation. enable and setInterval register this object as the listener, disable
 * removes it, and each reading is passed on from onSensorChanged.
 */
package com.renbevo.renbevo.uc;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class Cocos2dxSensor implements SensorEventListener
{
    private final Context mContext;
    private final Sensor mAccelerometer;
    private final SensorManager mSensorManager;

    public Cocos2dxSensor(final Context context) {
        mContext = context;
        this.mSensorManager = (SensorManager)this.mContext.getSystemService(Context.SENSOR_SERVICE);
        this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void enable() {
        this.mSensorManager.registerListener(this, this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void disable() {
        this.mSensorManager.unregisterListener(this);
    }

    /**
     * interval is scaled by 100000 to get the sampling period, e.g. 0.2 gives 20000; older
     * platforms, whose registerListener takes only the preset delays, get the game delay instead.
     */
    public void setInterval(final float interval) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.mSensorManager.registerListener(this, this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            return;
        }
        this.mSensorManager.registerListener(this, this.mAccelerometer, (int)(100000.0f * interval));
    }

    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Only accelerometer events are handled; other sensor types are ignored.
     */
    public void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: {
                float x = event.values[0];
                float y = event.values[1];
                final float z = event.values[2];
                final int orientation = this.mContext.getResources().getConfiguration().orientation;
                // Landscape maps (x, y) to (-y, x), so a reading of (1, 2) becomes (-2, 1).
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    final float tmp = x;
                    x = -y;
                    y = tmp;
                }
                else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    final float tmp = x;
                    x = y;
                    y = -tmp;
                }
                // The event timestamp is passed on as is, in nanoseconds.
                onSensorAccelerometerChanged(x, y, z, event.timestamp);
                break;
            }
        }
    }
    
    public static native void onSensorAccelerometerChanged(final float x, final float y, final float z, final long timestamp);
}
