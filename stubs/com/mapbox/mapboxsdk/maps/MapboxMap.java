// Stand-in for the Mapbox map (a renderer, not rebuilt): keeps camera and markers, draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final TrackingSettings trackingSettings = new TrackingSettings();
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().build();
    private OnCameraChangeListener cameraListener;
    private boolean myLocationEnabled;
    private String styleUrl;

    MapboxMap(Context context) {
        this.context = context;
    }

    /**
     * The URL is only stored, and no style is fetched or loaded, unlike Mapbox.
     */
    public void setStyleUrl(String url) {
        styleUrl = url;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The device's newest last known GPS or network fix while my-location is enabled, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) return net;
        return net != null && net.getTime() > gps.getTime() ? net : gps;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Sets the camera at once and reports it to the camera-change listener. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        markers.add(marker);
        return marker;
    }

    public void updateMarker(Marker marker) {
        if (!markers.contains(marker)) markers.add(marker);
    }
}
