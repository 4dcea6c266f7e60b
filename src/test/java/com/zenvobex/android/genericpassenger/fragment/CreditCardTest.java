/*
 * Drives the card screens of NetPayActivity end to end under Robolectric. Each test logs in,
 * starts the splash screen and opens NetPayActivity either with no extras (card list) or with the
 * DATA extra (pay screen), then works on whichever fragment currently sits in netPayContent. The
 * helpers type one character at a time, click and let the device settle, then read the shown
 * fragment's view again, because a click can replace the fragment. Results are checked on screen
 * and in the card list the passenger service returns, so the form, the list and the stored cards
 * must agree.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.NetPayActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreditCardTest extends AppTest {
    /**
     * Set by open() or directly by a test; shown() and click() read from it, so it must be
     * assigned before either is called.
     */
    private NetPayActivity screen;

    /** NetPayActivity as the sidebar opens it (no extras) or as the pay flow does (DATA). */
    private View open(Intent intent) {
        loggedIn();
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        screen = (NetPayActivity) device.launch(NetPayActivity.class, intent);
        return shown();
    }

    private View shown() {
        // Reads the view of the fragment now in netPayContent; if no fragment is attached there,
        // the getView() call throws a NullPointerException.
        return screen.getSupportFragmentManager().findFragmentById(R.id.netPayContent).getView();
    }

    private View click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Settling gives posted work and requests up to 3000 ms to finish; the view is then
        // fetched again because the click may have swapped the fragment, as the fab does when it
        // opens the add form.
        device.settle(3000);
        return shown();
    }

    /** Types like a keyboard, one character at a time, so the field watchers run as on a phone. */
    private static void type(View form, int id, String text) {
        EditText field = (EditText) form.findViewById(id);
        // Clearing first means typing replaces earlier text, which the validation test needs when
        // it retypes the same field several times.
        field.getText().clear();
        // Appending per character fires the field watchers once per keystroke; the assertions
        // expect "4111111111111111" to end up as "4111 1111 1111 1111" and "1230" as "12/30".
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private static String shows(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String error(View form, int id) {
        CharSequence e = ((EditText) form.findViewById(id)).getError();
        // Null means the field shows no error, which the assertNull checks depend on.
        return e == null ? null : e.toString();
    }

    private static View fill(View form, String number) {
        type(form, R.id.cardNumber, number);
        type(form, R.id.cardHolder, "ANA LOPEZ");
        type(form, R.id.expDate, "1230");
        type(form, R.id.cvc, "123");
        return form;
    }

    private static int icon(View parent, int id) {
        // Gives the resource id the drawable was built from, so the brand icon can be compared
        // with a mipmap such as R.mipmap.ic_visa.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static JSONArray serverCards() throws Exception {
        // Each call asks the service afresh; a "data" array of length 0 means no card is stored.
        return PassengerServiceImpl.getInstance(app()).getCreditCardList(null).getJSONArray("data");
    }

    @Test
    public void addingACardRegistersItWithNetPayAndTheServer() throws Exception {
        View list = open(new Intent());
        // With no cards yet, the list shows its empty-state layout.
        assertEquals(View.VISIBLE, list.findViewById(R.id.lyEmpty).getVisibility());
        View form = fill(click(list, R.id.fab), "4111111111111111");
        assertEquals("4111 1111 1111 1111", shows(form, R.id.cardNumber));
        assertEquals(R.mipmap.ic_visa, icon(form, R.id.ivCompanyImage));
        assertEquals("12/30", shows(form, R.id.expDate));
        click(form, R.id.btnAddCard);

        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.credit_card_successfully_registered), shows(done.getWindow().getDecorView(), R.id.tvMessage));
        done.findViewById(R.id.btnOk).performClick();
        // After OK the form resets in place: the number is cleared, the preview falls back to the
        // masked placeholder, and the same form view stays shown.
        assertEquals("", shows(form, R.id.cardNumber));
        assertEquals("XXXX XXXX XXXX XXXX", shows(form, R.id.tvCardNumber));
        assertSame(form, shown());
        // The stored number keeps only the last four digits, and the token the service stores
        // starts with "tok".
        assertEquals("XXXXXXXXXXXX1111", serverCards().getJSONObject(0).getString("card_number"));
        assertTrue(serverCards().getJSONObject(0).getString("card_token").startsWith("tok"));

        // Back returns to the list, whose first row shows the masked number with a leading space
        // and the Visa icon.
        screen.onBackPressed();
        device.settle(2000);
        ListView rows = (ListView) shown().findViewById(R.id.listCreditCard);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(" XXXX XXXX XXXX 1111", shows(row, R.id.cardNumber));
        assertEquals(R.mipmap.ic_visa, icon(row, R.id.imageCreditCard));
    }

    @Test
    public void fieldsAreCheckedInOrderAndNothingIsSentUntilAllPass() throws Exception {
        View form = click(open(new Intent()), R.id.fab), add = form.findViewById(R.id.btnAddCard);
        // Error texts are "<field name>, <invalid>", for example the card number label followed by
        // this suffix.
        String invalid = ", " + app().getString(R.string.invalid);
        // With every field empty, only the first field that fails gets an error, so the holder
        // field stays without one.
        add.performClick();
        assertEquals(app().getString(R.string.credit_card_empty), error(form, R.id.cardNumber));
        assertNull(error(form, R.id.cardHolder));
        // Eight digits is too short a card number, so the number field gets the invalid-field
        // error.
        type(form, R.id.cardNumber, "41111111");
        add.performClick();
        assertEquals(app().getString(R.string.card_number) + invalid, error(form, R.id.cardNumber));

        // fill() makes every field valid, then the holder is overwritten with "AL"; the error
        // moves to the holder and the number's error is gone.
        fill(form, "5500000000000004");
        type(form, R.id.cardHolder, "AL");
        add.performClick();
        assertNull(error(form, R.id.cardNumber));
        assertEquals(app().getString(R.string.card_holder) + invalid, error(form, R.id.cardHolder));
        assertNull(error(form, R.id.expDate));
        type(form, R.id.cardHolder, "ANA LOPEZ");
        // Month 13 is rejected, and this message alone adds the " Ej. MM/YY" hint.
        type(form, R.id.expDate, "1330");
        add.performClick();
        assertEquals(app().getString(R.string.exp_date) + invalid + " Ej. MM/YY", error(form, R.id.expDate));
        type(form, R.id.expDate, "1230");
        // A two-digit CVC fails last, after the date error has cleared.
        type(form, R.id.cvc, "12");
        add.performClick();
        assertNull(error(form, R.id.expDate));
        assertEquals(app().getString(R.string.cvc) + invalid, error(form, R.id.cvc));
        // Even after settling, no dialog appears and the server holds no card, so no request went
        // out while a field failed.
        device.settle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, serverCards().length());
    }

    @Test
    public void cardTypeFollowsTheNumberPrefix() {
        // Each pair is a prefix and the expected type; the boundaries are checked on both sides,
        // for example "2221" and "2720" are MasterCard while "2721" is Unknown, and "300" and
        // "305" are DinersClub while "306" is Unknown.
        String[][] cases = {{"4", "Visa"}, {"51", "MasterCard"}, {"55", "MasterCard"}, {"2221", "MasterCard"}, {"2720", "MasterCard"},
                {"34", "AmericanExpress"}, {"37", "AmericanExpress"}, {"300", "DinersClub"}, {"305", "DinersClub"}, {"36", "DinersClub"},
                {"38", "DinersClub"}, {"506199", "Carnet"}, {"506399", "Carnet"}, {"639484", "Carnet"}, {"627535", "Carnet"},
                {"56", "Unknown"}, {"2721", "Unknown"}, {"306", "Unknown"}, {"6011", "Unknown"}};
        // The prefix is the assertion message, so a failing case names itself; eight zeros pad
        // each prefix to a longer number.
        for (String[] c : cases) assertEquals(c[0], c[1], CardCompanyType.detect(c[0] + "00000000").toString());
    }

    @Test
    public void cardThatNetPayRefusesIsNotStoredAndCanBeRetried() throws Exception {
        // The test expects NetPay to refuse this number: the failure dialog shows the
        // failed-status layout and no OK button, and nothing reaches the server.
        View form = fill(click(open(new Intent()), R.id.fab), "4111111111111112");
        click(form, R.id.btnAddCard);
        View failed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app().getString(R.string.invalid_credit_card), shows(failed, R.id.tvMessage));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.lyStatusFailed).getVisibility());
        assertNotEquals(View.VISIBLE, failed.findViewById(R.id.btnOk).getVisibility());
        assertEquals(0, serverCards().length());

        // The corrected number goes into the form that is still open; Retry in the failure dialog
        // resubmits, and one card is now stored, so a retry reads the current field contents.
        type(form, R.id.cardNumber, "4111111111111111");
        click(failed, R.id.btnRetrying);
        assertEquals(1, serverCards().length());
    }

    @Test
    public void deletingACardAsksThenRemovesItUpToTheEmptyState() throws Exception {
        loggedIn();
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The card is stored through the service before NetPayActivity starts, so the list opens
        // with one row.
        CreditCard card = new CreditCard().setCardNumber("XXXXXXXXXXXX4444").setCardHolder("ANA LOPEZ").setCardType("MasterCard");
        card.setCardToken("tok4444");
        PassengerServiceImpl.getInstance(app()).addCreditCard(card, null);
        screen = (NetPayActivity) device.launch(NetPayActivity.class, new Intent());
        ListView rows = (ListView) shown().findViewById(R.id.listCreditCard);
        assertEquals(1, rows.getAdapter().getCount());

        // The row's more button opens a popup menu, and the test calls its click listener directly
        // with the delete item.
        rows.getChildAt(0).findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.really_delete), shadowOf(ask).getMessage().toString());
        // Confirming the delete empties the same ListView's adapter, brings back the empty state
        // and removes the card on the server.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle(2000);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, shown().findViewById(R.id.lyEmpty).getVisibility());
        assertEquals(0, serverCards().length());
    }

    @Test
    public void cardAddedFromThePayScreenReturnsThere() {
        // An empty DATA extra opens the pay screen; a card added from there leads back to
        // PayFragment once OK is pressed.
        View pay = open(new Intent().putExtra(NetPayActivity.DATA, ""));
        click(fill(click(pay, R.id.lyAddCreditCard), "4111111111111111"), R.id.btnAddCard);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        device.settle(1000);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.netPayContent) instanceof PayFragment);
    }
}
