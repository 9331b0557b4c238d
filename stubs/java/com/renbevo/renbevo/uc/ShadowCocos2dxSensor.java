/*
 * Stand-in for the game's native C++ engine, which is not part of this project: a Robolectric shadow that
 * serves Cocos2dxSensor's native method (robolectric.properties names it), printing and keeping each
 * reading with the renderer's stand-in.
 */
package com.renbevo.renbevo.uc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxSensor.class)
public class ShadowCocos2dxSensor
{
    @Implementation
    protected static void onSensorAccelerometerChanged(final float x, final float y, final float z, final long timestamp) {
        ShadowCocos2dxRenderer.record("accelerometer " + x + " " + y + " " + z);
    }
}
