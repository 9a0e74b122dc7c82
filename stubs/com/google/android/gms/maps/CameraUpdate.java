// Stand-in for the Google Maps Android API (Play services), which cannot be had on these
// machines: a plain in-process map that keeps what the app puts on it. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A change of the camera: any of target, zoom or a whole position; null parts stay as they are. */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final CameraPosition position;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
    }
}
