// Stand-in for the Mapbox coordinate bounds.
package com.mapbox.mapboxsdk.geometry;

public final class LatLngBounds {
    private final double south, west, north, east;

    LatLngBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public LatLng getCenter() {
        return new LatLng((south + north) / 2, (west + east) / 2);
    }

    public static final class Builder {
        private double south = 90, west = 180, north = -90, east = -180;

        public Builder include(LatLng point) {
            south = Math.min(south, point.getLatitude());
            north = Math.max(north, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            // Only zero included points fail here. Mapbox's builder rejects fewer than two with
            // its own exception type, so a single point that builds here would throw there.
            if (south > north) throw new IllegalStateException("no included points");
            return new LatLngBounds(south, west, north, east);
        }
    }
}
