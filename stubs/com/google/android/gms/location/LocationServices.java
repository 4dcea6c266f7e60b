// Stand-in for Google Play services' fused location provider: answered from the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        /** The newest last known fix of the GPS and network providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String p : PROVIDERS) {
                Location l = manager(client).getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }

        /** Forwards the GPS and network providers' fixes to the listener on the main looper until the client disconnects. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String p : PROVIDERS) {
                try {
                    manager(client).requestLocationUpdates(p, request.interval, 0, forward, Looper.getMainLooper());
                } catch (IllegalArgumentException noSuchProvider) {
                    // the device lacks this provider
                }
            }
            client.locationListeners.add(forward);
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
