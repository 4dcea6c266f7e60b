package com.zenvobex.backend;

import android.location.Location;

public class Geo {

    /**
     * The usual "is better location" rule: a fix more than maxAge ms newer (older) than the current
     * one wins (loses); otherwise the more accurate wins, and a newer one wins unless it is less
     * accurate, or (same provider) more than maxAccuracyLoss metres less accurate.
     */
    public static Location pickBest(Location location, Location current, long maxAge, int maxAccuracyLoss) {
        if (location == null) return current;
        if (current == null) return location;

        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > maxAge) return location;
        if (timeDelta < -maxAge) return current;
        boolean newer = timeDelta > 0;

        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0) return location;
        if (newer && accuracyDelta == 0) return location;
        boolean sameProvider = location.getProvider() == null
                ? current.getProvider() == null : location.getProvider().equals(current.getProvider());
        if (newer && accuracyDelta <= maxAccuracyLoss && sameProvider) return location;
        return current;
    }
}
