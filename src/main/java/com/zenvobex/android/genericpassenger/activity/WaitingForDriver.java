/*
 * Runs the passenger screen shown while a trip request waits for a driver. onCreate registers the
 * activity with the passenger message handler, connects the socket and reads the trip id from the
 * "opId" extra. Unless the "pendingAction" extra is "inTransactionTrip", it starts a poll on the
 * main-thread handler: every 10 seconds the poll reconnects the socket or pings with the pickup
 * point read from the local trip store. The Mapbox map shows a user marker at the stored pickup
 * and one driver marker per name, moved by the controller's position messages. Socket callbacks
 * for cancellation or driver assignment stop the poll, update the stored trip and move to another
 * screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback, so onMapReady runs after getMapAsync, and LocationListener, so
 * onLocationChanged hides the spinner on the first fix.
 */
public class WaitingForDriver extends UserFragmentActivity implements LocationListener, OnMapReadyCallback {

    private GoogleMap mMap;
    UserProtocol.TripResponse currentTrip;
    /**
     * Driver markers keyed by the name passed to refreshDriverMarker; they are read and written
     * only inside runnables posted to the UI thread.
     */
    private final Map<String, Marker> mMarkers = new ConcurrentHashMap<>();
    /**
     * The handler is created when the activity is constructed, so poll ticks run on that thread's
     * message queue.
     */
    Handler mH = new Handler();
    /**
     * Keeps startSendingMessages from posting a second copy of the poll chain while one is already
     * running.
     */
    boolean mPolling = false;
    @Inject.Content
    public Button btnCall;

    @Inject.Content
    public Button btnCancel;

    /**
     * Set in onMapReady only when the stored pickup coordinates are non-null and non-zero; while
     * it is null the camera is not moved.
     */
    private LatLng mUserLatLng;

    public MapboxMap mainMapBoxMap;

    private boolean first_location_found;

    Integer code = 2021;
    /**
     * Parsed from the "opId" string extra and null when the extra is absent; the poll and
     * cancelTrip call toString on it, so both need the extra.
     */
    Long opId = null;

    /**
     * Filled by getUserCoordinates from the stored trip and left null if that lookup fails.
     */
    private Double mUserLatitude;
    private Double mUserLongitude;
    private String place;

    boolean result = false;


    @Inject.Content
    public MapView mapViewTechno;

    /**
     * Opened and closed around each use rather than held open; the cancel handlers replace it with
     * a fresh instance before opening.
     */
    private TripDataSource datasource = new TripDataSource(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes socket messages to this activity's callbacks, and the poll checks this
        // registration on every tick to decide whether to keep running.
        PassengerMessageHandler.instance().setActivity(this);
        connectSocket();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle((Utils.getStringWithDriverType(R.string.sherlock__profile_menu_waiting_trip, this)).toUpperCase());
        }
        // Long.valueOf throws NumberFormatException on a non-numeric id, and getExtras() is
        // dereferenced without a null check, so the screen must be started with extras.
        if (getIntent().getExtras().getString("opId") != null)
            opId = Long.valueOf(getIntent().getExtras().getString("opId"));
        setContentView(R.layout.waiting_for_driver);
        // Must follow setContentView and come before the first use of btnCall, btnCancel or
        // mapViewTechno below.
        Inject.into(this);
        String pendingAction = getIntent().getExtras().getString("pendingAction");
        // When the screen is opened for a trip already in transaction, no poll is started.
        if (pendingAction == null || !pendingAction.equals("inTransactionTrip"))
            startSendingMessages();
        mActivityTitle = Utils.getStringWithDriverType(R.string.sherlock__profile_menu_waiting_trip, getApplicationContext());
        // The controller's taxi-position handler casts its activity back to WaitingForDriver and
        // calls refreshDriverMarker.
        mController = new WaitingForDriverController(this, pS);

        // The MapView gets onCreate here, and the lifecycle overrides below forward pause, resume,
        // low memory, state saving and destroy to it.
        mapViewTechno.onCreate(savedInstanceState);
        mapViewTechno.getMapAsync(this);

