/*
 * Drives the passenger booking flow end to end under Robolectric. The tests place fake location
 * fixes, launch screens, click their views and let time pass with device.settle. They then check
 * what the screens show, the shared Trip.getInstance() state, the local trip stores, and the
 * backend's state for an operation id read through console. Trip.getInstance(), the system
 * properties read at login and the latest toast or dialog are shared between steps. For that
 * reason each test either starts from main() or calls loginNow() before it opens a booking screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends AppTest {
    /**
     * Three nearby points used as pickup, drag targets and search hits; index 0 is latitude and
     * index 1 longitude, the order that fix, place and dragTo read.
     */
    private static final double[] MADERO = {19.4336, -99.1390}, DONCELES = {19.4365, -99.1365}, REGINA = {19.4280, -99.1340};
    /**
     * The full address expected when the Madero pickup is confirmed with a blank number: the blank
     * becomes "s/n" and the locality parts follow the street.
     */
    private static final String MADERO_SN = "Calle Madero s/n, Cuauhtémoc, Ciudad de México";

    /**
     * Sets the same point as the last known location of both the network and the GPS provider, so
     * either provider the app asks returns it. Each fix is stamped with the current time, and a
     * later call replaces the earlier fix.
     */
    private static void fix(double[] at) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    /** The app started with a stored session and a location fix: it logs in and shows the map. */
    private MainActivity main(double[] at) {
        // The order matters: the session, the permissions and the fix are all in place before the
        // splash screen is launched. The launch result is cast to MainActivity, so device.launch
        // returns the screen reached after the splash.
        loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Global.permissionsPassenger);
        fix(at);
        return (MainActivity) device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Logs the stored passenger in with the company's current settings, without the screens. */
    private static PassengerServiceImpl loginNow() {
        // Logs in with the stored email, a fixed password and the company value from Settings,
        // with no callback. Tests that change system properties call this afterwards so the login
        // reads the new values. The service is returned so a test can edit its credentials, as
        // createChecksTheTripInOrder does.
        String email = loggedIn();
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
        service.login(new Credentials(email, "secret1", Settings.COMPANY.getRtaxi(app())), null);
        return service;
    }

    private CreateTripActivity createTrip() {
        return (CreateTripActivity) device.launch(CreateTripActivity.class, new Intent());
    }

    /**
     * Sets only the street and the coordinates, leaving the other address parts empty. A trip
     * placed this way stores just the street as its place, as scheduleTheTrip shows with "Calle
     * Madero 4".
     */
    private static void place(TripAddress end, String street, double[] at) {
        end.setStreet(street);
        end.setLatitude(at[0]);
        end.setLongitude(at[1]);
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /**
     * The dialog shown most recently by any screen; tests compare its identity to tell whether a
     * click opened a new one.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The address button, the number typed in its dialog, OK. */
    private Object confirmOnMap(MainActivity main, String number) {
        // The click must come first, because the number field lives in the dialog that this click
        // opens.
        main.addressButton.performClick();
        ((EditText) dialog().findViewById(R.id.number)).setText(number);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Callers cast the result to CreateTripActivity, the screen the confirmed address leads
        // to.
        return device.settle(1000);
    }

    private void dragTo(MainActivity main, double[] at) {
        // Moves the camera the way a drag would, with no waiting. The caller's settle decides
        // whether the debounced address lookup has run yet.
        main.mainMapBoxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(at[0], at[1]), 15));
    }

    private static Intent search(String query) {
        // The search intent that both MainActivity and ChooseAddressActivity take through
        // onNewIntent.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static String row(ListView list, int position, int line) {
        // Builds the row afresh with no view to recycle and reads one of its text lines by id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
    }

    // ---- pick the pickup on the map ----

    @Test
    public void pickThePickupOnTheMap() throws Exception {
        MainActivity main = main(MADERO);
        // The how-to overlay shows on the first launch through the splash;
        // howToShowsOnceAndBackAsksBeforeExiting checks that it stays hidden afterwards.
        assertEquals(View.VISIBLE, main.lytHowTo.getVisibility());
        assertEquals("Calle Madero 4", main.calle.getText().toString());
        ((Address) field(MainActivity.class, "addressLocation").get(main)).setCountryCode(null); // the geocoder gave none
        // Tapping the address opens the edit dialog, prefilled with the street and number split
        // from the looked-up text.
        main.addressBackground.performClick();
        assertEquals("Calle Madero", ((TextView) dialog().findViewById(R.id.street)).getText().toString());
        assertEquals("4", ((TextView) dialog().findViewById(R.id.number)).getText().toString());
        // A single space as the number ends up as "s/n" in the stored and displayed pickup, which
        // is MADERO_SN.
        CreateTripActivity create = (CreateTripActivity) confirmOnMap(main, " ");
        assertEquals(MADERO_SN, Trip.getInstance().getAddressFrom().fullAddress());
        assertEquals(MADERO[0], Trip.getInstance().getAddressFrom().getLatitude(), 1e-9);
        assertEquals(MADERO_SN, create.addressFrom.getText().toString());
    }

    @Test
    public void mapLooksUpOnlyAfterASecondWithoutMovesAndHomesOnTheFix() {
        MainActivity main = main(MADERO);
        dragTo(main, DONCELES);
        // Right after a move the label reads "searching", and the address button opens no dialog
        // until a lookup finishes.
        assertEquals(text(R.string.searching), main.calle.getText().toString());
        AlertDialog before = dialog();
        main.addressButton.performClick();
        assertSame(before, dialog());
        device.settle(500);
        // The second move, 500 ms after the first, restarts the wait.
        dragTo(main, REGINA);
        device.settle(700);
        // 1200 ms after the first move but only 700 ms after the second, so still no lookup.
        assertEquals(text(R.string.searching), main.calle.getText().toString());
        device.settle(800);
        // At 1500 ms after the last move the lookup has run, so the delay counts from the latest
        // move, not from the first.
        assertEquals("Calle Regina 25", main.calle.getText().toString());

        // The current-position button centres the camera on the fix, and the address follows once
        // the same idle delay has passed.
        main.currentPosition.performClick();
        assertEquals(MADERO[0], main.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);
        device.settle(1500);
        assertEquals("Calle Madero 4", main.calle.getText().toString());
    }

    @Test
    public void howToShowsOnceAndBackAsksBeforeExiting() {
        main(MADERO);
        // A second launch straight to the map, without the splash, keeps the how-to hidden.
        MainActivity again = (MainActivity) device.launch(MainActivity.class, new Intent());
        assertFalse(again.lytHowTo.getVisibility() == View.VISIBLE);
        Trip.getInstance().setComments("kept until exit");
        again.onBackPressed();
        assertEquals(text(R.string.do_you_want_to_exit), shadowOf(dialog()).getMessage().toString());
        // Declining the exit keeps the screen open and leaves the shared trip as it was.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.settle(100);
        assertFalse(again.isFinishing());
        assertEquals("kept until exit", Trip.getInstance().getComments());
        again.onBackPressed();
        // Confirming the exit finishes the screen and resets the shared trip, so its comments read
        // empty.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle(100);
        assertTrue(again.isFinishing());
        assertEquals("", Trip.getInstance().getComments());
    }

    // ---- search an address ----

    @Test
    public void searchAnAddressAndPickOneOfSeveral() {
        MainActivity main = main(MADERO);
        // "Reforma" has two matches, so the search opens the chooser list instead of moving the
        // map.
        main.onNewIntent(search("Reforma"));
        ChooseAddressActivity chooser = (ChooseAddressActivity) device.settle(1000);
        ListView list = (ListView) chooser.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paseo de la Reforma 222", row(list, 0, R.id.firstLine));
        assertEquals("Cuauhtémoc, México, MX", row(list, 0, R.id.secondLine));

        // A new search inside the chooser refills the same list in place, here down to a single
        // row.
        chooser.onNewIntent(search("Calle Reforma"));
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking a row returns to the map with that address set as the pickup, including its
        // coordinates.
        main = (MainActivity) device.settle(1000);
        assertEquals("Calle Reforma 15", main.calle.getText().toString());
        assertEquals("Calle Reforma 15", Trip.getInstance().getAddressFrom().fullAddress());
        assertEquals(19.35, Trip.getInstance().getAddressFrom().getLatitude(), 1e-9);
        // only the map shown now listens to the device's location
        List<LocationListener> listening = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getRequestLocationUpdateListeners();
        // After the chooser closes, its controller no longer receives location updates, and
        // exactly one map updater does.
        assertFalse(listening.stream().anyMatch(l -> l instanceof ChooseAddressActivityController));
        assertEquals(1, listening.stream().filter(l -> l instanceof MainActivity.LocationUpdater).count());
    }

    @Test
    public void searchFindsNoneOrOneWithinADegreeOfTheFix() {
        MainActivity main = main(REGINA);
        // No match at all gives the not-found toast.
        main.onNewIntent(search("Insurgentes Norte"));
        assertEquals(text(R.string.address_not_found), ShadowToast.getTextOfLatestToast());

        // A single match near the fix skips the chooser and moves the map straight to that
        // address.
        main.onNewIntent(search("Donceles"));
        assertEquals("Calle Donceles 30", main.calle.getText().toString());
        assertEquals(DONCELES[0], main.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);

        ShadowToast.reset();
        // With the fix moved several degrees of longitude away, the same Madero search finds
        // nothing nearby and the map stays in front.
        fix(new double[]{20.67, -103.35});
        main.onNewIntent(search("Madero"));
        assertEquals(text(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
        assertSame(main, device.current());

        ShadowToast.reset();
        // Still not found, so the search window built around this fix does not reach the Madero
        // point near longitude -99.
        fix(new double[]{19.43, 179.6}); // a degree around it passes longitude 180
        main.onNewIntent(search("Madero"));
        assertEquals(text(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
    }

    // ---- leave the app and come back ----

    @Test
    public void awayTheMapChecksNothingAndBackItPingsItsPlaceAgain() throws Exception {
        MainActivity main = main(MADERO);
        TripAddress from = new TripAddress();
        place(from, "Calle Madero", MADERO);
        // A programmed trip request made directly on the service. Its opId keys the backend state,
        // which should then carry the passenger's position.
        UserProtocol.TripCustomerRequest later = new UserProtocol.TripCustomerRequest();
        later.addressFrom = new AddressRequestInfo(from);
        later.executionTime = "2030-01-02 10:30:00";
        String opid = PassengerServiceImpl.getInstance(app()).programmedTrip(later, null, null).opId;
        // After a little over ten seconds the map has sent its centre, which is close to the
        // Madero fix.
        device.settle(10500);
        assertEquals(MADERO[0], console("State", "opid", opid).get("passengerLat").getAsDouble(), 1e-3);

        // While away, the network is cut and more than ten seconds pass.
        device.leave();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The static flag still holds its last value, so no connectivity check ran in that time.
        assertTrue((Boolean) field(UserFragmentActivity.class, "lastIsInternetAvailable").get(null)); // not checked while away
        // The network is restored before coming back so that the next position update can be sent.
        shadowOf(cm).setActiveNetworkInfo(online);

        device.comeBack();
        // Back in the app, the pings resume with the new map centre, Donceles.
        dragTo(main, DONCELES);
        device.settle(11000);
        assertEquals(DONCELES[0], console("State", "opid", opid).get("passengerLat").getAsDouble(), 1e-3);
    }

    // ---- destination ----

    @Test
    public void chooseTheDestinationOnTheMap() {
        CreateTripActivity create = (CreateTripActivity) confirmOnMap(main(MADERO), "4");
        // Tapping the destination opens the map in destination mode, with its own title, label,
        // visible marker and destination icon.
        create.addressTo.performClick();
        MainActivity main = (MainActivity) device.settle(1000);
        assertEquals(text(R.string.search_destination), main.getSupportActionBar().getTitle());
        assertEquals(text(R.string.destination_address), main.addressText.getText().toString());
        assertEquals(View.VISIBLE, main.searchMarker.getVisibility());
        assertEquals(R.drawable.ic_map_destination, shadowOf(main.addressButton.getDrawable()).getCreatedFromResId());
        // Back from destination mode returns to the booking screen.
        main.onBackPressed();
        create = (CreateTripActivity) device.settle(1000);

        // The destination row opens the same map mode as the destination text.
        create.addressToLinear.performClick();
        main = (MainActivity) device.settle(1000);
        dragTo(main, DONCELES);
        // Waits past the one-second lookup delay so the dialog is prefilled with the Donceles
        // address.
        device.settle(1500);
        create = (CreateTripActivity) confirmOnMap(main, "30");
        assertEquals("Calle Donceles 30, Cuauhtémoc, Ciudad de México", create.addressTo.getText().toString());
        assertEquals(DONCELES[1], Trip.getInstance().getAddressTo().getLongitude(), 1e-9);
        // Choosing the destination leaves the pickup that was confirmed earlier unchanged.
        assertEquals("Calle Madero 4, Cuauhtémoc, Ciudad de México", Trip.getInstance().getAddressFrom().fullAddress());
    }

    // ---- options ----

    @Test
    public void chooseOptions() {
        loginNow();
        // Requires a logged-in session but no map; the options screen opens from its text.
        createTrip().optionsText.performClick();
        CreateTripOptionsActivity options = (CreateTripOptionsActivity) device.settle(1000);
        // Each option is toggled through a different view, such as its row, image, text or the
        // check itself, and all four count.
        options.layoutPet.performClick();
        options.imageLuggage.performClick();
        options.textAirport.performClick();
        options.vip.performClick();
        options.create.performClick();
        // Create returns to the booking screen and writes the four flags to the shared trip,
        // leaving the rest false.
        assertEquals(CreateTripActivity.class, device.settle(1000).getClass());
        Trip trip = Trip.getInstance();
        assertTrue(trip.getPet() && trip.getLuggage() && trip.getAirport() && trip.getVIP());
        assertFalse(trip.getMessaging() || trip.getInvoice() || trip.getSmoker());

        ((CreateTripActivity) device.current()).optionsArrow.performClick();
        options = (CreateTripOptionsActivity) device.settle(1000);
        assertTrue(options.pet.isChecked() && options.luggage.isChecked() && options.airport.isChecked() && options.vip.isChecked());
        assertFalse(options.invoice.isChecked());
    }

    @Test
    public void messagingClearsAndExcludesTheOtherOptions() {
        loginNow();
        createTrip().optionsLinearLayout.performClick();
        CreateTripOptionsActivity options = (CreateTripOptionsActivity) device.settle(1000);
        options.layoutPet.performClick();
        // Turning messaging on clears an option already chosen.
        options.textMessaging.performClick();
        assertTrue(options.messaging.isChecked());
        assertFalse(options.pet.isChecked());
        // While messaging is on, other options are refused with a toast, and the invoice check
        // stays unchecked as well.
        options.layoutAirport.performClick();
        assertFalse(options.airport.isChecked());
        assertEquals(text(R.string.invalid_option_for_messaging), ShadowToast.getTextOfLatestToast());
        options.invoice.performClick();
        assertFalse(options.invoice.isChecked());
        // Back, not only create, keeps the choices in the shared trip.
        options.onBackPressed();
        device.settle(1000);
        assertTrue(Trip.getInstance().getMessaging());
        assertFalse(Trip.getInstance().getPet() || Trip.getInstance().getAirport() || Trip.getInstance().getInvoice());
    }

    // ---- date ----

    @Test
    public void chooseTheDate() {
        loginNow();
        createTrip().bookingText.performClick();
        ProgrammedTripActivity date = (ProgrammedTripActivity) device.settle(1000);
        date.datePicker.updateDate(2031, Calendar.MARCH, 9);
        date.timePicker.setHour(7);
        date.timePicker.setMinute(5);
        date.findViewById(R.id.ok).performClick();
        CreateTripActivity create = (CreateTripActivity) device.settle(1000);
        // The booking text shows day/month/year and hour:minute, zero padded, and the trip keeps
        // the same moment.
        assertEquals("09/03/2031 07:05", create.bookingText.getText().toString());
        Calendar when = Calendar.getInstance();
        when.setTime(Trip.getInstance().getProgrammedDate());
        assertEquals(2031, when.get(Calendar.YEAR));
        assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
    }

    // ---- fare ----

    @Test
    public void fareOfTheTrip() {
        // With this property set to "false" the amount is worked out on opening the booking
        // screen, because both ends of the trip are placed.
        System.setProperty("esetaxi.company.fareCalculator", "false");
        loginNow();
        place(Trip.getInstance().getAddressFrom(), "Calle Madero 4", MADERO);
        place(Trip.getInstance().getAddressTo(), "Calle Regina 25", REGINA);
        CreateTripActivity create = createTrip();
        Double amount = Trip.getInstance().getAmount();
        assertTrue(amount != null && amount > 0);
        // The shown fare is the amount prefixed with "MXN ".
        assertEquals("MXN " + amount, create.costDisplay.getText().toString());
    }

    @Test
    public void fareTextFollowsTheCurrencyAndTheFareCalculator() {
        place(Trip.getInstance().getAddressFrom(), "Calle Madero 4", MADERO);
        place(Trip.getInstance().getAddressTo(), "Calle Regina 25", REGINA);
        System.setProperty("esetaxi.company.fareCalculator", "false");
        // Both a currency word and an empty currency give the "$ " prefix once the login reads
        // them.
        for (String currency : new String[]{"PESOS", ""}) {
            System.setProperty("esetaxi.company.currency", currency);
            loginNow();
            CharSequence shown = createTrip().costDisplay.getText();
            assertEquals("$ " + Trip.getInstance().getAmount(), shown.toString());
        }
        // The amount is cleared first so the null checked below comes from this run only.
        Trip.getInstance().setAmount(null);
        System.clearProperty("esetaxi.company.fareCalculator");
        loginNow();
        // Without the property no amount is calculated and the fare reads "--".
        assertEquals("--", createTrip().costDisplay.getText().toString());
        assertNull(Trip.getInstance().getAmount());

        // With the property back but no destination street, the fare text is empty and there is
        // still no amount.
        Trip.getInstance().getAddressTo().setStreet(null);
        System.setProperty("esetaxi.company.fareCalculator", "false");
        loginNow();
        assertEquals("", createTrip().costDisplay.getText().toString());
        assertNull(Trip.getInstance().getAmount());
    }

    // ---- order the trip ----

    @Test
    public void orderTheTrip() {
        CreateTripActivity create = (CreateTripActivity) confirmOnMap(main(MADERO), "4");
        create.comments.setText("Portón verde");
        // The floor typed in piso is sent as the pickup's floor.
        create.piso.setText("2");
        create.create.performClick();
        // Create goes to the waiting screen, which gets the new operation id as the "opId" extra.
        WaitingForDriver waiting = (WaitingForDriver) device.settle(2000);
        String opId = waiting.getIntent().getStringExtra("opId");

        TripDataSource store = new TripDataSource(app());
        store.open();
        // The local store keeps the trip as PENDING, with the full pickup address and its latitude
        // as text.
        TripDto stored = store.getTripDtoById(opId);
        store.close();
        assertEquals("PENDING", stored.getStatus());
        assertEquals("Calle Madero 4, Cuauhtémoc, Ciudad de México", stored.getPlaceFrom());
        assertEquals(String.valueOf(MADERO[0]), stored.getPlaceFromLatitude());
        assertEquals(MADERO[1], waiting.mainMapBoxMap.getCameraPosition().target.getLongitude(), 1e-9);

        // The backend holds the same operation with the comments, floor, coordinates and messaging
        // off.
        JsonObject op = console("State", "opid", opId).getAsJsonObject("operation");
        assertEquals("PENDING", op.get("status").getAsString());
        assertEquals("Portón verde", op.get("comments").getAsString());
        assertEquals("2", op.getAsJsonObject("placeFrom").get("floor").getAsString());
        assertEquals(MADERO[0], op.getAsJsonObject("placeFrom").get("lat").getAsDouble(), 1e-9);
        assertFalse(op.getAsJsonObject("options").get("messaging").getAsBoolean());
    }

    @Test
    public void createChecksTheTripInOrder() {
        PassengerServiceImpl service = loginNow();
        // Operations sent so far, counted so the end of the test can show that no failed check
        // sent anything.
        int sent = console("State").getAsJsonArray("operations").size();
        CreateTripActivity create = createTrip();
        create.create.performClick();
        // The empty pickup is checked first.
        assertEquals(text(R.string.form_error_empty_address_from), String.valueOf(create.addressFrom.getError()));

        Trip trip = Trip.getInstance();
        place(trip.getAddressFrom(), "Calle Madero 4", MADERO);
        // The first flag turns on the messaging rules, which need a destination next.
        trip.setOptions(true, false, false, false, false, false, false, false, false);
        create.create.performClick();
        assertEquals(text(R.string.form_error_empty_address_to_with_messaging), String.valueOf(create.addressTo.getError()));

        place(trip.getAddressTo(), "Calle Regina 25", REGINA);
        create.create.performClick();
        // With a destination, messaging still needs comments.
        assertEquals(text(R.string.form_error_empty_comments_to_with_messaging), String.valueOf(create.comments.getError()));

        trip.setOptions(false, false, false, false, false, false, false, false, false);
        trip.getAddressTo().setStreet(null);
        // The old error is cleared so the check below sees only the one set by this click.
        create.addressTo.setError(null);
        // With messaging off, a required destination from the login credentials still blocks an
        // empty one.
        service.credentials().hasDestinationRequired = true;
        create.create.performClick();
        assertEquals(text(R.string.form_error_empty_address_to), String.valueOf(create.addressTo.getError()));
        // Every check leaves the booking screen in front.
        assertSame(create, device.settle(1000));
        assertEquals(sent, console("State").getAsJsonArray("operations").size());
    }

    @Test
    public void aRefusedBookingShowsTheErrorAndClearsTheTrip() {
        loginNow();
        // A street with no coordinates is the pickup the backend refuses.
        Trip.getInstance().getAddressFrom().setStreet("Calle sin lugar");
        Trip booked = Trip.getInstance();
        CreateTripActivity create = createTrip();
        create.comments.setText("x");
        // Done on the comments keyboard submits the trip just as the create button does.
        create.comments.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertSame(create, device.settle(2000));
        assertEquals(text(R.string.error_create_trip_invalid_address), shadowOf(dialog()).getMessage().toString());
        // After the refusal, the shared trip is replaced by a new one with an empty pickup.
        assertNotSame(booked, Trip.getInstance());
        assertEquals("", Trip.getInstance().getAddressFrom().fullAddress());
    }

    // ---- schedule the trip ----

    @Test
    public void scheduleTheTrip() {
        loginNow();
        Trip trip = Trip.getInstance();
        place(trip.getAddressFrom(), "Calle Madero 4", MADERO);
        place(trip.getAddressTo(), "Calle Regina 25", REGINA);
        trip.setOptions(false, true, false, false, false, false, false, false, false);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        // A date two days ahead makes the booking a programmed trip rather than one for now.
        trip.setProgrammedDate(when.getTime());
        createTrip().create.performClick();
        // A programmed booking returns to the map with a toast instead of opening the waiting
        // screen.
        assertEquals(MainActivity.class, device.settle(2000).getClass());
        assertEquals(text(R.string.programmed_trip_alert_toast), ShadowToast.getTextOfLatestToast());

        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(app());
        programmed.open();
        // The local programmed store and the backend both hold the trip, the backend as
        // PROGRAMMED.
        TripDto kept = programmed.getNextProgrammedTrip();
        programmed.close();
        assertEquals("Calle Madero 4", kept.getPlaceFrom());
        assertEquals("PROGRAMMED", console("State", "opid", kept.getId()).getAsJsonObject("operation").get("status").getAsString());

        ScheduledActivity scheduled = (ScheduledActivity) device.launch(ScheduledActivity.class, new Intent());
        // The scheduled list shows that one trip with its pickup street.
        assertEquals(1, scheduled.list.getAdapter().getCount());
        assertEquals("Calle Madero 4", ((HistoryItem) scheduled.list.getAdapter().getItem(0)).getPlaceFrom().getStreet());

        // The next trip starts empty and is ordered now.
        Trip next = Trip.getInstance();
        // The shared trip was reset after programming, so the earlier destination, date and flags
        // are gone.
        assertEquals("", next.getAddressTo().fullAddress());
        assertNull(next.getProgrammedDate());
        assertFalse(next.getPet());
        place(next.getAddressFrom(), "Calle Donceles 30", DONCELES);
        // A pickup alone is enough to order now, and the backend lists that operation as PENDING.
        createTrip().create.performClick();
        String opId = device.settle(2000).getIntent().getStringExtra("opId");
        assertEquals("PENDING", console("State", "opid", opId).getAsJsonObject("operation").get("status").getAsString());
    }
}
