/*
 * Lets a passenger pick a trip origin or destination by panning a Mapbox map. Each camera change
 * schedules a delayed reverse geocode, and the first result becomes addressLocation, which is
 * shown in calle. Tapping the address bar opens a dialog to confirm the street and number.
 * Confirming writes the address into the shared Trip singleton and opens CreateTripActivity. The
 * boolean extra "second_step" switches between origin and destination mode. Search intents send
 * text queries through the controller, which hands the matches back to showPossibleAddresses.
 * While the activity is resumed, a Handler loop runs every 10 seconds: it reconnects the passenger
 * socket, or pings the server with addressLocation's coordinates.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.Geo;
import com.zenvobex.backend.model.passenger.Trip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.MyBearingTracking;
import com.mapbox.mapboxsdk.constants.MyLocationTracking;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class MainActivity extends UserFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AddressDisplayer, OnMapReadyCallback,
        MapboxMap.OnCameraChangeListener {

    public static final String PUSH_NOTIFICATION_MESSAGE = "PUSH_NOTIFICATION_MESSAGE";
    public final static String TAG = "MAIN_ACTIVITY";
    public static String PUSH_ACTION = "action";
    public static String PUSH_MESSAGE = "message";
    /**
     * Delay in milliseconds before a reverse geocode runs; a newer camera move within this window
     * cancels the pending lookup and restarts the wait.
     */
    private static final int SEARCH_ADDRESS_INTERVAL = 1000;
    /**
     * Public and static, so other classes can read it without an instance; setupPassenger sets it
     * to true.
     */
    public static boolean running = false;
    public GoogleApiClient googleApiClient;
    public MapboxMap mainMapBoxMap;
    /**
     * Both data sources are opened and closed around each use rather than held open for the
     * activity's lifetime.
     */
    ProgrammedTripDataSource progTripdb = new ProgrammedTripDataSource(this);
    TripDataSource tripDB = new TripDataSource(this);
    /**
     * Main-thread handler that drives mPollRunnable; mPolling records whether the loop is already
     * posted, so it is never posted twice.
     */
    Handler mH = new Handler();
    boolean mPolling = false;
    private ActionBar actionBar;
    private Menu menuMain;
    private MenuItem searchItem;
    private SearchView searchView;
    private Sidebar sidebar;
    @Inject.Content
    public MapView mapViewTechno;
    @Inject.Content
    public ImageButton currentPosition;
    @Inject.Content
    public TextView calle;
    @Inject.Content
    public LinearLayout addressBackground;
    @Inject.Content
    public TextView addressText;
    @Inject.Content
    public ImageView addressButton;
    @Inject.Content
    public ImageButton searchMarker;
    @Inject.Content
    public LinearLayout lytHowTo;
    private boolean background_is_visible = true;
    private boolean firstLocationFound = false;
    /**
     * Last camera target seen while the device was online; it is stored but the lookup uses the
     * position passed to searchAddress.
     */
    private LatLng xyMapBox;
    /**
     * When false, camera changes keep the current addressLocation and start no lookup;
     * goToAddressMapBox sets it false only around its own camera move and showAddress call.
     */
    private Boolean isSearch = true;

    // keeps the socket connected and pings the server with the current address every 10 seconds
    Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // A disconnected socket gets a reconnect instead of a ping on this tick; the first
            // ping after reconnecting waits for the next run 10 seconds later.
            if (!PassengerMessageHandler.mConnection.isConnected()) {
                connectSocket();
            } else {
                // Stays 0,0 until an address with both coordinates has been resolved or chosen, so
                // the server can receive a zero position early on.
                double lat = 0;
                double lng = 0;
                if (addressLocation != null && addressLocation.hasLatitude() && addressLocation.hasLongitude()) {
                    lat = addressLocation.getLatitude();
                    lng = addressLocation.getLongitude();
                }
                PassengerSocketMessageSender.getInstance(pS).ping(lat, lng);
            }
            // The loop reposts itself unconditionally; only stopPolling removing the callback ends
            // it.
            mH.postDelayed(this, 10000);
        }
    };
    private boolean mIsChoosingDestination = false;
    private boolean howToVisible = false;
    private Address addressLocation;
    /**
     * Casts the base class's mController, which onCreate assigns a MainActivityController before
     * anything calls this.
     */
    private MainActivityController getMyController() {
        return (MainActivityController) mController;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_main);
        // Registers this activity with the message handler before the controller is built, so
        // socket messages handled from here on can reach this screen.
        PassengerMessageHandler.instance().setActivity(this);
        mController = new MainActivityController(this, this.pS);
        // Fills the @Inject.Content view fields and binds the @Inject.Listener methods; it must
        // run after setContentView and before mapViewTechno or the address views are touched
        // below.
        Inject.into(this);

        // Get a reference to the ActionBar
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name).toUpperCase());

        // MapView needs each lifecycle call forwarded, starting with onCreate; onMapReady arrives
        // later, so mainMapBoxMap can still be null while setupPassenger runs.
        mapViewTechno.onCreate(savedInstanceState);
        mapViewTechno.getMapAsync(this);

        setupPassenger();
    }

    private void setupPassenger() {
        // The order matters: the how-to overlay and push message come first, then the mode from
        // extras, the sidebar, the push payload and programmed trip, location and finally the poll
        // loop.
        firstRun();
        running = true;

        Intent intent = getIntent();
        String msg = (String) intent
                .getSerializableExtra(PUSH_NOTIFICATION_MESSAGE);
        // A missing or empty message shows nothing.
        if (msg != null && !msg.equals("")) {
            showMessage(msg);
        }

        initMapMarker(intent.getExtras());
        sidebar = getSidebar();

        verifyExtra(intent.getExtras());
        // On API 23 and later, permissions are requested at runtime with code 101, which
        // onRequestPermissionsResult handles; older versions call getLocation directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Global.hasPermission(this, Global.permissionsPassenger)) {
                getLocation();
            } else {
                requestPermissions(Global.permissionsPassenger, 101);
            }
        } else {
            getLocation();
        }
        startPolling();
    }

    private void firstRun() {
        SharedPreferences prefs =
                getSharedPreferences("com.mycompany.myAppName", Context.MODE_PRIVATE);

        // The flag defaults to true, so only the first launch shows the how-to overlay; commit
        // writes the false value synchronously before continuing.
        if (prefs.getBoolean("firstrun", true)) {
            // Do first run stuff here then set 'firstrun' as false
            // using the following line to edit/commit prefs
            hideHowTo(false);
            prefs.edit().putBoolean("firstrun", false).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case 101:
                // Only the array lengths are compared here; it then starts location updates and
                // centers the camera if a position is already known.
                if (grantResults.length >= permissions.length) {
                    getLocation();
                    moveMapBoxToCurrentLocation();
                }
                break;
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {

        this.mainMapBoxMap = mapboxMap;

        // The style is set before the tracking and UI settings that follow.
        this.mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");

        this.mainMapBoxMap.setOnCameraChangeListener(this);

        // Location tracking stays off so the camera stays where the user pans; only the bearing
        // follows GPS, and gestures do not cancel that bearing mode.
        this.mainMapBoxMap.getTrackingSettings().setMyLocationTrackingMode(MyLocationTracking.TRACKING_NONE);
        this.mainMapBoxMap.getTrackingSettings().setMyBearingTrackingMode(MyBearingTracking.GPS);

        this.mainMapBoxMap.getTrackingSettings().setDismissTrackingOnGesture(false);

        // The my-location layer is enabled only when both fine and coarse permissions are granted;
        // otherwise locationChangedMapBox can enable it later.
        if (this.mainMapBoxMap != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.mainMapBoxMap.setMyLocationEnabled(true);
        }


        assert this.mainMapBoxMap != null;

        this.mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);
        this.mainMapBoxMap.getUiSettings().setCompassEnabled(false);

        // The "show" action means the intent carries an "address" parcelable, set by
        // showPossibleAddresses or by an incoming intent; without it the map centers on the
        // device.
        if ("show".equals(this.getIntent().getAction())) {
            Address address = this.getIntent().getExtras()
                    .getParcelable("address");
            this.goToAddressMapBox(address);
        } else {
            this.moveMapBoxToCurrentLocation();
        }

    }

    @Override public void onCameraChange(CameraPosition position) {

        // The label switches to the searching text at once, even when offline, in which case no
        // lookup follows and the text stays.
        this.calle.setText(getString(R.string.searching));

        if (this.isInternetAvailable()) {

            this.xyMapBox = position.target;

            if (this.isSearch) {
                // Clearing the address makes addressButton_OnClick ignore taps until the delayed
                // lookup resolves a new one.
                this.addressLocation = null;
                this.searchAddress(this.xyMapBox);
            }

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets later getIntent() calls, such as in onConnected, see
        // the new action instead of the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles a push payload given as two JSON layers. The "message" extra is parsed as JSON, and
     * its "message" field is parsed again as JSON to read "action". For example,
     * {"message":"{\"action\":\"driver/FinishTrip\"}"} with action "pushOperationMessage" reaches
     * handleSetAmount. Parse errors are printed and skipped, and the programmed-trip check below
     * still runs.
     */
    public void verifyExtra(Bundle extras) {
        if (extras != null) {
            String action = extras.getString(PUSH_ACTION);
            String msg = extras.getString(PUSH_MESSAGE);
            JSONObject jsonGeneric;
            if (msg != null && action != null) {
                try {
                    jsonGeneric = new JSONObject(msg);
                    if (action.equals("pushOperationMessage")) {
                        JSONObject jsonObject = new JSONObject(jsonGeneric.getString("message"));
                        String actionSocket = jsonObject.getString("action");
                        if (actionSocket.equals("driver/SetAmount") || actionSocket.equals("company/SetAmount")
                                || actionSocket.equals("driver/FinishTrip") || actionSocket.equals("company/FinishTrip")) {
                            handleSetAmount(jsonObject);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Boolean programmedTrip = extras.getBoolean("programmedTrip", false);
            // A true "programmedTrip" extra loads the next stored programmed trip; the
            // confirmation prompt appears only if one exists.
            if (programmedTrip) {
                progTripdb.open();
                final TripDto trip = progTripdb.getNextProgrammedTrip();
                progTripdb.close();
                if (programmedTrip && trip != null) {
                    retrieveProgrammedTrip(trip);
                }

            }
        }
    }

    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // Routes by action: search text goes to the controller, which answers through
        // showPossibleAddresses; "show" centers on the given address; anything else only re-reads
        // the mode extras.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = bundle.getString(SearchManager.QUERY);
            this.getMyController().onAddressSearched(query);
        } else if ("show".equals(intent.getAction())) {
            Address address = bundle.getParcelable("address");
            this.goToAddressMapBox(address);
        } else {
            this.initMapMarker(bundle);
        }
    }

    private void initMapMarker(Bundle bundle) {
        // A null bundle or a missing "second_step" means origin mode.
        this.mIsChoosingDestination = bundle != null
                && bundle.getBoolean("second_step");

        // Destination mode shows the search marker and an up arrow, and changes the title, hint
        // text and icon; origin mode restores the defaults but leaves the marker visibility
        // unchanged.
        if (mIsChoosingDestination) {
            this.searchMarker.setVisibility(View.VISIBLE);
            this.actionBar.setTitle(getString(R.string.search_destination));
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.addressText.setText(getString(R.string.destination_address));
            this.addressButton.setImageResource(R.drawable.ic_map_destination);
        } else {
            this.actionBar.setTitle(getResources().getString(R.string.app_name));
            this.addressText.setText(getString(R.string.origin_address));
            this.addressButton.setImageResource(R.drawable.ic_map_user);
        }

        // The menu is null during onCreate because onCreateOptionsMenu runs later, so the search
        // view is collapsed only on later calls such as from onNewIntent.
        if (this.menuMain != null) {
            MenuItem searchItem = menuMain.findItem(R.id.action_search);
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    @Override
    public void showPossibleAddresses(ArrayList<Address> addresses) {

        // Marks the current intent as "show" before branching, so later checks of
        // getIntent().getAction() take the show path.
        getIntent().setAction("show");
        switch (addresses.size()) {
            case 0: {
                showMessage(R.string.address_not_found);
                break;
            }
            case 1: {
                Log.d(TAG, "ADDRESS LOCALIZED >>> " + addresses.get(0).toString());
                goToAddressMapBox(addresses.get(0));
                break;
            }
            // Two or more matches open ChooseAddressActivity with the list and the current mode,
            // and this activity finishes.
            default: {
                Intent chooseIntent = new Intent( this, ChooseAddressActivity.class );
                chooseIntent.putExtra("addresses", addresses);
                chooseIntent.putExtra("is_choosing_destination", mIsChoosingDestination);
                startActivity(chooseIntent);
                finish();
            }
        }
    }

    private void startPolling() {
        // onCreate and onResume both call this; on first launch onCreate posts the runnable and
        // onResume finds mPolling true and skips. After onPause clears it, the next onResume posts
        // again.
        if (!mPolling) {
            mH.post(mPollRunnable);
        }
        mPolling = true;
    }

    private void stopPolling() {
        mH.removeCallbacks(mPollRunnable);
        mPolling = false;
    }

    @Override
    public void onStop() {
        this.getMyController().onStop();
        super.onStop();
    }

    /**
     * The dialog's which value decides the action: 0 deletes the stored programmed trip. 1 copies
     * it into the trip table with status "PROGRAMMED", deletes it from the programmed table, sets
     * the reminder alarm and shows a toast.
     */
    private void retrieveProgrammedTrip(final TripDto trip) {
        showChoice(getString(R.string.programmed_trip_alert), getString(R.string.programmed_trip_alert_message) + " " + trip.getPlaceFrom() + " " + trip.getPlaceFromStreetNumber() + "?", getString(R.string.programmed_trip_alert_yes), getString(R.string.programmed_trip_alert_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    progTripdb.open();
                    progTripdb.deleteTrip(trip.getId().toString());
                    progTripdb.close();
                }
                if (which == 1) {
                    tripDB.open();
                    tripDB.createTrip(trip);
                    tripDB.updateStatus(trip.getId().toString(), "PROGRAMMED");
                    tripDB.close();
                    progTripdb.open();
                    progTripdb.deleteTrip(trip.getId().toString());
                    progTripdb.close();
                    setAlarmForProgrammedTrip(trip);
                    Toast.makeText(MainActivity.this, R.string.programmed_trip_alert_toast, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setAlarmForProgrammedTrip(TripDto trip) {

        // The alarm time is 10 minutes from now, not derived from any time stored in the trip.
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.MINUTE, 10);

        Intent intent = new Intent(this, WaitingForDriver.class);
        intent.putExtra("opId", trip.getId().toString());
        // A fixed request code with FLAG_CANCEL_CURRENT cancels any earlier pending intent of this
        // kind, so only the most recently accepted trip's alarm still opens WaitingForDriver.
        PendingIntent pIntent = PendingIntent.getActivity(this, 12345, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers again on every resume, since another activity may have registered with the
        // message handler while this one was paused.
        PassengerMessageHandler.instance().setActivity(this);

        // The client is built lazily once and then reconnected on each resume; onPause disconnects
        // it.
        setUpLocationClientIfNeeded();
        googleApiClient.connect();
        // onPause stops the polling, so it starts again here.
        startPolling();

        mapViewTechno.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        stopPolling();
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
        // Removes the listener registered by getLocation so the location service stops calling
        // this activity after it is destroyed.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        mapViewTechno.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapViewTechno.onSaveInstanceState(outState);
    }

    @Inject.Listener
    public void addressBackground_OnClick(View v){
        // A tap anywhere on the address bar acts like a tap on its button.
        this.addressButton_OnClick(v);
    }

    @Inject.Listener
    public void currentPosition_OnClick(View view) {

        // Uses the same permission gate as setupPassenger; when permission is granted later,
        // onRequestPermissionsResult centers the map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Global.hasPermission(this, Global.permissionsPassenger)) {
                moveMapBoxToCurrentLocation();
            } else {
                requestPermissions(Global.permissionsPassenger, 101);
            }
        } else {
            moveMapBoxToCurrentLocation();
        }

    }

    private void goToAddressMapBox(Address address){

        // The address must carry latitude and longitude; those coordinates are the camera target.
        Log.d(TAG, "GO TO ADDRESS "+address.toString());

        // The chosen address is kept directly instead of being reverse geocoded from the camera
        // position.
        this.addressLocation = address;
        this.isSearch = false;

        final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15)
                .tilt(45)
                .build();

        // moveCamera jumps without animation, using the same zoom 15 and tilt 45 as
        // moveMapBoxToCurrentLocation.
        this.mainMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        
        this.showAddress();

        this.isSearch = true;

    }

    @Inject.Listener
    public void searchMarker_OnClick(View view) {
        // searchItem and searchView are assigned in initAddressSearcher, so this handler depends
        // on the options menu having been created.
        this.searchItem.expandActionView();
        this.searchView.requestFocus();
        this.searchView.setQueryHint(getString(R.string.write_destination));
    }

    /**
     * Does nothing until onMapReady has stored the map. It prefers the map's own location fix and
     * falls back to the controller's stored last position. If neither exists the camera stays put,
     * and any exception is printed and ignored.
     */
    private void moveMapBoxToCurrentLocation(){

        try {

            if (this.mainMapBoxMap != null) {

                LatLng latLng = null;

                if (this.mainMapBoxMap.getMyLocation() != null) {
                    latLng = new LatLng(this.mainMapBoxMap.getMyLocation().getLatitude(), this.mainMapBoxMap.getMyLocation().getLongitude());
                }

                if (latLng == null) {
                    latLng = this.getMyController().getLastPositionForMapBox();
                }

                if (this.mainMapBoxMap != null && latLng != null) {

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng)
                            .zoom(15)
                            .tilt(45)
                            .build();
                    this.mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared on every call, whether or not the camera moved.
        GO_TO_SPLASH_ON_RESTART = false;

    }

    private Location lastKnownLocation = null;
    private LocationUpdater locationListener = null;
    private Context context = this;

    /**
     * Registers locationListener for updates every 1000 ms or 1 m. The network provider is tried
     * first, and it needs both permissions; GPS is used only when the network gives no last-known
     * fix. With neither provider enabled, it offers the location settings screen and turns off the
     * map's location layer. It falls back to the listener's lastKnownLocation, and the callers
     * shown here do not use the return value.
     */
    public Location getLocation() {
        Location getLocationReturn = null;
        // A single listener instance is reused, so onDestroy can remove every registration at
        // once.
        if (locationListener == null) {
            locationListener = new LocationUpdater();
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            Boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // First get location from Network Provider
            String provider;

            if (!isGPSEnabled && !isNetworkEnabled) {
                // A which value of 1 opens the system location settings; any other choice only
                // closes the dialog.
                this.showChoice(getString(R.string.location_services_disabled), getString(R.string.location_services_disabled_yes), getString(R.string.location_services_disabled_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        }
                    }
                });
                this.locationServicesDisabledMapBox();
            } else {
                if (isNetworkEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);

                    provider = LocationManager.NETWORK_PROVIDER;
                    getLocationReturn = locationManager.getLastKnownLocation(provider);
                }

                // If GPS enabled, get latitude/longitude using GPS Services

                if (isGPSEnabled && getLocationReturn == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);

                    provider = LocationManager.GPS_PROVIDER;
                    getLocationReturn = locationManager.getLastKnownLocation(provider);
                }
                this.locationServicesEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are also reported through Mint, not just printed.
            Mint.logException(e);
        }
        if (getLocationReturn == null && lastKnownLocation != null) {
            getLocationReturn = lastKnownLocation;
        }
        return getLocationReturn;
    }

    public void locationServicesDisabledMapBox(){
        // Resetting this makes the next location fix run the first-fix branch of
        // locationChangedMapBox again.
        firstLocationFound = false;
        if (this.mainMapBoxMap != null) {
            // Returns early, skipping hideSpinner, only when both permissions are missing; with
            // just one granted it disables the location layer.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.mainMapBoxMap.setMyLocationEnabled(false);
        }

        this.hideSpinner();
    }

    public void locationServicesEnabled(){
    }

    public void locationChangedMapBox(){

        // Only the first fix since start, or since services were disabled, hides the spinner and
        // enables the location layer; later fixes do nothing here.
        if ( !firstLocationFound ) {

            this.hideSpinner();
            firstLocationFound = true;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (this.mainMapBoxMap != null) {
                    this.mainMapBoxMap.setMyLocationEnabled(true);
                }

                Log.d(TAG, "UPDATED CURRENT LOCATION");

            }

        }

    }

    /*Button to confirm the selected address*/

    @Inject.Listener
    public void addressButton_OnClick(View view) {
        // addressLocation is null while a lookup is pending or after it found nothing, so the tap
        // does nothing then.
        if (this.addressLocation != null) {
            showInput();
        }
    }

    /*Shows a dialog to confirm the street and enter the street number*/
    private void showInput() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The title depends first on the address's country code "CO", then on whether the
            // rtaxi credential contains "tuvsud", and otherwise uses the default text.
            if("CO".equals(this.addressLocation.getCountryCode())) {
                alert.setTitle(getString(R.string.dilag_create_trip_title_full));
            } else if (pS.credentials().getRtaxi().contains("tuvsud")) {
                alert.setTitle(getString(R.string.dilag_create_trip_tittle_alternative));
            } else {
                alert.setTitle(getString(R.string.dilag_create_trip_tittle));  // Title Dialog
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.input_dialog, null);
            final TextView tvStreet = (TextView) view.findViewById(R.id.street);
            final EditText etNumber = (EditText) view.findViewById(R.id.number);
            Log.d("ADDRESS ", " >>> " + addressLocation.toString());
            Log.d("THOROUGHFARE ", " >>> " + addressLocation.getThoroughfare() + " >>> " + addressLocation.getSubThoroughfare());
            Log.d("ADDRESS LINE ", " >>> " + addressLocation.getAddressLine(0) + " >>> " + addressLocation.getSubLocality());
            if (addressLocation.getThoroughfare() != null) {
                tvStreet.setText(addressLocation.getThoroughfare());
                if (addressLocation.getSubThoroughfare() != null) {
                    etNumber.setText(addressLocation.getSubThoroughfare());
                }
            } else if (addressLocation.getAddressLine(0) != null) {
                tvStreet.setText(addressLocation.getAddressLine(0));
            } else if (addressLocation.getLocality() != null) {
                tvStreet.setText(addressLocation.getLocality());
                etNumber.setText("s/n");
            }
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String textNumber = etNumber.getText().toString().trim();
                    // A blank number becomes the literal "s/n", and that value is written into the
                    // address before it is saved.
                    if (textNumber.length() == 0) {
                        etNumber.setText("s/n");
                        textNumber = "s/n";
                    }
                    addressLocation.setSubThoroughfare(textNumber);
                    saveDataMapBox(addressLocation);
                    Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    // The activity finishes after starting CreateTripActivity, so the trip
                    // continues from there with the data saved to Trip.
                    finish();
                }
            });
            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }
            });
            alert.setView(view);
            alert.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a one-line street string and stores it with the coordinates in the Trip singleton's
     * destination or origin, depending on the mode. For example, thoroughfare "Main St", number
     * "12", no sublocality, locality "Town" and admin area "State" give "Main St 12, Town, State".
     */
    public void saveDataMapBox(Address address){

        String textStreet = "";
        if (address.getThoroughfare() != null)
            textStreet += address.getThoroughfare() + " " + address.getSubThoroughfare();
        else textStreet += address.getAddressLine(0);
        if ( address.getSubLocality() != null)
            textStreet += ", " + address.getSubLocality();
        if (address.getLocality() != null)
            textStreet += ", " +address.getLocality();
        if (address.getAdminArea() != null)
            textStreet += ", " + address.getAdminArea();

        Trip trip = Trip.getInstance();

        if (this.mIsChoosingDestination) {
            trip.getAddressTo().setStreet(textStreet);
            trip.getAddressTo().setLatitude(address.getLatitude());
            trip.getAddressTo().setLongitude(address.getLongitude());
            trip.getAddressTo().setAddress(address);
        } else {
            trip.getAddressFrom().setStreet(textStreet);
            trip.getAddressFrom().setLatitude(address.getLatitude());
            trip.getAddressFrom().setLongitude(address.getLongitude());
            trip.getAddressFrom().setAddress(address);
        }

    }

    Handler searchAddressHandler = new Handler();
    /**
     * Holds the currently pending lookup so searchAddress can cancel it.
     */
    Runnable searchAddressRunnable = null;

    /**
     * Geocoder.getFromLocation blocks, so it runs in an AsyncTask's background thread and asks for
     * up to 5 results. Only the first result is kept, on the main thread in onPostExecute. A null
     * or empty result leaves addressLocation null and calle still showing the searching text.
     */
    protected void delayedSearchAddress(final LatLng latLong) {

        Log.d(TAG, "Searching >>> " + latLong.toString());

        final Geocoder gc = new Geocoder(this, Locale.getDefault());

        try {
            new AsyncTask<Void, Void, List<Address>>() {

                @Override protected List<Address> doInBackground(Void... params) {

                    List<Address> listAddresses = null;

                    try {
                        listAddresses = gc.getFromLocation(latLong.getLatitude(), latLong.getLongitude(), 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return listAddresses;

                }

                @Override protected void onPostExecute(List<Address> listAddresses) {

                    super.onPostExecute(listAddresses);

                    if (listAddresses != null && listAddresses.size() != 0) {

                        addressLocation = listAddresses.get(0);

                        showAddress();

                    }

                }
            }.execute();
        } catch(Exception e){
            e.printStackTrace();
            this.calle.setText("Error: No found");
        }

    }

    public void showAddress(){

        if (this.addressLocation != null && this.addressLocation.getAddressLine(0) != null) {

            this.calle.setText(this.addressLocation.getAddressLine(0));

        } else {
            this.calle.setText(getString(R.string.address_not_found));
        }

    }

    /**
     * Debounces camera movement. For changes at 0, 300 and 700 ms, the first two runnables are
     * removed, and only the lookup for the 700 ms position runs, at 1700 ms.
     */
    protected void searchAddress(final LatLng latLong) {

        if (this.searchAddressRunnable != null) {
            this.searchAddressHandler.removeCallbacks(this.searchAddressRunnable);
        }

        this.searchAddressRunnable = new Runnable() {
            @Override public void run() {
                delayedSearchAddress(latLong);
            }
        };

        this.searchAddressHandler.postDelayed(this.searchAddressRunnable, SEARCH_ADDRESS_INTERVAL);

    }

    /**
     * Sets up the location request.
     */
    private void setUpLocationClientIfNeeded() {
        // Built once with the location API and this activity as connection and failure listener.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        this.menuMain = menu;
        initAddressSearcher(menu);

        // In destination mode the drawer indicator is hidden, so the up arrow enabled in
        // initMapMarker shows instead.
        if (mIsChoosingDestination && this.searchMarker.getVisibility() == View.VISIBLE) {
            this.sidebar.getToggle().setDrawerIndicatorEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Connects the search view to this activity's searchable configuration; submitted queries come
     * back as ACTION_SEARCH intents, which handleIntent passes to the controller.
     */
    private void initAddressSearcher(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(
                Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        MenuItemCompat.collapseActionView(searchItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Any menu action first dismisses the how-to overlay if it is showing.
        if (howToVisible) {
            this.hideHowTo(true);
        }

        // In destination mode the home button behaves like back, returning to CreateTripActivity.
        if (mIsChoosingDestination && android.R.id.home == item.getItemId()) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void clearData() {
        Trip.clear();
    }

    @Override
    public void onBackPressed() {
        // The order is: close an open sidebar, return to trip creation in destination mode, or ask
        // before exiting.
        if (sidebar.isVisible()) {
            sidebar.hide();
        } else if (mIsChoosingDestination) {
            Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
            startActivity(intent);
            finish();
        } else {
            this.showChoice(getString(R.string.do_you_want_to_exit), getString(R.string.do_you_want_to_exit_yes), getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // On a which value of 1, the shared Trip is cleared, and the task moves to the
                    // background before the activity finishes.
                    if (which == 1) {
                        clearData();
                        moveTaskToBack(true);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        // Opens the search UI with an empty query and an empty app-data bundle, and reports the
        // request as handled.
        this.startSearch(null, false, appData, false);
        return true;
    }

    @Inject.Listener
    public void lytHowTo_OnClick(View view) {
        // Taps on the overlay are acted on only while it is visible; hiding it also shows a hint
        // to move the map.
        if (howToVisible) {
            this.hideHowTo(true);
            showMessage(R.string.move_the_map);
        }
    }

    /**
     * Passing false shows the overlay; howToVisible mirrors the resulting state for the click and
     * menu handlers.
     */
    public void hideHowTo(Boolean should_hide) {
        this.howToVisible = !should_hide;
        hideLinearLayout(should_hide, this.lytHowTo);
    }

    @Override public void onConnected(Bundle bundle) {

        if (!"show".equals(this.getIntent().getAction())) {
        }
    }

    @Override public void onConnectionSuspended(int i) {}

    @Override public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Receives updates from both providers registered in getLocation and merges them into one
     * lastKnownLocation.
     */
    class LocationUpdater implements LocationListener {

        @Override public void onLocationChanged(Location location) {
            // Geo.pickBest selects between the new and the previous fix, using the same 1000 and 1
            // as the update requests; the activity is then told a fix arrived.
            lastKnownLocation = Geo.pickBest(location, lastKnownLocation, 1000, 1);
            locationChangedMapBox();
        }

        @Override public void onStatusChanged(String s, int i, Bundle bundle) {}

        @Override public void onProviderEnabled(String s) {}

        @Override public void onProviderDisabled(String s) {}
    }

}
