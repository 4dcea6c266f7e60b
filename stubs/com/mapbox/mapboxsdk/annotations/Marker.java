// Stand-in for a Mapbox marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;
    private final String title, snippet;
    private final Icon icon;

    Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only the field changes here; Mapbox also moves the drawn marker.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }
}
