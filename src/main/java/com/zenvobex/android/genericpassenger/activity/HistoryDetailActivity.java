/*
 * Shows one past trip on a detail screen, using the HistoryItem passed in as a serialized intent
 * extra. onCreate reads the item and starts an embedded Mapbox map view, and onResume fills the
 * text views and the type icon from the same item. When the map is ready, a pickup pin and, if the
 * destination has coordinates, a drop-off pin are placed, and the camera is framed around them.
 * The activity forwards its lifecycle calls to the map view, as the Mapbox view requires. A resend
 * button, hidden for scheduled trips, asks for confirmation, has the service create a new trip
 * from this one, then sets a result code and closes.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class HistoryDetailActivity extends UserFragmentActivity {

    @Inject.Content
    public MapView mapViewTechno;
    GoogleMap googleMap = null;

    @Inject.Content
    public TextView historyAddressFrom, historyAddressTo, historyDate, historyType, historyPrice, historyPassenger;
    @Inject.Content
    public ImageView historyResend, historyTypeIcon;
    /**
     * Set once in onCreate and then read by onResume, by the map-ready callback and by the resend
     * dialog, all of which run after onCreate.
     */
    private HistoryItem historyItem;
    /**
     * Assigned inside the map-ready callback; addMarkerMapBox dereferences it, so markers can only
     * be added after that assignment.
     */
    public MapboxMap mainMapBoxMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already false while the base class's
        // onCreate runs.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_detail);

        // The caller must supply a HistoryItem under this key, because every later step
        // dereferences it without a null check.
        historyItem = (HistoryItem) getIntent().getSerializableExtra("historyItem");

        setupMapBox(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapViewTechno.onResume();

        // The views are rebuilt from historyItem on every resume, not only on the first one.
        int typeDrawable, typeText;

        // Scheduled trips show their execution time and hide the resend button. Corporate and
        // regular trips show the creation date and keep the button visible.
        switch (historyItem.getType()) {
            case SCHEDULED:
                historyDate.setText(historyItem.getExecutionTime());

                typeDrawable = R.drawable.ic_details_scheduled;
                typeText = R.string.scheduled;
                historyResend.setVisibility(View.GONE);
                break;
            case CORPORATE:
                historyDate.setText(historyItem.getCreatedDate());

                typeDrawable = R.drawable.ic_details_corporate;
                typeText = R.string.corporate;
                historyResend.setVisibility(View.VISIBLE);
                break;
            default:
                historyDate.setText(historyItem.getCreatedDate());

                typeDrawable = R.drawable.ic_details_regular;
                typeText = R.string.regular;
                historyResend.setVisibility(View.VISIBLE);
                break;
        }

        historyTypeIcon.setImageResource(typeDrawable);
        // The label comes from a string resource and is upper-cased in the default locale.
        historyType.setText(getString(typeText).toUpperCase());

        // The street number is appended only when it is non-null and non-empty. For street "Main"
        // and number "12" the view shows "Main 12"; with no number it shows just "Main".
        StringBuilder street = new StringBuilder(historyItem.getPlaceFrom().getStreet());
        if (historyItem.getPlaceFrom().getStreetNumber() != null && !historyItem.getPlaceFrom().getStreetNumber().isEmpty()) {
            street.append(" ").append(historyItem.getPlaceFrom().getStreetNumber());
        }
        historyAddressFrom.setText(street);

        String placeTo = historyItem.getPlaceTo().getStreet();
        if (historyItem.getPlaceTo().getStreetNumber() != null && !historyItem.getPlaceTo().getStreetNumber().isEmpty()) {
            placeTo += " " + historyItem.getPlaceTo().getStreetNumber();
        }

        // An empty destination string, such as a trip with no drop-off street, shows a dash
        // placeholder instead of blank text.
        historyAddressTo.setText(placeTo.isEmpty() ? "--------------" : placeTo);

        // The currency from the stored credentials is prefixed to String.valueOf of the double
        // amount, so currency "$" and amount 10 produce "$10.0".
        historyPrice.setText(new StringBuilder(pS.credentials().currency).append(String.valueOf(historyItem.getAmount())));
        historyPassenger.setText(historyItem.getUser().getFirstName() + " " +historyItem.getUser().getLastName());
    }

    @Override
    public void onPause() {
        super.onPause();
        mapViewTechno.onPause();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view store its own state in the same bundle that onCreate later passes back
        // to it through setupMapBox.
        mapViewTechno.onSaveInstanceState(outState);
    }

    private void initializeMap() {
        if (googleMap == null) {

            googleMap.getUiSettings().setZoomControlsEnabled(false);   //hide zoom controls
            googleMap.getUiSettings().setZoomGesturesEnabled(false);   //prevent map from being zoomed
            googleMap.getUiSettings().setScrollGesturesEnabled(false); //stop scroll gesture

            double lat = historyItem.getPlaceFrom().getLat();
            double lng = historyItem.getPlaceFrom().getLng();

            MarkerOptions markerFrom = new MarkerOptions().position(new LatLng(lat, lng));
            markerFrom.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));
            googleMap.addMarker(markerFrom);

            lat = historyItem.getPlaceTo().getLat();
            lng = historyItem.getPlaceTo().getLng();

            MarkerOptions markerTo = null;
            if (lat != 0 && lng != 0) {
                markerTo = new MarkerOptions().position(new LatLng(lat, lng));
                markerTo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff));
                googleMap.addMarker(markerTo);
            }

            if (markerTo != null) {
                final LatLngBounds bounds = new LatLngBounds.Builder().include(markerFrom.getPosition()).include(markerTo.getPosition()).build();
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        try {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 200);
                            googleMap.moveCamera(cameraUpdate);
                        } catch (Exception e) {
                            try {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                googleMap.moveCamera(cameraUpdate);
                            } catch (Exception ex) {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }
                        googleMap.setOnCameraChangeListener(null);
                    }
                });
            } else {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(markerFrom.getPosition())
                        .zoom(14)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }
    }

    /**
     * Creates the map view from any saved state and registers a callback that builds the map
     * contents once the Mapbox map is ready. Exceptions thrown while creating the view or
     * registering the callback are printed and otherwise ignored, which leaves the screen without
     * a map.
     */
    private void setupMapBox(Bundle savedInstanceState) {
        try {
            mapViewTechno.onCreate(savedInstanceState);
            mapViewTechno.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final MapboxMap mapboxMap) {
                    com.mapbox.mapboxsdk.annotations.Marker markerFrom, markerTo = null;
                    com.mapbox.mapboxsdk.geometry.LatLng latLngOriginBox, latLngDestinationBox;

                    double lat = historyItem.getPlaceFrom().getLat();
                    double lng = historyItem.getPlaceFrom().getLng();

                    // Stored before any marker is added, because addMarkerMapBox reads this field
                    // rather than the callback parameter.
                    mainMapBoxMap = mapboxMap;

                    // Applies a fixed Mapbox streets style and removes the on-screen zoom buttons.
                    mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
                    mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);

                    latLngOriginBox = new com.mapbox.mapboxsdk.geometry.LatLng(lat, lng);
                    markerFrom = addMarkerMapBox(latLngOriginBox, R.drawable.ic_details_pinpickup);

                    lat = historyItem.getPlaceTo().getLat();
                    lng = historyItem.getPlaceTo().getLng();

                    // A destination coordinate of 0 on either axis counts as no destination. For
                    // example, lat 0 with any lng leaves markerTo null, so only the pickup pin is
                    // shown.
                    if (lat != 0 && lng != 0) {
                        latLngDestinationBox = new com.mapbox.mapboxsdk.geometry.LatLng(lat, lng);
                        markerTo = addMarkerMapBox(latLngDestinationBox, R.drawable.ic_details_pindropoff);
                    }

                    // With both pins, the camera jumps straight to a box holding both with 100
                    // pixels of padding. With only the pickup pin, it animates to zoom level 14
                    // centred on that pin.
                    if (markerTo != null) {
                        com.mapbox.mapboxsdk.camera.CameraUpdate cameraUpdate = com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngBounds(
                                new com.mapbox.mapboxsdk.geometry.LatLngBounds.Builder().include(markerFrom.getPosition()).include(markerTo.getPosition()).build(), 100);
                        mainMapBoxMap.moveCamera(cameraUpdate);
                    } else {
                        com.mapbox.mapboxsdk.camera.CameraPosition cameraPosition = new com.mapbox.mapboxsdk.camera.CameraPosition.Builder()
                                                                                                .target(markerFrom.getPosition())
                                                                                                .zoom(14)
                                                                                                .build();
                        mainMapBoxMap.animateCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a marker at the given point, using an icon that Utils.getCustomIcon builds from a
     * drawable id.
     */
    private com.mapbox.mapboxsdk.annotations.Marker addMarkerMapBox(com.mapbox.mapboxsdk.geometry.LatLng latLng, int markerIcon) {
        return mainMapBoxMap.addMarker(new com.mapbox.mapboxsdk.annotations.MarkerOptions()
                .icon(Utils.getCustomIcon(this, markerIcon))
                .position(latLng));
    }

    /**
     * Asks the user to confirm ordering again. The trip is requested only when the dialog listener
     * receives which equal to 1, and the spinner stays up until the service answers.
     */
    @Inject.Listener
    public void historyResend_OnClick(View v) {
        showChoice(getString(R.string.order_again), getString(R.string.do_you_want_to_exit_yes), getString(R.string.do_you_want_to_exit_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            showSpinner();
                            pS.createTripWithOtherTrip(historyItem.getId(), new Async.Observer<Void>() {
                                @Override
                                public void onResult(Void result) {
                                    hideSpinner();
                                    // Tells an activity that started this one for a result that a
                                    // new trip was created from the old one.
                                    setResult(HistoryActivity.RESEND_TRIP_RESULT_CODE);
                                    finish();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    // On failure the spinner is hidden and the screen stays open,
                                    // so the user can try again.
                                    Log.i("RESULT", "NOK");
                                    hideSpinner();
                                }
                            });
                        }
                    }
                }
        );
    }
}
