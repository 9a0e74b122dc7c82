package com.obvovik;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Hands the values of the sensors AIRS_local records to it; the step counter as a whole number.
 */
class RecordingSensorListener implements SensorEventListener {
    final AIRS_local service;

    RecordingSensorListener(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_STEP_COUNTER) {
            service.recordSensor(type, String.valueOf((long) event.values[0]));
        } else {
            service.recordSensor(type, String.valueOf(event.values[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
