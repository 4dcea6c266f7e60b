// Stand-in for the Mapbox camera update factory.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom, position.tilt);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return new CameraUpdate(target, zoom, Double.NaN);
    }

    /** Centres on the bounds; zoom and tilt stay (nothing is drawn, so no fit is measured). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), Double.NaN, Double.NaN);
    }
}
