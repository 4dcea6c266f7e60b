/*
 * Robolectric tests for the mileage program screen and the update prompt shown at launch. The
 * mileage test finishes one trip between two known streets and expects the screen to show the
 * server's distance converted to miles. The update tests set a version code through a system
 * property and check that the main screen shows a dialog that cannot be cancelled, or no dialog at
 * all.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import standin.Streets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MileageAndUpdatesTest extends AppTest {
    @Test
    public void mileageShowsTheMilesThatTheServerAnswers() {
        loggedIn();
        PassengerServiceImpl s = PassengerServiceImpl.getInstance(app());
        // Makes sure the service has a session before createTrip.
        s.login(s.credentials(), null);
        Streets.Street from = Streets.ALL.get(0), to = Streets.ALL.get(9);
        UserProtocol.TripCustomerRequest trip = new UserProtocol.TripCustomerRequest();
        // The addresses carry only the street and coordinates; Double string concatenation always
        // uses a dot as the decimal separator.
        trip.addressFrom.jsonAddressToServer = "{\"street\":\"" + from.street + "\",\"lat\":" + from.lat + ",\"lng\":" + from.lng + "}";
        trip.addressTo.jsonAddressToServer = "{\"street\":\"" + to.street + "\",\"lat\":" + to.lat + ",\"lng\":" + to.lng + "}";
        // The trip is finished without an amount, since only the distance matters here.
        console("FinishTrip", "opid", s.createTrip(trip, null).opId);

        Activity main = device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView rows = ((Sidebar) main.findViewById(R.id.sidebar)).navigation;
        int row = Sidebar.Item.MILEAGE.ordinal();
        rows.performItemClick(rows.getChildAt(row), row, row);
        Activity mileage = device.settle(3000);
        assertEquals(MileageProgramActivity.class, mileage.getClass());
        // Miles are the straight-line kilometres times 0.621371, rounded to one decimal; for
        // example, 5.0 km gives 3.106855 and so "3.1".
        String miles = String.format(Locale.ROOT, "%.1f", Streets.distanceKm(from.lat, from.lng, to.lat, to.lng) * 0.621371);
        // Guards against streets so close together that the check would pass on 0.0.
        assertNotEquals("0.0", miles);
        assertEquals(miles, ((TextView) mileage.findViewById(R.id.mileage_qty)).getText().toString());
    }

    @Test
    public void newerVersionOffersTheUpdateInADialogThatNeedsAChoice() {
        System.setProperty("esetaxi.update.versionCode", "1");
        loggedIn();
        Activity main = device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class, main.getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // A non-cancellable dialog must survive Back, so the passenger has to pick a button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void sameVersionOffersNoUpdate() {
        loggedIn();
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
