// Stand-in for Google Maps' UI settings: the flags are kept, nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, zoomGestures = true, scrollGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }
}
