// Stand-in for the Mapbox map's UI settings: kept, nothing is drawn.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    boolean zoomControls = true, compass = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
