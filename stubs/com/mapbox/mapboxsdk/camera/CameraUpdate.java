// Stand-in for a Mapbox camera update: a new target and, unless NaN, a new zoom and tilt.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final double zoom, tilt;

    CameraUpdate(LatLng target, double zoom, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    /** The camera position after this update, starting from the given one. */
    public CameraPosition apply(CameraPosition from) {
        return new CameraPosition(target, Double.isNaN(zoom) ? from.zoom : zoom, Double.isNaN(tilt) ? from.tilt : tilt);
    }
}
