package com.obvovik;

/**
 * Heart, no heart-rate sensor: run on the UI thread as the screen closes; takes the sensor
 * listener off the sensor manager.
 */
class SensorManagerCancel implements Runnable
{
    SensorManagerCancel(HeartActivity host_p)
    {
        super();
        heart = host_p;
    }


    final HeartActivity heart;


    @Override
    public void run()
    {
        heart.sensorManager.unregisterListener(heart.sensorListener);
    }
}
