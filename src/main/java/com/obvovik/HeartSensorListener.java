package com.obvovik;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Heart: counts the heart-rate sensor's values and shows the pulse until durationMillis has passed
 * since startTime; the first value after that ends the measuring and starts the HeartTask, which
 * sends the count.
 */
class HeartSensorListener implements SensorEventListener
{
    HeartSensorListener(HeartActivity host_p)
    {
        super();
        heart = host_p;
    }


    final HeartActivity heart;


    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (System.currentTimeMillis() - heart.startTime < heart.durationMillis)
        {
            heart.beatCount++;
            heart.pulseCount = (int) event.values[0];
            // The first values can come before the watch layout has been inflated.
            if (heart.pulseText != null)
                heart.pulseText.setText(String.valueOf(heart.pulseCount));
        }
        else if (heart.sensorRegistered)
        {
            heart.sensorManager.unregisterListener(this, heart.heartSensor);
            heart.sensorRegistered = false;
            heart.new HeartTask().execute();
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
