// Stand-in for the Mapbox map's location tracking modes.
package com.mapbox.mapboxsdk.constants;

public final class MyLocationTracking {
    public static final int TRACKING_NONE = 0;

    private MyLocationTracking() {
    }
}