        lockCall();

    }

    private void lockCall() {
        // When the stored credentials have hadDriverNumber set, the call button is hidden
        // entirely.
        if (pS.credentials().hadDriverNumber) {
            btnCall.setVisibility(View.GONE);
        }
    }


    @Override
    public void onMapReady(MapboxMap mapboxMap) {

        // Loads the pickup coordinates first, because the marker and camera steps below depend on
        // them.
        getUserCoordinates();

        this.mainMapBoxMap = mapboxMap;

        mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");

        if (mainMapBoxMap != null) {
            // If neither location permission is granted, the method returns here, so zoom
            // settings, the user marker and the camera move are all skipped.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mainMapBoxMap.setMyLocationEnabled(true);
        }
        assert mainMapBoxMap != null;
        mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);

        // A zero latitude or longitude is treated as no position; for example, a trip stored with
        // 0 and 0 draws no marker and leaves the camera where it is.
        if (mUserLatitude != null && mUserLatitude != 0 && mUserLongitude != 0) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            if (place == null) place = "";
            addUserMarker("user", mUserLatLng, place);
        }

        // Centres on the pickup point at zoom level 14.
        if (mUserLatLng != null) mainMapBoxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mUserLatLng, 14));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending poll tick so the handler stops calling back into the destroyed
        // activity.
        stopSendingMessages();
        mapViewTechno.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapViewTechno.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapViewTechno.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapViewTechno.onSaveInstanceState(outState);
    }

    public void addUserMarker(String name, LatLng ll, String place) {
        final MarkerOptions marker = new MarkerOptions().position(ll)
                .title(getString(R.string.i_am_waiting))
                .snippet(place)
                .icon(Utils.getCustomIcon(this, R.drawable.ic_map_user));

        // Posting to the UI thread lets this be called from threads other than the main one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainMapBoxMap.addMarker(marker);
            }
        });
    }

    /**
     * Adds a marker the first time a name is seen and only moves it afterwards; for example, two
     * updates for "17" add one marker and then reposition it. It requires onMapReady to have set
     * mainMapBoxMap.
     */
    public void refreshDriverMarker(final String name, final LatLng ll) {
        final MarkerOptions markerData = new MarkerOptions()
                .position(ll)
                .icon(Utils.getCustomIcon(Global.getContext(), R.drawable.ic_map_driver));
        if (markerData != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lookup and the put both run inside the UI runnable, so two updates for
                    // the same name cannot add two markers.
                    Marker taxiMarker = mMarkers.get(name);
                    if (taxiMarker == null) {
                        taxiMarker = mainMapBoxMap.addMarker(markerData);
                        mMarkers.put(name, taxiMarker);
                    } else {
                        taxiMarker.setPosition(ll);
                    }
                }
            });
        }
    }

    protected void getUserCoordinates() {
        try {
            // Uses the raw "opId" extra string as the store key, independent of the parsed opId
            // field.
            String opid = WaitingForDriver.this.getIntent().getExtras().getString("opId");

            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(opid);

            // A missing trip or a non-numeric coordinate throws here; the exception is logged and
            // the fields keep their previous values, and finally still closes the store.
            mUserLatitude = Double.valueOf(trip.placeFromLat);
            mUserLongitude = Double.valueOf(trip.placeFromLng);
            place = trip.placeFrom;
        } catch (Exception e) {
            Mint.logException(e);
        } finally {
            datasource.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Inject.Listener
    public void btnCall_OnClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
        // Without the CALL_PHONE permission the click does nothing; no permission request is made.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }

    @Inject.Listener
    public void btnCancel_OnClick(View v) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Only a choice reported as 1 cancels the trip; if the socket is disconnected,
                    // cancelTrip returns false and the no-connection alert is shown.
                    if (id == 1) {
                        if (!cancelTrip()) noConnectionAlert();
                    }
                } catch (NumberFormatException e) {
                    Mint.logException(e);
                }
            }

        };
        showChoice(getString(R.string.operation_list_cancel_popup_tittle), getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel), listener);
    }


    /**
     * Trip-creation messages are ignored while this screen is showing.
     */
    public void createTrip(JSONObject respObject) {
        //do nothing
    }


    public void cancelTripByCompany(JSONObject respObject) {
        // The message is dropped when the activity is not in the foreground.
        if (inForeground()) {
            try {
                // Compares against String.valueOf(opId), so a message for another trip is ignored;
                // with a null opId the comparison is against the text "null".
                if (respObject.getString("opid").equals(String.valueOf(opId))) {
                    stopSendingMessages();
                    datasource = new TripDataSource(this);
                    datasource.open();
                    try {
                        datasource.updateStatus(respObject.getString("opid"), "CANCELED");
                    } catch (JSONException e) {
                        Mint.logException(e);
                    }
                    datasource.close();
                    hideSpinner();
                    // Skips the dialog when another alert is already showing, so dialogs do not
                    // stack.
                    if (!isShowingAlert()) companyCancelled();
                }
            } catch (SQLException | JSONException e) {
                Mint.logException(e);
            }
        }
    }

    /**
     * Unlike the company cancellation, this runs whether or not the activity is in the foreground.
     */
    public void cancelTripByUser(JSONObject respObject) {
        try {
            if (respObject.getString("opid").equals(String.valueOf(opId))) {
                stopSendingMessages();
                datasource = new TripDataSource(this);
                datasource.open();
                try {
                    datasource.updateStatus(respObject.getString("opid"), "CANCELED");
                } catch (JSONException e) {
                    Mint.logException(e);
                }
                datasource.close();
                hideSpinner();
                Intent intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("second_step", false);
                intent.putExtras(bundle);
                // CLEAR_TOP brings back an existing MainActivity with "second_step" false, and
                // finish removes this screen from the stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }

    }

    public void inTransactionTrip(JSONObject respObject) {
        if (inForeground()) {
            try {
                // A mismatched trip id returns; a JSONException is only logged, and processing
                // continues.
                if (!respObject.getString("opid").equals(String.valueOf(opId))) return;
            } catch (JSONException e) {
                Mint.logException(e);
            }
            stopSendingMessages();
            try {
                datasource.open();
                // This local currentTrip shadows the field that the poll uses.
                UserProtocol.TripResponse currentTrip = datasource.getTripById(respObject.getString("opid"));
                if (currentTrip != null) {

                    TripDto dto = new TripDto();

                    String name = respObject.getString("firstName");
                    String lastname = respObject.getString("lastName");

                    dto.setStatus("ASSIGNEDTAXI");
                    dto.setId(opId);
                    // Android's JSONObject.getString returns the text "null" for a JSON null, so
                    // if either name part is null the stored driver name is empty.
                    if (!name.equals("null") && !lastname.equals("null"))
                        dto.setDriverName(name + " " + lastname);
                    else
                        dto.setDriverName("");
                    dto.setCompanyName(getString(R.string.app_name));
                    dto.setCarNumber(respObject.getString("driverNumber"));
                    dto.setPlateNumber(respObject.getString("plate"));
                    dto.setTimeTravel(respObject.getString("timeEstimated"));
                    dto.setCompanyPhone(getAppPhone());
                    // getDouble throws if a coordinate is missing or non-numeric, which skips the
                    // store update and the navigation below; finally still closes the store and
                    // finishes the screen.
                    dto.setDriverLatitude(String.valueOf(respObject.getDouble("taxiLat")));
                    dto.setDriverLongitude(String.valueOf(respObject.getDouble("taxiLng")));
                    dto.setDriverEmail(respObject.getString("email"));
                    dto.setPhoneToCall(respObject.getString("phone_to_call"));
                    datasource.updateTripMessage(dto);
                }
                Intent intent = new Intent(this, InTransactionOperationActivity.class);
                intent.putExtra("opId", respObject.getString("opid"));
                startActivity(intent);
            } catch (Exception e) {
                Mint.logException(e);
            } finally {
                datasource.close();
                finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly; it opens the same confirmation as the cancel
        // button.
        btnCancel_OnClick(null);
    }

    private void startSendingMessages() {
        // The first tick is posted immediately, and later ticks are scheduled by the runnable
        // itself.
        if (!mPolling) mH.post(mPollRunnable);
        mPolling = true;
    }

    private void stopSendingMessages() {
        mPolling = false;
        // Dropping the pending callback ends the chain, because each tick reposts itself only at
        // its end.
        mH.removeCallbacks(mPollRunnable);
    }


    Runnable mPollRunnable = new Runnable() {

        @Override
        public void run() {
            // The chain stops itself once the message handler has been given a different activity.
            if (PassengerMessageHandler.instance().getActivity() instanceof WaitingForDriver) {
                code = code + 1;
                // While the socket is disconnected, a tick only reconnects and sends no ping; the
                // next attempt comes 10 seconds later.
                if (!PassengerMessageHandler.mConnection.isConnected())
                    connectSocket();
                else {
                    datasource.open();
                    // The trip is reread on every tick; if it has been removed from the store,
                    // polling stops and the app returns to MainActivity.
                    currentTrip = datasource.getTripById(opId.toString());
                    datasource.close();
                    if (currentTrip == null) {
                        stopSendingMessages();
                        Intent intent = new Intent(WaitingForDriver.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // Coordinates default to 0 when parsing fails, so the ping is still sent, with
                    // 0 and 0.
                    double tripLatitude = 0, tripLongitude = 0;
                    try {
                        // Parsed as a float and then widened to double, so the ping carries only
                        // float precision.
                        tripLatitude = Float.parseFloat(currentTrip.placeFromLat);
                        tripLongitude = Float.parseFloat(currentTrip.placeFromLng);
                    } catch (NumberFormatException e) {
                        Mint.logException(e);
                    }
                    PassengerSocketMessageSender.getInstance(pS).ping(tripLatitude, tripLongitude);
                }
                // Reschedules the next tick 10,000 ms from now.
                mH.postDelayed(this, 10000);
            } else {
                mH.removeCallbacks(mPollRunnable);
            }
        }
    };

    private boolean cancelTrip() {
        stopSendingMessages();
        // The stored status becomes CANCELED before the connection is checked, so the local trip
        // is cancelled even when the method returns false.
        datasource.open();
        datasource.updateStatus(opId.toString(), "CANCELED");
        datasource.close();
        boolean success = false;
        // A true result only means the cancel message was handed to the sender while the socket
        // was connected.
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).cancelTrip(opId);
            success = true;
        }
        return success;
    }

    private void noConnectionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error_no_connection));
        builder.setMessage(getString(R.string.error_no_connection_message));
        // A non-cancelable dialog makes the user pick one of the two buttons.
        builder.setCancelable(false);


        builder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() { // Llamar
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                if (ActivityCompat.checkSelfPermission(WaitingForDriver.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(callIntent);
            }


        }, 1));
        builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // This negative listener places a call when it receives id 1; any other id returns
                // to MainActivity and closes this screen.
                if (id == 1) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    if (ActivityCompat.checkSelfPermission(WaitingForDriver.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(callIntent);
                } else {
                    Intent intent = new Intent(WaitingForDriver.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 0));
        builder.create();
        builder.show();
    }

    private void companyCancelled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        // With hadDriverNumber set, only an OK button is offered, and it closes this screen;
        // otherwise the user can call or open the history.
        if (pS.credentials().hadDriverNumber) {
            builder.setTitle(getString(R.string.error_driver_cancelled));
            builder.setMessage(getString(R.string.try_again));
            builder.setNeutralButton(getString(R.string.ok), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, 1));
        } else {
            builder.setTitle(getString(R.string.error_company_cancelled));
            builder.setMessage(getString(R.string.error_company_cancelled_message));

            builder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() { // Llamar
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    if (ActivityCompat.checkSelfPermission(WaitingForDriver.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(callIntent);
                    finish();
                }
            }, 1));
            builder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Only id 0 opens HistoryActivity and closes this screen; any other id leaves
                    // the dialog's effect to the listener wrapper.
                    if (id == 0) {

                        Intent intent = new Intent(WaitingForDriver.this, HistoryActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, 0));
        }
        builder.create();
        builder.show();
    }

    // Fetches the assigned driver's info from the service and opens the in-transaction screen
    public void inTransactionTripFailConnection(JSONObject respObject) {
        try {
            // Same trip-id check as inTransactionTrip: a mismatch returns, and a JSONException is
            // logged and ignored.
            if (!respObject.getString("opid").equals(String.valueOf(opId))) return;
        } catch (JSONException e) {
            Mint.logException(e);
        }
        pS.getInfoForTransaction(opId, new Async.Observer<UserProtocol.DriverStatusInfoResponse>() {
            @Override
            public void onResult(UserProtocol.DriverStatusInfoResponse result) {
                // Polling stops only when the response arrives, so on error the poll keeps
                // running.
                stopSendingMessages();
                try {
                    datasource.open();
                    UserProtocol.TripResponse currentTrip = datasource.getTripById(opId.toString());
                    if (currentTrip != null) {

                        TripDto dto = new TripDto();

                        String name = result.firstName;
                        String lastname = result.lastName;

                        dto.setStatus("ASSIGNEDTAXI");
                        dto.setId(opId);
                        // Takes the same "null"-text check and the same store update as
                        // inTransactionTrip, but uses the response fields.
                        if (!name.equals("null") && !lastname.equals("null"))
                            dto.setDriverName(name + " " + lastname);
                        else
                            dto.setDriverName("");
                        dto.setCompanyName(getString(R.string.app_name));
                        dto.setCarNumber(result.driverNumber);
                        dto.setPlateNumber(result.plate);
                        dto.setTimeTravel(result.timeEstimated);
                        dto.setCompanyPhone(getAppPhone());
                        dto.setDriverLatitude(String.valueOf(result.taxiLat));
                        dto.setDriverLongitude(String.valueOf(result.taxiLng));
                        dto.setDriverEmail(result.email);
                        dto.setPhoneToCall(result.phoneToCall);
                        datasource.updateTripMessage(dto);
                    }
                    Intent intent = new Intent(WaitingForDriver.this, InTransactionOperationActivity.class);
                    intent.putExtra("opId", opId.toString());
                    // Unlike inTransactionTrip, this also passes the driver state from the
                    // response as the "status" extra.
                    intent.putExtra("status", result.state);
                    startActivity(intent);
                } catch (Exception e) {
                    Mint.logException(e);
                } finally {
                    datasource.close();
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // On error the user stays on this screen and the poll continues.
                showError(e);
            }
        });
    }


    @Override
    public void onLocationChanged(Location location) {
        // Hides the spinner on the first location fix only; later fixes do nothing.
        if (!first_location_found) {
            hideSpinner();
            first_location_found = true;
        }
    }
}
