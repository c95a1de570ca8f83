/*
 * Caches the latest barometric reading in a static field that a sensor listener keeps overwriting.
 * The first call of the getter registers that listener, and every call returns whatever is cached
 * at that moment, so the getter never waits for the sensor. This class registers the listener at
 * the normal delay rate and never unregisters it.
 */
package com.renlarix.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The last air pressure the device measured, in hPa. Listening starts at the first question, so
 * the first answers may be null.
 */
public class SensorService {
    private static volatile Float lastPressure;
    /**
     * Read and written only inside the synchronized getter. It is set even when the device has no
     * pressure sensor, so registration is tried at most once per process.
     */
    private static boolean listening;

    public static synchronized Float getLastPressure(Context context) {
        if (!listening) {
            listening = true;
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor pressureSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
            if (pressureSensor != null) {
                sensorManager.registerListener(new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // The field is volatile so that callers of the getter see this write.
                        lastPressure = event.values[0];
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                }, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        return lastPressure;
    }
}
