// Stand-in for the Mapbox map's bearing tracking modes.
package com.mapbox.mapboxsdk.constants;

public final class MyBearingTracking {
    public static final int NONE = 0;
    public static final int GPS = 1;

    private MyBearingTracking() {
    }
}
