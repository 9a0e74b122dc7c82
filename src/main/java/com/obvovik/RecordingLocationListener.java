/*
 * Turns each location fix into a GI value for AIRS_local: longitude, latitude and altitude joined
 * with colons. Provider status changes are ignored.
 */
package com.obvovik;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands the locations to AIRS_local as GI values "longitude:latitude:altitude".
 */
class RecordingLocationListener implements LocationListener {
    final AIRS_local service;

    RecordingLocationListener(AIRS_local service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // For example, longitude 13.4, latitude 52.5 and altitude 34.0 become "13.4:52.5:34.0"; a
        // fix without altitude gives 0.0 for it.
        service.recordValue("GI", String.valueOf(location.getLongitude()) + ':'
                + String.valueOf(location.getLatitude()) + ':' + String.valueOf(location.getAltitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
