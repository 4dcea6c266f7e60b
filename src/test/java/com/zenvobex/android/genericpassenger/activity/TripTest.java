/*
 * Robolectric tests for the live trip flow: the socket connection, resuming a stored trip, waiting
 * for a driver, the ride, and each way it ends. A test logs in, optionally books a trip from
 * PICKUP and keeps its opid, sets company settings as system properties for the launch only, and
 * starts the app through the splash screen. Server events are injected with console calls keyed by
 * opid. Results are checked on the current activity, on the local SQLite trip row read by stored,
 * and on the server's state and recorded passenger messages read by sent. device.settle advances
 * time and returns the current activity, so most actions are followed by a settle.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import standin.Streets;

import static com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler.mConnection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends AppTest {
    private static final Streets.Street PICKUP = Streets.ALL.get(0);
    /**
     * Set by start when it books; every console, state and stored call uses it, and it stays 0 in
     * tests that start without a trip.
     */
    private long opid;

    @Before
    public void permissions() {
        // Location and phone-state permissions are granted before each test; CALL_PHONE is granted
        // only inside the tests that check the call path.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    // ---- helpers ----

    /** A passenger logged in through the app's service with a trip booked from PICKUP; the app then starts. */
    private Activity startWithTrip(String... companySettings) {
        return start(true, companySettings);
    }

    private Activity start(boolean book, String... companySettings) {
        // companySettings are key and value pairs, so an odd count throws at i + 1. For example,
        // ("driverNumber", "true") sets one company property.
        for (int i = 0; i < companySettings.length; i += 2) System.setProperty("esetaxi.company." + companySettings[i], companySettings[i + 1]);
        try {
            loggedIn();
            PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
            // Logs in again so createTrip runs with a current session.
            service.login(service.credentials(), null);
            if (book) {
                TripAddress from = new TripAddress();
                from.setStreet(PICKUP.street);
                from.setLatitude(PICKUP.lat);
                from.setLongitude(PICKUP.lng);
                UserProtocol.TripCustomerRequest request = new UserProtocol.TripCustomerRequest();
                request.addressFrom = new AddressRequestInfo(from);
                // An empty TripAddress as the destination gives a trip with a pickup only.
                request.addressTo = new AddressRequestInfo(new TripAddress());
                opid = Long.parseLong(service.createTrip(request, null).opId);
            }
            device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
            return device.settle(2000);
        } finally {
            // Clearing in finally keeps settings from leaking into later tests, even when the
            // launch fails; they are cleared after the settle, so they only need to hold during
            // startup.
            for (int i = 0; i < companySettings.length; i += 2) System.clearProperty("esetaxi.company." + companySettings[i]);
        }
    }

    private InTransactionOperationActivity riding(String... companySettings) {
        startWithTrip(companySettings);
        // Accepts with driver, plate, taxi position and time estimate, then waits up to 3 seconds
        // for the ride screen.
        console("AcceptTrip", "opid", opid, "firstName", "Juan", "lastName", "Lopez", "driverNumber", 7,
                "plate", "ABC-123", "taxiLat", 19.44, "taxiLng", -99.15, "timeEstimated", "6 min");
        return (InTransactionOperationActivity) device.settle(3000);
    }

    private JsonObject state() {
        return console("State", "opid", opid);
    }

    private String serverStatus() {
        return state().getAsJsonObject("operation").get("status").getAsString();
    }

    /** What the passenger sent with this action, newest last. */
    private JsonObject sent(String action) {
        JsonObject found = null;
        // Keeps the last match, so the newest message with that action wins; the result is null
        // when there is none.
        for (JsonElement m : state().getAsJsonArray("passengerMessages")) {
            if (m.getAsJsonObject().get("action").getAsString().equals(action)) found = m.getAsJsonObject();
        }
        return found;
    }

    private TripDto stored() {
        TripDataSource data = new TripDataSource(app());
        // Opens the app's trip database and closes it in finally; the row is looked up by opid as
        // a string.
        data.open();
        try {
            return data.getTripDtoById(String.valueOf(opid));
        } finally {
            data.close();
        }
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog d) {
        // String.valueOf turns a missing title into "null", so tests compare the title and message
        // as one string.
        return String.valueOf(shadowOf(d).getTitle()) + "|" + shadowOf(d).getMessage();
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        device.settle(1500);
    }

    private static void assertAt(double lat, double lng, LatLng at) {
        // Rounds both coordinates to six decimals and compares them as text, so 19.4151234 becomes
        // 19.415123. Expected values must therefore print the same way as a double.
        assertEquals(lat + "," + lng, Math.round(at.getLatitude() * 1e6) / 1e6 + "," + Math.round(at.getLongitude() * 1e6) / 1e6);
    }

    // ---- the live connection ----

    @Test
    public void goingOfflineDropsTheSocketShowsNoConnectionAndReconnects() {
        Activity main = start(false);
        // Waits past ten seconds so the socket is up before going offline.
        device.settle(10500);
        assertTrue(mConnection.isConnected());
        View alert = main.findViewById(R.id.dropdownAlert);
        assertEquals(View.GONE, alert.getVisibility());

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // A null active network is how Robolectric reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // without real time passing, so the reconnect that follows at once cannot hide it yet
        for (int i = 0; i < 110 && alert.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(main.getString(R.string.error_no_connection), ((TextView) alert).getText().toString());
        // Four more seconds lets the socket reconnect and the alert hide again.
        device.settle(4000);
        assertTrue(mConnection.isConnected());
        assertEquals(View.GONE, alert.getVisibility());
        device.settle(10500);  // still offline: only the change to offline drops the socket
        assertTrue(mConnection.isConnected());
    }

    @Test
    public void pongIsAnsweredWithTheTokenAndConfirmedMessagesAreAcked() {
        startWithTrip();
        // The Pong must be answered with the session token. RingUser must not be acked, while
        // HoldingUser must be acked with its message_id.
        console("Pong", "opid", opid);
        console("RingUser", "opid", opid);
        device.settle(1000);
        assertEquals(PassengerServiceImpl.getInstance(app()).session().token, sent("Pong").get("token").getAsString());
        assertNull(sent("ackPushMessageReceived"));  // RingUser needs no ack in the app
        JsonObject hold = console("HoldingUser", "opid", opid).getAsJsonObject("sent");
        device.settle(1000);
        assertEquals(hold.get("message_id").getAsString(), sent("ackPushMessageReceived").get("id").getAsString());
    }

    // ---- resume the current trip ----

    @Test
    public void reopeningTheAppStoresTheCurrentTripAndOpensWaitingForDriver() {
        Activity a = startWithTrip();
        assertEquals(WaitingForDriver.class, a.getClass());
        TripDto trip = stored();
        assertEquals("PENDING", trip.getStatus());
        assertEquals(PICKUP.street, trip.getPlaceFrom());
        assertEquals(PICKUP.lat, Double.parseDouble(trip.getPlaceFromLatitude()), 1e-9);
        int monitors = 0;  // only the resumed screen listens to connectivity changes
        for (ShadowApplication.Wrapper r : shadowOf((Application) app()).getRegisteredReceivers()) {
            if (r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) monitors++;
        }
        assertEquals(1, monitors);
    }

    @Test
    public void theResumedStatusChoosesTheScreen() {
        startWithTrip();
        PassengerMessageHandler.instance().setActivity(null);  // the app is away
        console("AcceptTrip", "opid", opid, "firstName", "Juan", "lastName", "Lopez");
        device.settle(300);
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(InTransactionOperationActivity.class, device.settle(2000).getClass());
        // The stored row now carries the driver's full name and the ASSIGNEDTAXI status that was
        // set while the app was away.
        assertEquals("Juan Lopez|ASSIGNEDTAXI", stored().getDriverName() + "|" + stored().getStatus());

        PassengerMessageHandler.instance().setActivity(null);
        // An amount set while away makes the next launch open the rating screen, with the amount
        // as an extra.
        console("SetAmount", "opid", opid, "amount", 85.5);
        device.settle(300);
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity rating = device.settle(2000);
        assertEquals(QualificationActivity.class, rating.getClass());
        assertEquals(85.5, rating.getIntent().getDoubleExtra(UserFragmentActivity.AMOUNT, 0), 1e-9);

        console("FinishTrip", "opid", opid);
        // Feeds the server's operation JSON straight to the handler, bypassing the socket; this
        // must mark the row COMPLETED and start the main screen.
        PassengerMessageHandler.instance().onTextMessage(state().get("operation").toString());
        assertEquals("COMPLETED", stored().getStatus());
        assertEquals(MainActivity.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- wait for a driver ----

    @Test
    public void waitingShowsThePickupPingsItAndFollowsDrivers() throws Exception {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        MapboxMap map = w.mainMapBoxMap;
        assertAt(PICKUP.lat, PICKUP.lng, map.getCameraPosition().target);
        assertAt(PICKUP.lat, PICKUP.lng, markers(map).get(0).getPosition());
        // The server must have received the passenger's position, within 1e-4 of the pickup
        // latitude.
        assertEquals(PICKUP.lat, state().get("passengerLat").getAsDouble(), 1e-4);

        // Three pings come from two drivers; the expected three markers are the pickup plus one
        // per driver, and driver 7's marker moves to its latest position instead of being added
        // again.
        console("PullingTrips", "opid", opid, "driverNumber", 7, "lat", 19.41, "lng", -99.14);
        console("PullingTrips", "opid", opid, "driverNumber", 8, "lat", 19.42, "lng", -99.13);
        console("PullingTrips", "opid", opid, "driverNumber", 7, "lat", 19.415, "lng", -99.145);
        device.settle(1000);
        assertEquals(3, markers(map).size());
        assertAt(19.415, -99.145, markers(map).get(1).getPosition());
        assertAt(19.42, -99.13, markers(map).get(2).getPosition());
    }

    @Test
    public void callRingsTheCompanyOnlyWithThePermission() {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        w.btnCall.performClick();
        // Without CALL_PHONE, pressing call starts nothing.
        assertNull(shadowOf(w).getNextStartedActivity());
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        w.btnCall.performClick();
        Intent call = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // With the permission, the call dials the company number as a tel: URI.
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void cancellingWhileWaitingCancelsTheTripAndReturnsToMain() {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        w.btnCancel.performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("CANCELED", stored().getStatus());
        assertEquals("CANCELED", serverStatus());
        assertEquals(MainActivity.class, device.current().getClass());
    }

    @Test
    public void cancellingWithoutConnectionOffersToCallTheCompany() {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        PassengerMessageHandler.instance().setActivity(null);  // the socket drops and cannot come back
        mConnection.forceDisconnect();
        w.btnCancel.performClick();
        // idle runs only the tasks already queued on the main looper, without advancing time, so
        // the socket stays down.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The local row is cancelled, but the server still says PENDING, and the no-connection
        // dialog is shown instead.
        assertEquals("CANCELED", stored().getStatus());
        assertEquals(w.getString(R.string.error_no_connection) + "|" + w.getString(R.string.error_no_connection_message), text(dialog()));
        assertEquals("PENDING", serverStatus());
        // The negative button opens the main screen and finishes the waiting screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    @Test
    public void aCompanyCancelOffersCallOrHistoryAndADriverCancelOnlyOk() throws Exception {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        // A cancel for a different opid is ignored: no dialog appears and the row stays PENDING.
        PassengerMessageHandler.instance().onTextMessage("{\"action\":\"company/CancelTrip\",\"opid\":\"" + (opid + 1000) + "\"}");
        assertNull(dialog()); // another trip's cancel
        assertEquals("PENDING", stored().getStatus());
        // Under the default settings this cancel shows the company-cancelled dialog, and its
        // negative button opens the history.
        console("CancelTrip", "opid", opid, "by", "driver");
        device.settle(1000);
        assertEquals("CANCELED", stored().getStatus());
        assertEquals(w.getString(R.string.error_company_cancelled) + "|" + w.getString(R.string.error_company_cancelled_message), text(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HistoryActivity.class, device.current().getClass());

        // endProcess resets the app, so the restart with the driverNumber setting begins from
        // scratch.
        endProcess();
        w = (WaitingForDriver) startWithTrip("driverNumber", "true");
        // With this setting the call button is hidden, and a cancel shows the driver-cancelled
        // dialog, whose neutral button just closes the screen.
        assertEquals(View.GONE, w.btnCall.getVisibility());
        console("CancelTrip", "opid", opid);
        device.settle(1000);
        assertEquals(w.getString(R.string.error_driver_cancelled) + "|" + w.getString(R.string.try_again), text(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(w.isFinishing());
    }

    // ---- driver accepts ----

    @Test
    public void anAcceptedTripStoresTheDriverAndOpensTheRide() {
        startWithTrip();
        // A full accept must be stored field by field and acked with its message_id.
        JsonObject accept = console("AcceptTrip", "opid", opid, "firstName", "Juan", "lastName", "Lopez", "driverNumber", 7,
                "plate", "ABC-123", "taxiLat", 19.44, "taxiLng", -99.15, "timeEstimated", "6 min",
                "email", "juan@drivers.example", "phone_to_call", "555-0177").getAsJsonObject("sent");
        InTransactionOperationActivity ride = (InTransactionOperationActivity) device.settle(2000);
        TripDto trip = stored();
        assertEquals("ASSIGNEDTAXI", trip.getStatus());
        assertEquals("Juan Lopez|7|ABC-123|6 min|juan@drivers.example|555-0177", trip.getDriverName() + "|"
                + trip.getCarNumber() + "|" + trip.getPlateNumber() + "|" + trip.getTimeTravel() + "|" + trip.getDriverEmail()
                + "|" + trip.getPhoneToCall());
        assertEquals(accept.get("message_id").getAsString(), sent("ackPushMessageReceived").get("id").getAsString());
        // The ride screen shows the driver, plate and car number with their label prefixes, and
        // the pickup street.
        assertEquals("Conductor: Juan Lopez", ride.driverName.getText().toString());
        assertEquals("Placa: ABC-123", ride.plateNumber.getText().toString());
        assertEquals("Móvil:7", ride.carNumber.getText().toString());
        assertEquals(PICKUP.street, ride.pickUpAddress.getText().toString());
    }

    @Test
    public void aMissedAcceptIsFetchedWhenTheTripStarts() {
        WaitingForDriver w = (WaitingForDriver) startWithTrip();
        PassengerMessageHandler.instance().setActivity(null);  // the accept is lost
        console("AcceptTrip", "opid", opid, "firstName", "Ana", "lastName", "Ruiz", "driverNumber", 9, "plate", "XYZ-9");
        device.settle(500);
        // Reattaching the screen and starting the trip makes the app fetch the accept it missed;
        // the ride then opens with the destination buttons showing.
        PassengerMessageHandler.instance().setActivity(w);
        console("InTransactionTrip", "opid", opid);
        InTransactionOperationActivity ride = (InTransactionOperationActivity) device.settle(3000);
        assertEquals("Ana Ruiz", stored().getDriverName());
        assertEquals("Conductor: Ana Ruiz", ride.driverName.getText().toString());
        assertEquals(View.VISIBLE, ride.travelingToDestinationButtons.getVisibility());
        assertEquals(View.GONE, ride.travelingToOriginButtons.getVisibility());
    }

    // ---- the ride ----

    @Test
    public void theRideShowsTheDriverPhotoPositionAndWaitTime() throws Exception {
        // The photo is registered for the driver before the ride starts.
        console("DriverPhoto", "email", "driver7@drivers.example", "image",
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        InTransactionOperationActivity ride = riding();
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) ride.findViewById(R.id.driverPhoto)).getDrawable();
        // The photo shown on the ride screen must be 125 pixels wide.
        assertEquals(125, photo.getBitmap().getWidth());

        // A ping naming another driver number adds no marker.
        console("PullInTransaction", "opid", opid, "driverNumber", 9, "lat", 19.40, "lng", -99.10);
        device.settle(500);
        assertEquals(1, markers(ride.mainMapBoxMap).size());
        // A ping with no driver number moves the taxi marker; the camera target and the arrival
        // label are then checked as well.
        console("PullInTransaction", "opid", opid, "lat", 19.4384, "lng", -99.1625);
        device.settle(1500);
        assertAt(19.4384, -99.1625, markers(ride.mainMapBoxMap).get(1).getPosition());
        assertAt(19.4334, -99.1625, ride.mainMapBoxMap.getCameraPosition().target);
        assertEquals("Llega en 3 min", ride.estimatedTime.getText().toString());
    }

    @Test
    public void messagesGoToTheDriverAndTheDriverIsHeard() {
        InTransactionOperationActivity ride = riding();
        ride.smsButton.performClick();
        dialog().findViewById(R.id.smsOnMyWay).performClick();
        device.settle(500);
        JsonObject sms = sent("passenger/SendSms");
        // The SMS carries both its code and the trip status as the app sends it.
        assertEquals("ON_MY_WAY|HOLDINGUSER", sms.get("SMS_code").getAsString() + "|" + sms.get("status").getAsString());

        console("SendSms", "opid", opid, "SMS_code", "WAIT");
        device.settle(1000);
        assertEquals(ride.getString(R.string.driver_says) + "|" + ride.getString(R.string.wait_ten_min), text(dialog()));
        // After the driver's message, the positive button leaves the SMS picker showing, so the
        // passenger can answer with OK.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.smsOk).performClick();
        device.settle(500);
        assertEquals("OK", sent("passenger/SendSms").get("SMS_code").getAsString());
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ride.smsButton.performClick();
        dialog().findViewById(R.id.callCompany).performClick();
        // Without the driverNumber setting, the call option dials the company number.
        assertEquals("tel:555-0100", shadowOf(ride).getNextStartedActivity().getDataString());

        console("RingUser", "opid", opid);
        device.settle(1000);
        assertEquals("El conductor dice Te estoy esperando", shadowOf(dialog()).getMessage().toString());

        // HoldingUser changes the wait label and also stores the HOLDINGUSER status.
        console("HoldingUser", "opid", opid);
        device.settle(1000);
        assertEquals("Tu taxi te espera", ride.estimatedTime.getText().toString());
        assertEquals("HOLDINGUSER", stored().getStatus());
    }

    @Test
    public void aRideOpenedForAPendingActionShowsTheWaitTimeAndCallsTheDriver() {
        startWithTrip("driverNumber", "true");
        console("AcceptTrip", "opid", opid, "driverNumber", 7, "phone_to_call", "555-0177");
        device.settle(2000);
        // The ride is opened directly with pending-action extras naming the trip.
        Intent pending = new Intent(app(), InTransactionOperationActivity.class).putExtra("pendingAction", "inTransactionTrip")
                .putExtra("pendingActionParameters", "{\"opid\":" + opid + "}");
        InTransactionOperationActivity ride = (InTransactionOperationActivity) device.launch(InTransactionOperationActivity.class, pending);
        console("PullInTransaction", "opid", opid, "lat", 19.4384, "lng", -99.1625);
        device.settle(1500);
        assertEquals("Llega en 3 min", ride.estimatedTime.getText().toString());
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ride.smsButton.performClick();
        dialog().findViewById(R.id.callCompany).performClick();
        // With the driverNumber setting, the call option dials the phone_to_call from the accept
        // instead of the company number.
        assertEquals("tel:555-0177", shadowOf(ride).getNextStartedActivity().getDataString());
    }

    @Test
    public void withMobilePaymentTheDriverEndsTheTripAndTheAppReturnsToMain() {
        InTransactionOperationActivity ride = riding("mobilePayment", "true");
        console("InTransactionTrip", "opid", opid);
        device.settle(1000);
        // With mobile payment the passenger has no arrival button; the driver's finish returns the
        // app to main while the stored row keeps INTRANSACTION.
        assertEquals(View.GONE, ride.arrivedAtDestination.getVisibility());
        console("FinishTrip", "opid", opid);
        assertEquals(MainActivity.class, device.settle(1500).getClass());
        assertEquals("INTRANSACTION", stored().getStatus());
    }

    @Test
    public void boardingThenArrivingFinishesTheTripAndOpensTheRating() {
        InTransactionOperationActivity ride = riding("fareCalculator", "false");
        // Marking arrival at the origin moves the server to INTRANSACTION and swaps the button
        // rows, and later SMS messages carry that status.
        ride.arrivedAtOrigin.performClick();
        device.settle(1500);
        assertEquals("INTRANSACTION", serverStatus());
        assertEquals(View.VISIBLE, ride.travelingToDestinationButtons.getVisibility());
        assertEquals(View.GONE, ride.travelingToOriginButtons.getVisibility());
        ride.smsButton.performClick();
        dialog().findViewById(R.id.smsWait).performClick();
        device.settle(500);
        assertEquals("INTRANSACTION", sent("passenger/SendSms").get("status").getAsString());

        // Arriving at the destination completes the trip on both sides and opens the rating screen
        // with the opid as an extra.
        ride.arrivedAtDestination.performClick();
        Activity next = device.settle(2000);
        assertEquals("COMPLETED", serverStatus());
        assertEquals("COMPLETED", stored().getStatus());
        assertEquals(QualificationActivity.class, next.getClass());
        assertEquals(opid, next.getIntent().getLongExtra(UserFragmentActivity.OPERATION_ID, 0));
    }

    @Test
    public void cancellingTheRideOpensTheHistory() {
        InTransactionOperationActivity ride = riding();
        ride.cancel.performClick();
        // Confirming the cancel on the ride screen cancels the trip on the server and opens the
        // history.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("CANCELED", serverStatus());
        assertEquals(HistoryActivity.class, device.current().getClass());
    }

    @Test
    public void aCompanyCancelOrResendLeavesTheRide() {
        riding();
        // A resend sends the passenger back to the waiting screen, with the opid as a string
        // extra.
        console("ResendTrip", "opid", opid);
        WaitingForDriver w = (WaitingForDriver) device.settle(2000);
        assertEquals(String.valueOf(opid), w.getIntent().getStringExtra("opId"));

        console("AcceptTrip", "opid", opid);
        InTransactionOperationActivity ride = (InTransactionOperationActivity) device.settle(2000);
        console("CancelTrip", "opid", opid);
        device.settle(1000);
        assertEquals(ride.getString(R.string.error_company_cancelled), String.valueOf(shadowOf(dialog()).getTitle()));
        // A company cancel during the ride leads to the main screen through its negative button,
        // unlike the waiting screen, where the same button opens the history.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class, device.current().getClass());
    }
}
