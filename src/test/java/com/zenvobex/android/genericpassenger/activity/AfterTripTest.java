/*
 * Drives the end of a trip against the server: the driver setting a fare, the passenger confirming
 * or rejecting it, paying through the gateway, rating, the app-rater prompt, and the trip pushes.
 * booked, riding and finished build a trip through the service and move it forward with console
 * commands. state and sent read back what the server recorded and what the passenger sent. Service
 * calls run on real threads, so screens and dialogs are awaited with until, on and paid, which
 * settle the device in 200 ms steps. A push is sent as a broadcast, its intent service is then run
 * by hand, and the notification it posts is read back by id 1234.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.fragment.AddCreditCardFragment;
import com.zenvobex.android.genericpassenger.fragment.CreditCard;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.notifications.DialogAppRater;
import com.zenvobex.android.genericpassenger.pushNotification.GcmIntentService;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standin.CompanyServer;
import standin.Streets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AfterTripTest extends AppTest {

    /** A logged-in passenger whose trip was accepted by driver 7; returns its opid. */
    private long booked() {
        // loggedIn only stores the session; logging in with those credentials comes before the
        // trip is created.
        loggedIn();
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
        service.login(service.credentials(), null);
        UserProtocol.TripCustomerRequest request = new UserProtocol.TripCustomerRequest();
        // Entries 0 and 3 of the street list are the origin and the destination.
        request.addressFrom = new AddressRequestInfo(address(Streets.ALL.get(0)));
        request.addressTo = new AddressRequestInfo(address(Streets.ALL.get(3)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service returns opId as a string; console commands take it as a number.
        long opid = Long.parseLong(service.createTrip(request, null).opId);
        console("AcceptTrip", "opid", opid, "driverNumber", 7);
        return opid;
    }

    /** The passenger rides in the taxi: the app opens on the trip screen. */
    private long riding() {
        long opid = booked();
        // The trip is in transaction before launch, so the splash screen opens the trip screen.
        console("InTransactionTrip", "opid", opid);
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(InTransactionOperationActivity.class, on(InTransactionOperationActivity.class).getClass());
        return opid;
    }

    private static TripAddress address(Streets.Street s) {
        TripAddress a = new TripAddress();
        a.setStreet(s.street);
        a.setStreetNumber(s.number);
        a.setLatitude(s.lat);
        a.setLongitude(s.lng);
        return a;
    }

    private static JsonObject state(long opid) {
        return console("State", "opid", opid);
    }

    /** The last message with this action that the passenger sent for the driver. */
    private static JsonObject sent(long opid, String action) {
        JsonObject found = null;
        // Keeps overwriting on each match, so the last message with that action wins; returns null
        // if none matches.
        for (com.google.gson.JsonElement m : state(opid).getAsJsonArray("passengerMessages")) {
            if (m.getAsJsonObject().get("action").getAsString().equals(action)) found = m.getAsJsonObject();
        }
        return found;
    }

    /** Settles until the condition holds: the service calls run on real threads, slower on a busy machine. */
    private Activity until(BooleanSupplier done) {
        // At most 150 steps of 200 ms, about 30 s, ending early once the condition holds; returns
        // whatever is in front, so callers check the class themselves.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) device.settle(200);
        return device.current();
    }

    private Activity on(Class<? extends Activity> type) {
        return until(() -> type.isInstance(device.current()));
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Activity click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        return device.settle(2000);
    }

    private Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return device.settle(2000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The payment dialog after the given one, once the gateway has answered (its buttons show). */
    private Dialog paid(Dialog before) {
        // A new dialog means any dialog other than the one passed: null awaits the first payment
        // result, and passing the earlier dialog skips it to wait for the retry's. After the full
        // wait the latest dialog is returned even if its buttons never show.
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d != null && d.findViewById(R.id.lyButtons) != null && d.findViewById(R.id.lyButtons).isShown();
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fareOnTheTripScreenIsConfirmedThenRated() {
        long opid = riding();
        // The amount "85.50" is shown as "85.5", the string form of the number.
        console("SetAmount", "opid", opid, "amount", "85.50");
        Activity qualification = on(QualificationActivity.class);
        assertEquals(QualificationActivity.class, qualification.getClass());
        assertEquals("El monto del viaje es MXN 85.5", shadowOf(alert()).getMessage().toString());
        assertFalse(alert().getButton(DialogInterface.BUTTON_NEGATIVE).isShown()); // fare calculator on: accept only

        // Accepting keeps the rating screen in front; the server records the confirmation later,
        // which is why the next line polls.
        assertSame(qualification, click(alert(), DialogInterface.BUTTON_POSITIVE));
        until(() -> !state(opid).get("confirmed").isJsonNull());
        // 1 records acceptance, and the operation is then COMPLETED.
        assertEquals(1, state(opid).get("confirmed").getAsInt());
        assertEquals("COMPLETED", state(opid).getAsJsonObject("operation").get("status").getAsString());

        // The good choice passes experience 2 and the trip's opId to step 2.
        Activity step2 = click(qualification, R.id.good);
        assertEquals(CalificationStep2Activity.class, step2.getClass());
        assertEquals(2, step2.getIntent().getIntExtra("experience", 0));
        assertEquals(opid, step2.getIntent().getLongExtra("opId", 0));
        assertEquals(getString(R.string.good_1), text(step2, R.id.radio1));
    }

    @Test
    public void rejectedFareWaitsForTheNewPriceThenBadTripIsRated() {
        // With the fare calculator off, the fare can also be rejected.
        System.setProperty("esetaxi.company.fareCalculator", "false");
        long opid = riding();
        console("SetAmount", "opid", opid, "amount", "120");
        Activity qualification = on(QualificationActivity.class);
        assertTrue(alert().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        // Rejecting sends ResetAmount; the server then records confirmed 0, the trip stays in
        // transaction, and a progress dialog waits for the new price.
        until(() -> sent(opid, "ResetAmount") != null);
        JsonObject state = state(opid);
        assertEquals(0, state.get("confirmed").getAsInt());
        assertEquals("INTRANSACTION", state.getAsJsonObject("operation").get("status").getAsString());
        assertEquals(getString(R.string.wait_for_price), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The new price opens a new rating screen, whose message shows 95 as "95.0".
        console("SetAmount", "opid", opid, "amount", "95");
        Activity again = until(() -> device.current() != qualification);
        assertNotSame(qualification, again);
        assertEquals("El monto del viaje es MXN 95.0", shadowOf(alert()).getMessage().toString());
        click(alert(), DialogInterface.BUTTON_POSITIVE);

        // The bad choice passes experience 1.
        Activity step2 = click(again, R.id.bad);
        assertEquals(1, step2.getIntent().getIntExtra("experience", 0));
        assertEquals(getString(R.string.bad_1), text(step2, R.id.radio1));
    }

    @Test
    public void fareAwaitingConfirmationReopensTheConfirmationAtStart() {
        // The trip is only accepted, not in transaction, when the fare arrives; launching still
        // reopens the confirmation.
        long opid = booked();
        console("SetAmount", "opid", opid, "amount", "60");
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity a = on(QualificationActivity.class);
        assertEquals(QualificationActivity.class, a.getClass());
        assertEquals(opid, a.getIntent().getLongExtra(UserFragmentActivity.OPERATION_ID, 0)); // read from "id"
        assertEquals("El monto del viaje es MXN 60.0", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void fareWithMobilePaymentOpensThePayScreenOnce() {
        System.setProperty("esetaxi.company.mobilePayment", "true");
        long opid = riding();
        // DISTANCE and TIME come with the fare; the screen adds " km" to the distance and shows
        // the time unchanged.
        console("SetAmount", "opid", opid, "amount", "85.50", "DISTANCE", "7.2", "TIME", "18 min");
        Activity pay = on(NetPayActivity.class);
        assertEquals(NetPayActivity.class, pay.getClass());
        assertEquals("85.5", text(pay, R.id.tvAmount));
        assertEquals("7.2 km", text(pay, R.id.tvDistance));
        assertEquals("18 min", text(pay, R.id.tvTime));
        assertTrue(pay.findViewById(R.id.lyAddCreditCard).isShown()); // no cards yet
        assertFalse(pay.findViewById(R.id.spCreditCard).isShown());

        // A second fare while the pay screen is open neither opens another screen nor changes the
        // amount shown.
        console("SetAmount", "opid", opid, "amount", "90");
        assertSame(pay, device.settle(2000));
        assertEquals("85.5", text(pay, R.id.tvAmount));
    }

    @Test
    public void cashPaymentIsRefusedThenAuthorisedAndOpensRating() {
        System.setProperty("esetaxi.company.mobilePayment", "true");
        long opid = riding();
        console("SetAmount", "opid", opid, "amount", "85.50");
        Activity pay = on(NetPayActivity.class);
        // Paying before choosing a method shows only a toast.
        click(pay, R.id.btnPay);
        assertEquals(getString(R.string.select_method_payment), ShadowToast.getTextOfLatestToast());

        click(pay, R.id.lyCash);
        // The reset after each test leaves the gateway declining, so this cash payment is declined
        // and only Cancel shows.
        click(pay, R.id.btnPay);
        Dialog dialog = paid(null);
        assertEquals(getString(R.string.declined_general), text(dialog, R.id.tvMessage));
        assertFalse(dialog.findViewById(R.id.btnOk).isShown());
        dialog.findViewById(R.id.btnCancel).performClick();
        device.settle(500);
        assertFalse(dialog.isShowing());

        click(pay, R.id.btnPay);
        // A second attempt is refused as well; only then does the gateway start approving.
        Dialog refused = paid(dialog);
        CompanyServer.netPayApproves = true;
        PassengerMessageHandler.instance().setActivity(null); // the socket drops and is down when the payment passes
        PassengerMessageHandler.mConnection.forceDisconnect();
        // Runs the events the drop posts while no screen is attached; attaching the pay screen
        // afterwards lets the retry's result reach it.
        shadowOf(Looper.getMainLooper()).idle();
        PassengerMessageHandler.instance().setActivity((UserFragmentActivity) pay);
        refused.findViewById(R.id.btnRetrying).performClick();
        dialog = paid(refused);
        assertEquals(getString(R.string.payment_authorised), text(dialog, R.id.tvMessage));
        JsonObject paid = sent(opid, "CreditCardPaymentCompleted");
        assertEquals("Cash", paid.get("paymentMethod").getAsString());
        // The sent amount must be exactly 85.5 (delta 0).
        assertEquals(85.5, paid.get("amount").getAsDouble(), 0);

        dialog.findViewById(R.id.btnOk).performClick();
        Activity rating = on(QualificationActivity.class);
        assertEquals(QualificationActivity.class, rating.getClass());
        assertEquals(opid, rating.getIntent().getLongExtra(UserFragmentActivity.OPERATION_ID, 0));
        assertFalse(alert() != null && alert().isShowing()); // paid: no fare to confirm
    }

    @Test
    public void cardPaymentChargesTheChosenCardAndFirstRowAddsOne() throws Exception {
        System.setProperty("esetaxi.company.mobilePayment", "true");
        long opid = riding();
        // The card carries a masked number and a token from the gateway; the service's answer
        // gives the id the payment must name.
        CreditCard card = new CreditCard().setCardNumber("4111 **** 1111").setCardHolder("Ana").setCardType("Visa");
        card.setCardToken(netPayToken("4111111111111111"));
        long cardId = PassengerServiceImpl.getInstance(app()).addCreditCard(card, null).getLong("id");
        console("SetAmount", "opid", opid, "amount", "40");
        Activity pay = on(NetPayActivity.class);
        // The card list loads after the screen opens, so the test waits for the spinner.
        until(() -> pay.findViewById(R.id.spCreditCard).isShown());
        Spinner cards = pay.findViewById(R.id.spCreditCard);
        assertTrue(cards.isShown());
        // Two rows: the saved card and row 0, which the end of the test shows opens the add-card
        // form; the card is selected first.
        assertEquals(2, cards.getCount());
        assertEquals("Ana", ((CreditCard) cards.getSelectedItem()).getCardHolder());

        CompanyServer.netPayApproves = true;
        click(pay, R.id.btnPay);
        assertEquals(getString(R.string.payment_authorised), text(paid(null), R.id.tvMessage));
        JsonObject paid = sent(opid, "CreditCardPaymentCompleted");
        assertEquals("CreditCard", paid.get("paymentMethod").getAsString());
        assertEquals(cardId, paid.get("ccId").getAsLong());
        assertEquals(6, paid.get("orderId").getAsString().length()); // the gateway's AuthCode

        // Choosing row 0 replaces the pay content with AddCreditCardFragment.
        cards.setSelection(0);
        device.settle(500);
        assertTrue(((NetPayActivity) pay).getSupportFragmentManager().findFragmentById(R.id.netPayContent) instanceof AddCreditCardFragment);
    }

    /** Registers a card at the NetPay gateway as the card screen does, and returns its token. */
    private static String netPayToken(String number) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("esetaxi.netpay.url")).openConnection();
        c.setDoOutput(true);
        // The body is form-encoded by hand; card number, expiry 12/39 and CVV contain no
        // characters that need encoding.
        c.getOutputStream().write(("ResourceName=CustomerRegistration&CardNumber=" + number + "&ExpDate=12/39&CVV2=123").getBytes());
        // Reading a header is what sends the request and reads the response; the token comes from
        // the CardToken header.
        String token = c.getHeaderField("CardToken");
        c.disconnect();
        return token;
    }

    private long finished() {
        long opid = booked();
        console("FinishTrip", "opid", opid);
        return opid;
    }

    private Activity ratingScreen(long opid, int experience) {
        // Opens step 2 directly, with the extras the rating screen passes: experience and opId.
        Intent intent = new Intent(app(), CalificationStep2Activity.class).putExtra("experience", experience).putExtra("opId", opid);
        return device.launch(CalificationStep2Activity.class, intent);
    }

    private Activity rate(Activity step2, int radio) {
        RadioGroup options = step2.findViewById(R.id.options);
        // The send button is the third child of the options' parent.
        options.check(radio);
        ((ViewGroup) options.getParent()).getChildAt(2).performClick(); // send
        // Done once another screen is in front, or once an alert that is not a progress dialog is
        // showing, such as the app rater.
        return until(() -> device.current() != step2 || alert().isShowing() && !(alert() instanceof ProgressDialog));
    }

    @Test
    public void goodRatingSendsFiveToEightAndOffersTheAppRater() {
        long opid = finished();
        Activity step2 = rate(ratingScreen(opid, 2), R.id.radio2);
        // With experience 2 the options send 4 plus their number: radio2 gives 6, radio3 gives 7.
        assertEquals(6, state(opid).get("rating").getAsInt());
        assertEquals(getString(R.string.thanks_for_rating), ShadowToast.getTextOfLatestToast());
        AlertDialog rater = alert();
        assertEquals(getString(R.string.app_rater_message), shadowOf(rater).getMessage().toString());
        assertSame(step2, device.current());

        // The neutral button (later) opens MainActivity and keeps the rater enabled.
        assertEquals(MainActivity.class, click(rater, DialogInterface.BUTTON_NEUTRAL).getClass()); // later
        assertTrue(DialogAppRater.isRater(app()));
    }

    @Test
    public void appRaterRemembersRateAndNever() {
        long opid = finished();
        rate(ratingScreen(opid, 2), R.id.radio4);
        // Rating now starts two activities in order: MainActivity, then the store page for this
        // package; the rater is then switched off.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
        assertFalse(DialogAppRater.isRater(app()));

        // Clearing the rater's preferences enables it again, so the never button can be tested.
        app().getSharedPreferences("app_rater", Context.MODE_PRIVATE).edit().clear().commit();
        rate(ratingScreen(opid, 2), R.id.radio1);
        assertEquals(MainActivity.class, click(alert(), DialogInterface.BUTTON_NEGATIVE).getClass());
        assertFalse(DialogAppRater.isRater(app()));
        // After never, rating goes straight to MainActivity with no prompt; radio3 sends 7.
        assertEquals(MainActivity.class, rate(ratingScreen(opid, 2), R.id.radio3).getClass()); // not offered again
        assertEquals(7, state(opid).get("rating").getAsInt());
    }

    @Test
    public void badRatingSendsOneToFourAndFailureReturnsToMain() {
        long opid = finished();
        // With experience 1 the option's number is sent as is: radio3 gives 3.
        assertEquals(MainActivity.class, rate(ratingScreen(opid, 1), R.id.radio3).getClass());
        assertEquals(3, state(opid).get("rating").getAsInt());

        ShadowToast.reset();
        // An unknown opid makes the rating fail: the app returns to MainActivity with no thanks
        // toast, and the stored rating stays 3.
        assertEquals(MainActivity.class, rate(ratingScreen(opid + 1000, 2), R.id.radio1).getClass());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(3, state(opid).get("rating").getAsInt());
    }

    /** A GCM push as Google's service delivers it: the socket message wrapped twice. */
    private Notification push(String socketMessage) {
        // The socket message is placed, as a string, in the "message" property of an outer object,
        // and that JSON becomes the intent's "message" extra.
        JsonObject outer = new JsonObject();
        outer.addProperty("message", socketMessage);
        return push("pushOperationMessage", outer.toString());
    }

    private Notification push(String action, String message) {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", action).putExtra("message", message);
        // The broadcast uses the GCM receive action; idling the main looper runs the receiver,
        // which starts GcmIntentService.
        app().sendBroadcast(receive);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the service is built and run by hand with
        // the recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification with id 1234, or null when the push posted none.
        return shadowOf(nm).getNotification(1234);
    }

    @Test
    public void aCancelOverTheSocketClearsThePush() {
        long opid = riding();
        // The cancel push posts a notification; the cancel that then arrives over the socket must
        // remove it.
        assertNotNull(push("{\"action\":\"company/CancelTrip\",\"opid\":" + opid + "}"));
        console("CancelTrip", "opid", opid);
        device.settle(1000);
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234));
    }

    @Test
    public void fareByPushNotifiesAndTapOpensTheConfirmation() {
        loggedIn();
        // The amount uses a comma, "85,50", and the confirmation still shows 85.5; tapping the
        // notification opens the splash screen.
        Notification n = push("{\"action\":\"driver/SetAmount\",\"opid\":42,\"amount\":\"85,50\"}");
        assertEquals(getString(R.string.confirm_amount), n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        device.launch(SplashActivity.class, tap);
        Activity a = on(QualificationActivity.class);
        assertEquals(QualificationActivity.class, a.getClass());
        assertEquals(42, a.getIntent().getLongExtra(UserFragmentActivity.OPERATION_ID, 0));
        assertEquals("El monto del viaje es MXN 85.5", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void pushTextsAndFinishTripPush() {
        loggedIn();
        // RingUser and unknown actions post no notification.
        assertNull(push("{\"action\":\"driver/RingUser\",\"opid\":5}"));
        assertNull(push("{\"action\":\"driver/Unknown\",\"opid\":5}"));
        assertEquals(getString(R.string.trip_canceled), push("{\"action\":\"company/CancelTrip\",\"opid\":5}").extras.getString(Notification.EXTRA_TEXT));
        Notification finish = push("{\"action\":\"company/FinishTrip\",\"opid\":5}");
        assertEquals(getString(R.string.trip_finished), finish.extras.getString(Notification.EXTRA_TEXT));

        device.launch(SplashActivity.class, shadowOf(finish.contentIntent).getSavedIntent());
        Activity a = on(QualificationActivity.class);
        assertEquals(QualificationActivity.class, a.getClass()); // no amount: rated without a fare to confirm
        assertEquals(5, a.getIntent().getLongExtra(UserFragmentActivity.OPERATION_ID, 0));
        assertNull(alert());
    }

    @Test
    public void scheduledTripPushAsksToTakeOrDiscardTheNextTrip() {
        loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        on(MainActivity.class);
        // The trip is set for two days ahead from street 2, then created from CreateTripActivity.
        Trip.getInstance().setAddressFrom(address(Streets.ALL.get(2)));
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        Trip.getInstance().setProgrammedDate(when.getTime());
        ((CreateTripActivity) device.launch(CreateTripActivity.class, new Intent())).create.performClick();
        on(MainActivity.class);
        ProgrammedTripDataSource programmed = new ProgrammedTripDataSource(app());
        programmed.open();
        // The next programmed trip in local storage is the one just created.
        TripDto kept = programmed.getNextProgrammedTrip();
        programmed.close();

        // This action's message is the JSON itself, sent without the socket wrapping.
        Notification n = push("delayOperationPush", "{\"opid\":" + kept.getId() + "}");
        assertEquals("Hay un viaje programado, se le enviara un taxi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        device.launch(SplashActivity.class, tap);
        on(MainActivity.class);
        assertEquals("¿Pedir tu viaje programado desde Avenida Juárez 70 ?", shadowOf(alert()).getMessage().toString());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(getString(R.string.programmed_trip_alert_toast), ShadowToast.getTextOfLatestToast());
        // Accepting schedules an alarm whose intent opens WaitingForDriver with the trip id as the
        // string extra opId.
        Intent fires = shadowOf(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WaitingForDriver.class.getName(), fires.getComponent().getClassName());
        assertEquals(kept.getId().toString(), fires.getStringExtra("opId"));

        programmed.open();
        // A second programmed trip, 902, is stored, and the next launch asks about it.
        programmed.createTrip(new TripDto().setId(902L).setPlaceFrom("Calle Dos").setPlaceFromStreetNumber("2").setProgrammedDate("2030-01-02 10:00:00"));
        programmed.close();
        device.launch(SplashActivity.class, tap);
        on(MainActivity.class);
        assertEquals("¿Pedir tu viaje programado desde Calle Dos 2?", shadowOf(alert()).getMessage().toString());
        // Discarding removes trip 902; the accepted trip stays PROGRAMMED in the trip table, and
        // no programmed trip remains.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);

        TripDataSource trips = new TripDataSource(app());
        trips.open();
        assertEquals("PROGRAMMED", trips.getTripDtoById(kept.getId().toString()).getStatus());
        assertNull(trips.getTripDtoById("902"));
        trips.close();
        programmed.open();
        assertNull(programmed.getNextProgrammedTrip());
        programmed.close();
    }

    private static String getString(int id) {
        return app().getString(id);
    }
}
