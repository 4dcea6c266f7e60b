/*
 * Runs the screen for a passenger's active trip: it shows the driver's details, a map with user
 * and driver markers, and a button set for the current leg, and it reacts to trip status changes.
 * onCreate uses getOpId to read the operation id, trip and TripDto from TripDataSource, fills the
 * views, and passes the "status" extra to a status handler. The status handlers (holdingUser,
 * inTransactionTrip, finishTrip, canceledTrip) store the new status locally and switch the visible
 * buttons through switchTo and show. A Handler loop either reconnects the socket or pings with the
 * pickup coordinates. User actions go out through PassengerSocketMessageSender or the controller.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.StatusOperation;

import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivity extends UserFragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    /**
     * onCreate reads these views right after setContentView, so the layout must contain each of
     * them by then.
     */
    @Inject.Content
    public Button arrivedAtDestination;
    @Inject.Content
    public Button arrivedAtOrigin;
    @Inject.Content
    public Button cancel;
    @Inject.Content
    public ProgressBar loadingArrivedAtOrigin;
    @Inject.Content
    public MapView mapViewTechno;
    /**
     * Stays null until onMapReady runs; addUserMarker, addDriverMarker, centerCameraTwoPoints and
     * zoomToShow all use it.
     */
    public MapboxMap mainMapBoxMap;
    @Inject.Content
    public TextView pickUpAddress;
    @Inject.Content
    public TextView driverName;
    @Inject.Content
    public TextView carNumber;
    @Inject.Content
    public TextView plateNumber;
    @Inject.Content
    public TextView estimatedTime;
    @Inject.Content
    public ImageButton smsButton;
    @Inject.Content
    public View travelingToOriginButtons;
    @Inject.Content
    public View travelingToDestinationButtons;
    /**
     * Looked up only inside the photo callback in loadImageDriver, so it is null until a photo
     * result arrives.
     */
    CircularImageView driverPhoto;
    /**
     * Filled in onCreate only when no pendingAction extra is present, and then copied into
     * currentTrip by loadImageDriver.
     */
    protected UserProtocol.TripResponse trip;
    /**
     * Reloaded from the database after each status write (getOpId, holdingUser, updateStatusTrip);
     * showWaitTime reads its status and pickup coordinates.
     */
    UserProtocol.TripResponse currentTrip = null;
    Handler mH = new Handler();
    /**
     * Guards startPolling so that only one poll loop is posted at a time; stopPolling clears it.
     */
    boolean mPolling = false;
    /**
     * Asks for a location update every 5000 ms, accepts updates as often as every 16 ms, and uses
     * high accuracy; onConnected registers it.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Maps each State to its button container; show makes exactly one entry visible and hides the
     * rest.
     */
    private Map<State, View> buttonSets;
    private String phoneToCall;
    private GoogleApiClient googleApiClient;
    private Marker markerUser;
    private Marker markerDriver;
    /**
     * Opened and closed around each group of reads or writes rather than held open.
     */
    private TripDataSource dataSource = new TripDataSource(this);
    enum State {
        travelingToOrigin, travelingToDestination
    }
    /**
     * Records the last state passed to switchTo; the button visibility itself comes from show.
     */
    State mTripState = State.travelingToOrigin;
    private ActionBar actionBar;
    protected TripDto dto;

    /**
     * The pickup coordinates taken from the stored trip; the poll runnable pings with them and
     * onMapReady places the user marker at them. They stay null when the activity starts with a
     * pendingAction.
     */
    private Double mUserLatitude;
	private Double mUserLongitude;
	/**
	 * Makes onLocationChanged hide the spinner only on the first fix.
	 */
	private boolean first_location_found = false;
	/**
	 * Stays true until the camera has been framed around both markers once, so later driver
	 * updates only move the marker.
	 */
	private boolean mIsFirstTimeShowingDriver = true;

    /**
     * The cast is valid only after onCreate has assigned mController, which is the last step of
     * onCreate.
     */
    private InTransactionOperationActivityController getMyController() {
        return (InTransactionOperationActivityController) mController;
    }

    /**
     * Each run either reconnects a dropped socket or pings with the pickup position, then
     * schedules itself again 10,000 ms later. The loop keeps running until stopPolling removes it,
     * and no ping is sent while the coordinates are null.
     */
    Runnable mPollRunnable = new Runnable() {
        public void run() {
            if (!PassengerMessageHandler.mConnection.isConnected())
                InTransactionOperationActivity.this.connectSocket();
            else if (mUserLatitude != null && mUserLongitude != null) {
                PassengerSocketMessageSender.getInstance(pS).ping(mUserLatitude, mUserLongitude);
            }
            mH.postDelayed(this, 10000L);
        }
    };

    private LatLng mUserLatLng = null;

    /**
     * Needs mainMapBoxMap to be set. Each call adds a new marker, and markerUser keeps the newest
     * one for centerCameraTwoPoints.
     */
    public void addUserMarker(LatLng userLatLng) {
        MarkerOptions markerOptionsUser = new MarkerOptions();
        markerOptionsUser.position(userLatLng);
        markerOptionsUser.icon(Utils.getCustomIcon(this, R.drawable.ic_map_user));
        markerUser = mainMapBoxMap.addMarker(markerOptionsUser);
    }

    /**
     * Creates the driver marker on the first call and moves that same marker on later calls. Any
     * exception is printed and swallowed, for example the NullPointerException raised when a
     * driver position arrives before onMapReady.
     */
    private void addDriverMarker(LatLng driverLatLng) {
        try {
            if (markerDriver == null) {
                MarkerOptions markerOptionsDriver = new MarkerOptions();
                markerOptionsDriver.position(driverLatLng);
                markerOptionsDriver.icon(Utils.getCustomIcon(Global.getContext(), R.drawable.ic_map_driver));
                if(markerOptionsDriver != null)
                    markerDriver = mainMapBoxMap.addMarker(markerOptionsDriver);
            }
            // Runs for new and existing markers alike, so the one driver marker always ends at the
            // latest position.
            markerDriver.setPosition(driverLatLng);
            mainMapBoxMap.updateMarker(markerDriver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setActivity lets PassengerMessageHandler reach this screen,
        // setContentView must come before any view is touched, buttonSets needs the views, and
        // getOpId must set mOpId before show and the status handlers run.
        super.onCreate(savedInstanceState);
        startPolling();
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name).toUpperCase());
        PassengerMessageHandler.instance().setActivity(this);
        this.setContentView(R.layout.in_transaction_operation);
        mapViewTechno.onCreate(savedInstanceState);
        mapViewTechno.getMapAsync(this);
        buttonSets = Quick.map(
                State.travelingToOrigin, travelingToOriginButtons,
                State.travelingToDestination, travelingToDestinationButtons);
        getOpId(getIntent());
        show(State.travelingToOrigin);

        // getExtras() is dereferenced directly, so this activity requires an intent that carries
        // extras.
        String pendingAction = getIntent().getExtras().getString("pendingAction");
        // With a pendingAction, the driver fields, pickup address, photo and pickup coordinates
        // are left unset, so neither the user marker nor the ping is produced.
        if (pendingAction == null) {

            String operationId = getIntent().getExtras().getString("opId");

            dataSource.open();
            trip = dataSource.getTripById(operationId);
            // Double.valueOf throws on an unparsable coordinate string, which would abort
            // onCreate.
            mUserLatitude = Double.valueOf(trip.placeFromLat);
            mUserLongitude = Double.valueOf(trip.placeFromLng);
            UserProtocol.TaxiResponse driver = trip.taxista;
            dto = dataSource.getTripDtoById(operationId);
            dataSource.close();

            driverName.setText(getString(R.string.provider_driver) + " " + dto.getDriverName());
            plateNumber.setText(getString(R.string.provider_plate_number) + " " + dto.getPlateNumber());
            // append("") adds nothing, so the car number follows the label with no space, unlike
            // the driver name and plate lines.
            StringBuilder stringBuilder = new StringBuilder(getString(R.string.provider_car_number)).append("");
            // Prefers numeroMovil from the trip's taxi data and falls back to the stored car
            // number when the trip has no taxi attached.
            if (driver != null){
                carNumber.setText(stringBuilder.append(driver.numeroMovil));
            }else {
                carNumber.setText(stringBuilder.append(dto.getCarNumber()));
            }
            pickUpAddress.setText(trip.placeFrom);

            loadImageDriver();

        }
        // Runs after the views are filled, so a launch with status IN_TRANSACTION opens directly
        // on the destination buttons.
        setStatusTrip(getIntent().getExtras());
        // Receives currentTrip as set by loadImageDriver or getOpId. None of the status handlers
        // run just above calls getMyController.
        mController = new InTransactionOperationActivityController(this, pS, currentTrip);
    }

    /**
     * Maps the "status" extra to a handler. A null bundle, an undetected status or any other
     * StatusOperation leaves the screen unchanged.
     */
    private void setStatusTrip(Bundle extra) {
        if (extra != null) {
            String status = extra.getString("status");
            StatusOperation statusOperation =StatusOperation.detectTypeOperation(status);
            if (statusOperation != null) {
                switch (statusOperation) {
                    case IN_TRANSACTION:
                        inTransactionTrip();
                        break;
                    case HOLDING_USER:
                        holdingUser();
                        break;
                    case CANCELED:
                        canceledTrip();
                        break;
                    case COMPLETED:
                        finishTrip();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Fetches the driver photo asynchronously by the driver's email and scales it to 125x125
     * pixels. The phone number, title and currentTrip are set at once, without waiting for the
     * photo.
     */
    public void loadImageDriver() {
        //////GET FOTO CONDUCTOR///////////
        pS.getDriverPhoto(dto.getDriverEmail(), new Async.Observer<Bitmap>() {
            @Override
            public void onResult(final Bitmap bitmap) {
                driverPhoto = (CircularImageView) findViewById(R.id.driverPhoto);
                if (bitmap != null) {
                    Bitmap photoDriver = Bitmap.createScaledBitmap(bitmap, 125, 125, true);
                    driverPhoto.setImageBitmap(photoDriver);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        phoneToCall = dto.getPhoneToCall();
        mActivityTitle = Utils.getStringWithDriverType(R.string.sherlock_in_transaction_tittle, getApplicationContext());
        // Replaces the currentTrip that getOpId loaded with the trip read in onCreate; both come
        // from the same operation id.
        currentTrip = trip;
    }

    @Override
    public void onStop() {
        // Polling is not restarted on return, because startPolling is called only from onCreate in
        // this class.
        super.onStop();
        stopPolling();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mainMapBoxMap = mapboxMap;
        mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        if (mainMapBoxMap != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mainMapBoxMap.setMyLocationEnabled(true);
        }
        assert mainMapBoxMap != null;
        mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);
        CameraUpdate cameraUpdate;

        // Example: pickup coordinates -34.6 and -58.4 give a user marker there and a camera at
        // zoom 14 centred on it.
        if (mUserLatitude != null && mUserLongitude != null) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            addUserMarker(mUserLatLng);
        }

        if (mUserLatLng != null) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(mUserLatLng, 14);
            mainMapBoxMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Disconnecting the location client stops the location updates registered in onConnected;
     * onResume connects it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        mapViewTechno.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpLocationClientIfNeeded();
        googleApiClient.connect();
        PassengerMessageHandler.instance().setActivity(this);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
    }

    private void setUpLocationClientIfNeeded() {
        if (googleApiClient == null)
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
    }

    /**
     * Both cases only call show; mTripState keeps the chosen leg.
     */
    void switchTo(State state) {
        mTripState = state;

        switch (state) {
            case travelingToOrigin:
                show(state);
                break;
            case travelingToDestination:
                show(state);
                break;
        }
    }

    /**
     * Example: show(travelingToDestination) sets the destination buttons to VISIBLE and the origin
     * buttons to GONE.
     */
    void show(State currentState) {
        for (Map.Entry<State, View> entry : buttonSets.entrySet()) {
            State state = entry.getKey();
            View view = entry.getValue();
            view.setVisibility(state == currentState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops polling before the disconnect, so the poll runnable cannot reconnect the socket after
     * this screen leaves.
     */
    public void goToMyTrips() {
        stopPolling();
        startActivity(new Intent(this, HistoryActivity.class));
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerMessageHandler.mConnection.disconnect();
        }
        finish();
    }

    /**
     * The local status becomes CANCELED before the connection is checked, so it changes even when
     * the method returns false because no cancel message could be sent.
     */
    private boolean cancelTrip() {
        showSpinner(getString(R.string.trip_activity_cancel_trip));
        boolean success = false;
        dataSource.open();
        dataSource.updateStatus(mOpId.toString(), "CANCELED");
        dataSource.close();
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).cancelTrip(mOpId);
            success = true;
        }
        hideSpinner();
        return success;
    }

    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View v) {
        setInTransactionTrip();
    }

    @Inject.Listener
    public void smsButton_OnClick(View v) {
        showSmsSelector();
    }

    /**
     * Builds a dialog with four canned replies and a call button, and each of them closes the
     * dialog. For accounts with hadDriverNumber, the call target is refreshed from the dto and the
     * call title reads as calling the driver.
     */
    private void showSmsSelector() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.send_message_dialog, null);

        if (pS.credentials().hadDriverNumber) {
            phoneToCall = dto.getPhoneToCall();
            TextView titleCall = (TextView) view.findViewById(R.id.titleCall);
            titleCall.setText(getResources().getString(R.string.call_driver));
        }

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons are looked up on the dialog after show(), once its content view is
        // installed.
        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.OK);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAIT);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getMyController().sendSms(mOpId, SmsType.WAITING);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.callCompany).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On Android 6.0 and later the call permission is checked at run time. If it is
                // missing, it is requested with code 104, and onRequestPermissionsResult places
                // the call once the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Global.hasPermission(InTransactionOperationActivity.this, Global.permissionCall)) {
                        getMyController().call(phoneToCall);
                    } else {
                        InTransactionOperationActivity.this.requestPermissions(Global.permissionCall, 104);
                    }
                } else {
                    getMyController().call(phoneToCall);
                }
                dialog.cancel();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 104:
                // Only call when every requested permission was actually granted
                boolean granted = grantResults.length > 0 && grantResults.length >= permissions.length;
                // An empty grantResults, which happens when the request is interrupted, already
                // leaves granted false; any single denied entry also makes it false.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    getMyController().call(phoneToCall);
                } else {
                    showMessage(getString(R.string.required_permissions));
                }
                break;
        }
    }

    /**
     * When connected, a progress bar replaces the arrived-at-origin button and the on-board
     * message is sent; inTransactionTrip brings the button back. When disconnected it only
     * reconnects, and the user must tap again.
     */
    private void setInTransactionTrip() {
        if (PassengerMessageHandler.instance().isConnected()) {
            showLoadingArrivedAtOrigin();
            PassengerSocketMessageSender.getInstance(pS).passengerOnBoard(mOpId);
        } else {
            connectSocket();
        }
    }

    private void showLoadingArrivedAtOrigin() {
        loadingArrivedAtOrigin.setVisibility(View.VISIBLE);
        arrivedAtOrigin.setVisibility(View.GONE);
    }

    private void hideLoadingArrivedAtOrigin() {
        loadingArrivedAtOrigin.setVisibility(View.GONE);
        arrivedAtOrigin.setVisibility(View.VISIBLE);
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View v) {
        setCompleteTrip();
    }

    /**
     * Like setInTransactionTrip, a disconnected socket only triggers a reconnect, and the finish
     * message is not queued.
     */
    private void setCompleteTrip() {
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(pS).finishTrip(mOpId);
        } else {
            connectSocket();
        }
    }

    /**
     * Only whichButton 1 cancels the trip. When cancelTrip returns false, the no-connection dialog
     * is shown.
     */
    @Inject.Listener
    public void cancel_OnClick(View v) {
        showChoice(getString(R.string.operation_list_cancel_popup_tittle),
                getString(R.string.operation_list_cancel_popup_message),
                getString(R.string.operation_list_cancel_popup_success),
                getString(R.string.operation_list_cancel_popup_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // A NumberFormatException thrown during cancellation is logged and
                            // reported rather than crashing the dialog callback.
                            if (whichButton == 1) {
                                if (!cancelTrip()) {
                                    noConnectionAlert();
                                }
                            }
                        } catch (NumberFormatException e) {
                            Mint.logException(e);
                            sendBug(e);
                        }

                    }
                });
    }

    /**
     * Sends back presses through the cancel confirmation, so leaving the screen always asks
     * whether to cancel the trip.
     */
    @Override
    public void onBackPressed() {
        cancel.performClick();
    }

    /**
     * The pending-action extras are read from getIntent() and the plain opId from the parameter.
     * Any failure, such as a missing extra or bad JSON, is logged and leaves mOpId, currentTrip
     * and dto unchanged.
     */
    public void getOpId(Intent intent) {
        try {
            Bundle extras = getIntent().getExtras();
            String pendingAction = extras.getString("pendingAction");
            String pendingActionParameters = extras.getString("pendingActionParameters");

            if (pendingAction != null && pendingActionParameters != null) {
                // Example: pendingActionParameters {"opid": 42} gives mOpId 42; otherwise an
                // "opId" extra of "42" is parsed with Long.valueOf.
                JSONObject params = new JSONObject(pendingActionParameters);
                mOpId = (long) params.getInt("opid");
            } else {
                Bundle intentExtras = intent.getExtras();
                if (intentExtras != null) {
                    mOpId = Long.valueOf(intentExtras.getString("opId"));
                }
            }

            dataSource.open();
            currentTrip = dataSource.getTripById(String.valueOf(mOpId));
            dto = dataSource.getTripDtoById(String.valueOf(mOpId));
            dataSource.close();
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }

    }

    /**
     * Stores HOLDINGUSER and reloads currentTrip, so later reads of currentTrip.status see the new
     * status.
     */
    public void holdingUser() {
        playRing();
        estimatedTime.setText(Utils.getStringWithDriverType(R.string.holding_user,  getApplicationContext()));
        hideButtonArrivedAtDestination();
        dataSource.open();
        dataSource.updateStatus(mOpId.toString(), "HOLDINGUSER");
        currentTrip = dataSource.getTripById(String.valueOf(mOpId));
        dataSource.close();
    }

    /**
     * Hides the SMS button and the time estimate, restores the arrived-at-origin button from its
     * loading state, stores INTRANSACTION, and then shows the destination buttons.
     */
    public void inTransactionTrip() {
        playRing();
        smsButton.setVisibility(View.GONE);
        estimatedTime.setVisibility(View.GONE);
        hideButtonArrivedAtDestination();
        hideLoadingArrivedAtOrigin();
        actionBar.setTitle(getResources().getString(R.string.you_are_traveling).toUpperCase());
        updateStatusTrip();
        switchTo(State.travelingToDestination);
    }

    /**
     * With the fare calculator or mobile payment active, the trip is not finished from this
     * button, and the up navigation is removed as well.
     */
    public void hideButtonArrivedAtDestination() {
        if (pS.credentials().isFareCalculatorActive || pS.credentials().hasMobilePayment) {
            arrivedAtDestination.setVisibility(View.GONE);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * With mobile payment, it returns to the main screen without writing a local status. Otherwise
     * it stores COMPLETED and opens rating unless the stored rating already contains GOOD or BAD.
     */
    public void finishTrip() {
        if (pS.credentials().hasMobilePayment) {
            goToMainActivity();
        } else {
            dataSource.open();
            dataSource.updateStatus(mOpId.toString(), "COMPLETED");
            UserProtocol.TripResponse experience = dataSource.getTripById(String.valueOf(mOpId));

            if (experience.rating == null ||
                    !(experience.rating.contains("GOOD")
                            || (experience.rating.contains("BAD")))) {
                // Detaches this activity from the message handler before rating, so later socket
                // messages are not delivered here.
                PassengerMessageHandler.instance().setActivity(null);
                goToQualificationActivity(-1.0, mOpId);
            } else {
                goToMainActivity();
            }
            // Closed after the navigation call, because startActivity and finish do not end this
            // method.
            dataSource.close();
        }
    }

    private void updateStatusTrip() {
        dataSource.open();
        dataSource.updateStatus(mOpId.toString(), "INTRANSACTION");
        currentTrip = dataSource.getTripById(String.valueOf(mOpId));
        dataSource.close();
    }


    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A cancellation that arrives while the screen is in the background or already showing an
     * alert produces no dialog.
     */
    public void canceledTrip() {
        if (inForeground() && !isShowingAlert()) {
            companyCancelled();
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Accounts with a driver number get
     * a single OK that returns to the main screen. Others can call the app phone, which also
     * finishes the activity when CALL_PHONE is granted, or decline.
     */
    private void companyCancelled() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setCancelable(false);
        if (pS.credentials().hadDriverNumber) {
            dlg.setTitle(getString(R.string.error_driver_cancelled));
            dlg.setMessage(getString(R.string.try_again));
            dlg.setNeutralButton(getString(R.string.ok), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToMainActivity();
                }
            }, 1));

        } else {
            dlg.setTitle(getString(R.string.error_company_cancelled));
            dlg.setMessage(getString(R.string.error_company_cancelled_message));
            dlg.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                        finish();
                    }
                }
            },
            1));

            dlg.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Only whichButton 0 leads back to the main screen.
                    if (whichButton == 0) {
                        goToMainActivity();
                    }
                }
            }, 0));
        }
        dlg.create();
        dlg.show();
    }

    /**
     * Example: a second call while mPolling is true posts nothing, which prevents two loops that
     * would ping twice every 10 seconds.
     */
    private void startPolling() {
        if (!mPolling)
            mH.post(mPollRunnable);
        mPolling = true;
    }

    /**
     * Removes a pending run, so no further reconnect or ping happens until startPolling is called.
     */
    private void stopPolling() {
        mH.removeCallbacks(mPollRunnable);
        mPolling = false;
    }

    /**
     * Accept places a call to the app phone only if CALL_PHONE is granted. Decline places the same
     * call when whichButton is 1 and otherwise finishes the activity.
     */
    private void noConnectionAlert() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.error_no_connection));
        dlg.setMessage(getString(R.string.error_no_connection_message));
        dlg.setCancelable(false);
        dlg.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
            }
        }, 1));
        dlg.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 1) {
                    final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    if (ActivityCompat.checkSelfPermission(InTransactionOperationActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }
                } else {
                    finish();
                }
            }
        }, 0));
        dlg.create();
        dlg.show();
    }

    /**
     * The first driver position frames both markers. The flag is cleared after
     * centerCameraTwoPoints returns, even when it skipped the move because a marker was missing;
     * an IllegalStateException leaves the flag set so the next update tries again.
     */
    public void showDriverAt(double latitude, double longitude) {
        LatLng driverLatLng = new LatLng(latitude, longitude);
        addDriverMarker(driverLatLng);

        if (mIsFirstTimeShowingDriver) {
            try {
                centerCameraTwoPoints();
                mIsFirstTimeShowingDriver = false;
            } catch (IllegalStateException e) {
                Mint.logException(e);
                e.printStackTrace();

            }
        }
    }

    /**
     * Builds bounds around the user and driver markers and moves the camera at once, keeping a
     * MARGIN of 100 pixels of padding at the edges.
     */
    private void centerCameraTwoPoints() {
        if (markerDriver != null && markerUser != null) {
            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .include(markerUser.getPosition())
                    .include(markerDriver.getPosition())
                    .build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, MARGIN);
            mainMapBoxMap.moveCamera(cameraUpdate);
        }
    }

    private static final int MARGIN = 100;

    /**
     * Same framing as centerCameraTwoPoints but for any two points, and with an animated camera
     * move instead of a jump.
     */
    private void zoomToShow(LatLng point1, LatLng point2) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(point1);
        builder.include(point2);
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MARGIN);
        mainMapBoxMap.animateCamera(cu);
    }

    /**
     * Maps a driver SMS code to its text; an unknown code leaves the message empty. Choosing
     * answer (whichButton 1) reopens the reply selector.
     */
    public void showSms(String smsCode) {
        String title = getString(R.string.driver_says);
        String message = "";
        if (smsCode.equals(SmsType.ON_MY_WAY.toString())) {
            message = getString(R.string.on_my_way);
        }
        if (smsCode.equals(SmsType.OK.toString())) {
            message = getString(R.string.ok_login);
        }
        if (smsCode.equals(SmsType.WAIT.toString())) {
            message = getString(R.string.wait_ten_min);
        }
        if (smsCode.equals(SmsType.WAITING.toString())) {
            message = getString(R.string.i_am_waiting);
        }
        String answer = getString(R.string.answer);
        String cancel = getString(R.string.close);
        showChoice(title, message, answer, cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 1) {
                    showSmsSelector();
                }
            }
        });
    }

    /**
     * Plays the notification sound, and its OK button replies to the driver with SmsType.OK.
     */
    public void showWaitingDriver() {
        playAlert();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(new StringBuilder(getString(R.string.driver_says))
                .append(" ")
                .append(getString(R.string.i_am_waiting))
        );
        dialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                getMyController().sendSms(mOpId, SmsType.OK);
                d.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Only in the foreground: it reopens WaitingForDriver for the operation in data and closes
     * this screen. A missing "opid" key is logged and nothing happens.
     */
    public void resendTrip(JSONObject data) {
        try {
            if (inForeground()) {
                Bundle extra = new Bundle();
                extra.putString("opId", data.getString("opid"));
                Intent i = new Intent(this, WaitingForDriver.class);
                i.putExtras(extra);
                startActivity(i);
                finish();
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    /**
     * Requests a wait time only while the stored status is ASSIGNED_TAXI. The estimate comes from
     * rows[0].elements[0].duration.text, for example "7 mins", which gives the line estimated time
     * plus " 7 mins".
     */
    public void showWaitTime(double taxiLat, double taxiLon) {
        double pickUpLat = Double.parseDouble(currentTrip.placeFromLat);
        double pickUpLon = Double.parseDouble(currentTrip.placeFromLng);
        if (currentTrip.status.equals(StatusOperation.ASSIGNED_TAXI.getStatus())) {
            pS.getWaitTime(taxiLat, taxiLon, pickUpLat, pickUpLon, new Async.Observer<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        JSONArray rows = result.getJSONArray("rows");
                        if (rows.length() >= 1) {
                            JSONObject objElement = rows.getJSONObject(0).getJSONArray("elements").getJSONObject(0);
                            // The result is unused, but getJSONObject throws when "distance" is
                            // missing, so such a response ends in the catch below and the text is
                            // not updated.
                            objElement.getJSONObject("distance");
                            JSONObject duration = objElement.getJSONObject("duration");
                            currentTrip.timeTravel = duration.getString("text");
                            InTransactionOperationActivity.this.estimatedTime
                                    .setText(new StringBuilder(getString(R.string.in_transaction_estimated_time))
                                            .append(" ")
                                            .append(currentTrip.timeTravel));
                        } else {
                            // With an empty rows array, it shows the previous timeTravel followed
                            // by " Min".
                            InTransactionOperationActivity.this.estimatedTime
                                    .setText(new StringBuilder(getString(R.string.in_transaction_estimated_time))
                                            .append(" ")
                                            .append(currentTrip.timeTravel)
                                            .append(" Min"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }

            });
        }
    }


    /**
     * Location updates are requested only if at least one location permission is held; otherwise
     * the client stays connected but sends no updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, REQUEST, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Only the first fix matters: it hides the spinner once, and the location itself is not stored
     * or used.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!this.first_location_found) {
            hideSpinner();
            this.first_location_found = true;
        }
    }

    /**
     * Plays the default notification sound; any failure to get or play the ringtone is printed and
     * ignored.
     */
    public void playAlert() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
