/*
 * Robolectric tests for the trip history and scheduled-trip screens. Trips are booked through the
 * app's passenger service and, when immediate, completed through the test console. Each screen is
 * then opened from its sidebar row, and the tests check the adapter rows, the empty label, paging,
 * the detail screen and the resend dialog. Small helpers read a row's text and icon resource id
 * through getView and Robolectric shadows, so a row can be checked without being on screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;
import com.technorides.common.users.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import standin.Streets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {
    /**
     * Streets are picked by index from the shared list; JUAREZ is the destination for most
     * bookings.
     */
    private static final Streets.Street REFORMA = Streets.ALL.get(0), JUAREZ = Streets.ALL.get(2), MADERO = Streets.ALL.get(4);

    /** Books a trip through the app's service (no destination when to is null); a regular one the driver then completes. */
    private static long book(Streets.Street from, Streets.Street to, String executionTime) {
        PassengerServiceImpl s = PassengerServiceImpl.getInstance(app());
        // Logs in with the stored credentials only when there is no session yet, so repeated
        // bookings in one test reuse the same session.
        if (s.session() == null) s.login(s.credentials(), null);
        UserProtocol.TripCustomerRequest trip = new UserProtocol.TripCustomerRequest();
        trip.addressFrom.jsonAddressToServer = place(from);
        // A null destination goes to the server as an empty JSON object, which the detail screen
        // later shows as dashes.
        trip.addressTo.jsonAddressToServer = to == null ? "{}" : place(to);
        trip.executionTime = executionTime;
        // A null executionTime books an immediate trip through createTrip, and any other value
        // schedules one through programmedTrip; both return opId as a string.
        long id = Long.parseLong(executionTime == null ? s.createTrip(trip, null).opId : s.programmedTrip(trip, null, null).opId);
        // Only immediate trips get an amount and are finished, so they become past trips with a
        // price of 85.5, shown as MXN85.5 in the detail. Scheduled trips stay upcoming.
        if (executionTime == null) {
            console("SetAmount", "opid", id, "amount", 85.5);
            console("FinishTrip", "opid", id);
        }
        return id;
    }

    private static String place(Streets.Street s) {
        // Locale.ROOT keeps a dot as the decimal separator, so the coordinates stay valid JSON
        // numbers under any default locale; %f prints six decimals, so 19.4326 becomes 19.432600.
        return String.format(Locale.ROOT, "{\"street\":\"%s\",\"streetNumber\":\"%s\",\"lat\":%f,\"lng\":%f}", s.street, s.number, s.lat, s.lng);
    }

    /** The main screen, then the sidebar row, as the passenger gets there. */
    private Activity openFromSidebar(Sidebar.Item item) {
        // The launch goes through the splash screen, which lands on the main screen when a session
        // exists.
        Activity main = device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView rows = ((Sidebar) main.findViewById(R.id.sidebar)).navigation;
        // Clicks the row at the item's ordinal, so the Sidebar.Item order must match the row
        // order; settle returns whatever activity is current afterwards.
        rows.performItemClick(rows.getChildAt(item.ordinal()), item.ordinal(), item.ordinal());
        return device.settle(3000);
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row, so rows past the visible ones
        // can still be read.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View v, int id) {
        // Compares the resource id the drawable was created from, not its pixels.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyHistoryShowsTheEmptyLabel() {
        loggedIn();
        HistoryActivity history = (HistoryActivity) openFromSidebar(Sidebar.Item.HISTORY);
        assertEquals(0, history.list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.emptyList.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        loggedIn();
        // Books 12 completed trips from streets 0 to 11. The first page holds 10 rows, newest
        // first, so row 0 is street 11.
        for (int i = 0; i < 12; i++) book(Streets.ALL.get(i), JUAREZ, null);
        HistoryActivity history = (HistoryActivity) openFromSidebar(Sidebar.Item.HISTORY);
        assertEquals(10, history.list.getAdapter().getCount());
        assertEquals(Streets.ALL.get(11).street + " " + Streets.ALL.get(11).number, text(row(history.list, 0), R.id.history_item_title));
        // Selecting the last loaded row (index 9) makes the list load the next page; afterwards
        // all 12 rows are present and the oldest, street 0, is last.
        history.list.setSelection(9);
        device.settle(2000);
        assertEquals(12, history.list.getAdapter().getCount());
        assertEquals("Paseo de la Reforma 222", text(row(history.list, 11), R.id.history_item_title));
    }

    @Test
    public void aFailedLoadLeavesTheNextLoadsWorking() {
        loggedIn();
        book(REFORMA, JUAREZ, null);
        book(MADERO, JUAREZ, "2030-01-02 10:30:00");
        HistoryActivity history = (HistoryActivity) openFromSidebar(Sidebar.Item.HISTORY);
        // History lists only the completed trip and Scheduled only the programmed one, so after
        // each failure and reload exactly one row must be back.
        failOnce(history::reloadHistoryItems, history.emptyList);
        assertEquals(1, history.list.getAdapter().getCount());
        ScheduledActivity scheduled = (ScheduledActivity) openFromSidebar(Sidebar.Item.SCHEDULED);
        failOnce(scheduled::reloadHistoryItems, scheduled.emptyList);
        assertEquals(1, scheduled.list.getAdapter().getCount());
    }

    /** One reload fails at the server (the session has expired), then the screen reloads as on resume. */
    private void failOnce(Runnable reload, View emptyList) {
        Session session = PassengerServiceImpl.getInstance(app()).session();
        String token = session.token;
        // A replaced token makes the server reject the reload; the real token must be restored
        // before the second run, or that run would fail too.
        session.token = "expired";
        reload.run();
        device.settle(1000);
        assertEquals(View.VISIBLE, emptyList.getVisibility());
        session.token = token;
        reload.run();
        device.settle(1000);
    }

    @Test
    public void historyListsPastTripsAndTheDetailResendsOne() throws Exception {
        String email = loggedIn();
        long past = book(REFORMA, JUAREZ, null);
        // A scheduled trip without a destination must not appear in the history, which keeps only
        // the past trip.
        book(MADERO, null, "2030-01-02 10:30:00");
        HistoryActivity history = (HistoryActivity) openFromSidebar(Sidebar.Item.HISTORY);
        assertEquals(1, history.list.getAdapter().getCount());
        View first = row(history.list, 0);
        assertEquals("Paseo de la Reforma 222", text(first, R.id.history_item_title));
        // The subtitle has the shape of a three-letter month, day, year and a 12-hour time with AM
        // or PM.
        assertTrue(text(first, R.id.history_item_subtitle).matches("\\w{3} \\d{1,2} \\d{4}, \\d{2}:\\d{2} (AM|PM)"));
        assertEquals(R.drawable.ic_history_regular, icon(first, R.id.history_item_image));
        assertEquals(View.GONE, history.emptyList.getVisibility());

        history.list.performItemClick(history.list.getChildAt(0), 0, 0);
        HistoryDetailActivity detail = (HistoryDetailActivity) device.settle(2000);
        assertEquals("Paseo de la Reforma 222", detail.historyAddressFrom.getText().toString());
        assertEquals("Avenida Juárez 70", detail.historyAddressTo.getText().toString());
        assertEquals(app().getString(R.string.regular).toUpperCase(), detail.historyType.getText().toString());
        assertEquals("MXN85.5", detail.historyPrice.getText().toString());
        // The passenger is shown as the part of the email before the at sign, followed by a space.
        assertEquals(email.replaceAll("@.*", "") + " ", detail.historyPassenger.getText().toString());
        // Two markers are expected: one for the pickup and one for the destination.
        assertEquals(2, markers(detail.mainMapBoxMap).size());

        detail.historyResend.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.order_again), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle(2000);
        assertTrue(detail.isFinishing());
        JsonObject copy = null;
        // Keeps the last operation listed for this passenger's email, which must be a new opid
        // still PENDING rather than the original trip.
        for (JsonElement op : console("State").getAsJsonArray("operations")) {
            if (op.getAsJsonObject().get("email").getAsString().equals(email)) copy = op.getAsJsonObject();
        }
        assertNotEquals(past, copy.get("opid").getAsLong());
        assertEquals("PENDING", copy.get("status").getAsString());
        // Hands the detail's result code back to the history screen, which then finishes as well.
        shadowOf(history).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        assertTrue(history.isFinishing());
    }

    @Test
    public void detailWithoutDestinationShowsDashesAndOnlyThePickupPin() throws Exception {
        loggedIn();
        book(MADERO, null, null);
        HistoryActivity history = (HistoryActivity) openFromSidebar(Sidebar.Item.HISTORY);
        history.list.performItemClick(history.list.getChildAt(0), 0, 0);
        HistoryDetailActivity detail = (HistoryDetailActivity) device.settle(2000);
        assertEquals("--------------", detail.historyAddressTo.getText().toString());
        assertEquals(1, markers(detail.mainMapBoxMap).size());
        // With no destination, the camera centres on the pickup.
        assertEquals(MADERO.lat, detail.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void scheduledListsProgrammedTripsAndTheirDetailHasNoResend() {
        loggedIn();
        book(REFORMA, JUAREZ, null);
        book(MADERO, JUAREZ, "2030-01-02 10:30:00");
        ScheduledActivity scheduled = (ScheduledActivity) openFromSidebar(Sidebar.Item.SCHEDULED);
        assertEquals(1, scheduled.list.getAdapter().getCount());
        View first = row(scheduled.list, 0);
        // Unlike the history rows, the scheduled row title is the street alone, without its
        // number.
        assertEquals(MADERO.street, text(first, R.id.history_item_title));
        assertEquals("Jan 2 2030, 10:30 AM", text(first, R.id.history_item_subtitle));
        assertEquals(R.drawable.ic_history_scheduled, icon(first, R.id.history_item_image));

        scheduled.list.performItemClick(scheduled.list.getChildAt(0), 0, 0);
        HistoryDetailActivity detail = (HistoryDetailActivity) device.settle(2000);
        // Scheduled trips cannot be resent, so the button is hidden.
        assertEquals(View.GONE, detail.historyResend.getVisibility());
        assertEquals("Jan 2 2030, 10:30 AM", detail.historyDate.getText().toString());
        assertEquals(app().getString(R.string.scheduled).toUpperCase(), detail.historyType.getText().toString());
    }
}
