// Stand-in for the Mapbox map's location tracking settings: kept, nothing is drawn.
package com.mapbox.mapboxsdk.maps;

public final class TrackingSettings {
    int myLocationTrackingMode, myBearingTrackingMode;
    boolean dismissTrackingOnGesture = true;

    public void setMyLocationTrackingMode(int mode) {
        myLocationTrackingMode = mode;
    }

    public void setMyBearingTrackingMode(int mode) {
        myBearingTrackingMode = mode;
    }

    public void setDismissTrackingOnGesture(boolean dismiss) {
        dismissTrackingOnGesture = dismiss;
    }
}
