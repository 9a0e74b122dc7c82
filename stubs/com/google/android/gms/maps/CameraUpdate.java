// Stand-in for the Google Maps Android API (Play services), which cannot be had on these
// machines: a plain in-process map that keeps what the app puts on it. Written from the app's
// callers; only the members they use.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A change of the camera: a target, a zoom, a whole position, or bounds to fit; the parts not
 * given stay as they are.
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Bounds centre the camera and take the largest zoom (within minZoom..maxZoom) at which they
     * fit in a map of width x height pixels less the padding, on 256-pixel Mercator tiles.
     */
    CameraPosition applyTo(CameraPosition current, int width, int height, float minZoom, float maxZoom) {
        if (position != null) return position;
        if (bounds != null) {
            double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double ySpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double fitZoom = Math.min(log2(Math.max(1, width - 2 * padding) / 256.0 * 360.0 / lonSpan),
                    log2(Math.max(1, height - 2 * padding) / 256.0 / ySpan));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(minZoom, Math.min(maxZoom, fitZoom)),
                    current.tilt, current.bearing);
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
