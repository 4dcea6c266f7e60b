/*
 * Tests the Sidebar drawer on logged-in screens: the passenger's name, email and photo it shows,
 * and which activity each row opens. pick() opens the drawer, draws frames so the slide can
 * progress, clicks a row by its enum ordinal, settles and returns the activity then on top. Every
 * test logs in and starts from SplashActivity, which lands on MainActivity.
 */
package com.zenvobex.android.genericpassenger.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.HistoryActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.MileageProgramActivity;
import com.zenvobex.android.genericpassenger.activity.NetPayActivity;
import com.zenvobex.android.genericpassenger.activity.ScheduledActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.fragment.ListCreditCardFragment;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SidebarTest extends AppTest {
    private static Sidebar sidebar(Activity screen) {
        return (Sidebar) screen.findViewById(R.id.sidebar);
    }

    /** Robolectric draws no frames; the drawer slides only while it is drawn. */
    private static void frames(Activity screen) {
        // A 480x800 canvas drawn ten times, each time after 100 ms of main-looper time, moves the
        // slide through one second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the drawer and picks the row; returns the screen then shown. */
    private Activity pick(Activity screen, Sidebar.Item item) {
        Sidebar sidebar = sidebar(screen);
        sidebar.show();
        frames(screen);
        assertTrue(sidebar.isVisible());
        // The row's position, the view looked up and the id passed are all the enum ordinal, so
        // Sidebar.Item's order must match the order of the rows.
        sidebar.navigation.performItemClick(sidebar.navigation.getChildAt(item.ordinal()), item.ordinal(), item.ordinal());
        frames(screen);
        Activity next = device.settle(3000);
        // After a pick the drawer must be closed again.
        assertFalse(sidebar.isVisible());
        return next;
    }

    @Test
    public void drawerShowsThePassengerAndItsRowsOpenTheirScreens() {
        String email = loggedIn();
        PassengerServiceImpl service = PassengerServiceImpl.getInstance(app());
        // Logging in again with the stored credentials and uploading a 7x5 bitmap gives the drawer
        // a picture 7 pixels wide to check.
        service.login(service.credentials(), null);
        service.uploadPhoto(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), null);

        Activity screen = device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // With a logged-in passenger, the splash screen hands over to MainActivity.
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals(app().getString(R.string.sherlock__profile_mileage_program), ((TextView) sidebar(screen).navigation
                .getChildAt(Sidebar.Item.MILEAGE.ordinal()).findViewById(R.id.text)).getText().toString());
        Sidebar.Item[] rows = {Sidebar.Item.HISTORY, Sidebar.Item.SCHEDULED, Sidebar.Item.PROFILE, Sidebar.Item.MILEAGE};
        Class<?>[] opened = {HistoryActivity.class, ScheduledActivity.class, SettingsActivity.class, MileageProgramActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Sidebar sidebar = sidebar(screen);
            assertEquals(email.replaceAll("@.*", "") + " ", sidebar.name.getText().toString());
            assertEquals(email, sidebar.number.getText().toString());
            assertEquals(7, ((BitmapDrawable) sidebar.picture.getDrawable()).getBitmap().getWidth());
            // Without the mobile payment property the credit card row stays hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.credit_card_sidebar).getVisibility());
            Activity next = pick(screen, rows[i]);
            assertEquals(opened[i], next.getClass());
            // Leaving MainActivity keeps it alive (i == 0), while each later pick finishes the
            // screen it leaves.
            assertEquals(i > 0, screen.isFinishing());
            screen = next;
        }
    }

    @Test
    public void rowOfTheScreenShownOnlyClosesTheDrawer() {
        loggedIn();
        Activity history = pick(device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)), Sidebar.Item.HISTORY);
        // Picking the row of the screen already shown returns that same activity and does not
        // finish it.
        assertSame(history, pick(history, Sidebar.Item.HISTORY));
        assertFalse(history.isFinishing());
    }

    @Test
    public void creditCardRowWithMobilePaymentOpensTheCardList() {
        // The property is set before login and launch, so the card row shows and NET_PAY leads to
        // the card list fragment.
        System.setProperty("esetaxi.company.mobilePayment", "true");
        loggedIn();
        Activity main = device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_card_sidebar).getVisibility());
        Activity netPay = pick(main, Sidebar.Item.NET_PAY);
        assertEquals(NetPayActivity.class, netPay.getClass());
        assertTrue(((FragmentActivity) netPay).getSupportFragmentManager().findFragmentById(R.id.netPayContent) instanceof ListCreditCardFragment);
    }
}
