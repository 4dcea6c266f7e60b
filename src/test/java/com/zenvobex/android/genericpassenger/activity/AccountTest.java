/*
 * Covers the sign-in, sign-up, profile and sign-out screens from end to end against the server.
 * Each test launches real activities on the device, types into fields, clicks, and lets the device
 * settle before checking the screen in front, the dialogs, the field errors and the service's
 * credentials and session. A test starts either from the session that loggedIn stores on the phone
 * or from a passenger added straight to the server. Permission prompts are answered by answerLast,
 * which updates Robolectric's granted set before calling the activity's result callback, as the
 * system would. The picture tests put a JPEG where the camera would save it, or serve one through
 * CloudGallery, a provider that gives contents but no file path.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.AppTest;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    private PassengerServiceImpl service() {
        return PassengerServiceImpl.getInstance(app());
    }

    private String text(int id) {
        return app().getString(id);
    }

    /**
     * Latest alert dialog in the whole app, not tied to one screen, so each check must come right
     * after the click that opens the dialog.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    private void type(EditText field, String value) {
        field.setText(value);
    }

    /**
     * performClick runs the listeners at once; settle then gives posted work and the service's
     * background calls time to run, and returns the activity that settle reports.
     */
    private Activity clickAndSettle(View view, long ms) {
        view.performClick();
        return device.settle(ms);
    }

    @Before
    public void permissions() {
        // Every test starts with all permissions granted; tests that need prompts deny them again.
        shadowOf((Application) app()).grantPermissions(Global.permissionsPassenger);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void startWithStoredSessionRegistersPushAndLogsInToMain() {
        String email = loggedIn();
        // Push registration starts empty, so the "reg-" id checked after the launch shows that the
        // launch registered.
        assertEquals("", Global.getRegistrationId(app()));
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class, device.current().getClass());
        assertTrue(Global.getRegistrationId(app()).startsWith("reg-"));
        assertNotNull(service().session());
        assertEquals(email, service().credentials().getEmail());
        assertEquals(email.replaceAll("@.*", ""), service().settings().firstName);
    }

    @Test
    public void startWhoseLoginAnswers104ClearsTheStoredSession() {
        String email = loggedIn();
        // Changing the in-memory password and saving stores credentials the server refuses, so the
        // login at launch fails.
        service().credentials().password = "wrong1";
        service().saveSession();
        device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(LoginActivity.class, device.current().getClass());
        // Reloading from storage shows that the session was cleared on the phone, not only in
        // memory.
        service().restoreSession();
        assertNull(service().credentials());
        assertNull(service().session());
    }

    @Test
    public void loginScreenForwardsToMainWithStoredCredentials() {
        loggedIn();
        device.launch(LoginActivity.class, new Intent());
        assertEquals(MainActivity.class, device.current().getClass());
    }

    @Test
    public void logInWithPrefilledEmail() {
        String email = "owner." + System.nanoTime() + "@example.com";
        server.addPassenger(email, "secret1");
        // Adds an account to the shadowed AccountManager; login step 2 fills its email field from
        // it.
        shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
        LoginActivity login = (LoginActivity) device.launch(LoginActivity.class, new Intent());
        // The short settle covers navigation only; the 3000 ms settle below covers the login
        // request.
        LoginStep2Activity step2 = (LoginStep2Activity) clickAndSettle(login.login, 300);
        assertEquals(email, step2.mEmail.getText().toString());
        type(step2.mPassword, "secret1");
        assertEquals(MainActivity.class, clickAndSettle(step2.login, 3000).getClass());
        assertEquals(email, service().credentials().getEmail());
        assertEquals("secret1", service().credentials().getPassword());
    }

    @Test
    public void missingPermissionsAreAskedForAndLoginResumesAfterTheGrant() {
        String email = "asked." + System.nanoTime() + "@example.com";
        server.addPassenger(email, "secret1");
        shadowOf(AccountManager.get(app())).addAccount(new Account(email, "com.google"));
        // Both sets are denied, so step 2 must ask at launch and again when the login button is
        // clicked.
        shadowOf((Application) app()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf((Application) app()).denyPermissions(Global.permissionsPassenger);
        LoginStep2Activity step2 = (LoginStep2Activity) device.launch(LoginStep2Activity.class, new Intent());
        // The prompt at launch must carry code 105; allowing it is what lets the email field be
        // filled from the account.
        answerLast(step2, 105, true);
        assertEquals(email, step2.mEmail.getText().toString());
        type(step2.mPassword, "secret1");
        step2.login.performClick();
        // Denying the prompt for code 101 that the login click raised leaves the user on step 2
        // with no session.
        answerLast(step2, 101, false);
        assertSame(step2, device.settle(3000));
        assertNull(service().session());
        // The permissions are still denied, so clicking again asks again; allowing this time lets
        // the login go through to MainActivity.
        step2.login.performClick();
        answerLast(step2, 101, true);
        assertEquals(MainActivity.class, device.settle(3000).getClass());
    }

    /** Plays the user who allows or denies the last permission request, which must carry the given code. */
    private static void answerLast(Activity activity, int requestCode, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Granting on the application comes first, so any permission check made inside the
        // callback already sees the grant.
        if (allow) shadowOf((Application) app()).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all the same value, matching what the system passes
        // back.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }

    @Test
    public void loginChecksRunInOrderThenShowTheServerError() {
        LoginStep2Activity step2 = (LoginStep2Activity) device.launch(LoginStep2Activity.class, new Intent());
        // Each click stops at the first failing check, so each step fixes one field and checks
        // that the next error appears.
        type(step2.mEmail, "");
        type(step2.mPassword, "");
        step2.login.performClick();
        assertEquals(text(R.string.form_error_empty_email), step2.mEmail.getError().toString());
        type(step2.mEmail, "not-an-email");
        step2.login.performClick();
        assertEquals(text(R.string.form_error_invalid_email), step2.mEmail.getError().toString());
        type(step2.mEmail, "nobody@example.com");
        // A four-character password puts its error on the password field; the five-character one
        // below passes every check done in the app.
        type(step2.mPassword, "abcd");
        step2.login.performClick();
        assertEquals(text(R.string.login_step2_passager_error_empty_email), step2.mPassword.getError().toString());
        type(step2.mPassword, "abcde");
        // With the local checks passed, the request reaches the server, which has no such
        // passenger; the screen stays and an alert shows the error.
        assertSame(step2, clickAndSettle(step2.login, 2000));
        assertEquals(text(R.string.error_login_invalid_user), message().toString());
    }

    @Test
    public void forgottenPasswordNamesTheEmailAndAnswersSuccessOrUnknown() {
        String email = loggedIn();
        // Only the stored session goes away; the passenger stays on the server, so the reset
        // request below finds it.
        service().clearSession();
        LoginStep2Activity step2 = (LoginStep2Activity) device.launch(LoginStep2Activity.class, new Intent());
        type(step2.mEmail, email);
        step2.forgotPassword.performClick();
        // The confirmation quotes the email before any request is sent; the positive button sends
        // it.
        assertTrue(message().toString().contains(email));
        clickAndSettle(dialog().getButton(AlertDialog.BUTTON_POSITIVE), 2000);
        assertEquals(text(R.string.login_step2_passager_dialog_success_recover), message().toString());

        // nanoTime makes an email the server cannot know.
        type(step2.mEmail, "unknown." + System.nanoTime() + "@example.com");
        step2.forgotPassword.performClick();
        clickAndSettle(dialog().getButton(AlertDialog.BUTTON_POSITIVE), 2000);
        assertEquals(text(R.string.error_forgot_pass_invalid_user), message().toString());
    }

    private void fill(CreateAccountActivity form, String email, String password, String phone, String name, String lastName) {
        type(form.mEmail, email);
        type(form.password, password);
        type(form.phone, phone);
        type(form.name, name);
        type(form.lastName, lastName);
    }

    @Test
    public void createAccountSignsUpAndOpensMain() throws Exception {
        String email = "new." + System.nanoTime() + "@example.com";
        LoginActivity login = (LoginActivity) device.launch(LoginActivity.class, new Intent());
        CreateAccountActivity form = (CreateAccountActivity) clickAndSettle(login.createAccount, 300);
        fill(form, email, "secret1", "5512345678", "Ana", "Ruiz");
        assertEquals(MainActivity.class, clickAndSettle(form.signUp, 4000).getClass());
        // The stored phone is "+", then the dial code, then the digits: with an area of 1 it would
        // be "+15512345678".
        assertEquals("+" + area(form) + "5512345678", service().credentials().getPhone());
        assertEquals(email, service().credentials().getEmail());
        assertEquals("Ana", service().credentials().getFirstName());
        assertNotNull(service().session());
    }

    @Test
    public void validateFormChecksInOrderAndExistingEmailMarksTheField() {
        String taken = loggedIn();
        service().clearSession();
        CreateAccountActivity form = (CreateAccountActivity) device.launch(CreateAccountActivity.class, new Intent());
        // With every field empty a single alert is shown, not a field error.
        fill(form, "", "", "", "", "");
        form.signUp.performClick();
        assertEquals(text(R.string.from_error_empty_fields), message().toString());
        // Each row holds the five values, the field that must show the error, and the message id;
        // every row breaks exactly one check and keeps the earlier fields valid, e.g. "5512" is
        // too short while "5512345" passes.
        Object[][] steps = {
                {"", "secret1", "5512345", "Ana", "Ruiz", form.mEmail, R.string.form_error_empty_email},
                {"ana@", "secret1", "5512345", "Ana", "Ruiz", form.mEmail, R.string.form_error_invalid_email},
                {"ana@example.com", "abcd", "5512345", "Ana", "Ruiz", form.password, R.string.error_password_size},
                {"ana@example.com", "secret1", "", "Ana", "Ruiz", form.phone, R.string.create_account_form_phone_is_empty},
                {"ana@example.com", "secret1", "5512", "Ana", "Ruiz", form.phone, R.string.create_account_form_phone_is_tooshort},
                {"ana@example.com", "secret1", "5512345", "", "Ruiz", form.name, R.string.form_error_empty_name},
                {"ana@example.com", "secret1", "5512345", "Ana", "", form.lastName, R.string.form_error_empty_last_name},
        };
        // After each row the error is cleared, so the next row's check cannot read a stale error.
        for (Object[] s : steps) {
            fill(form, (String) s[0], (String) s[1], (String) s[2], (String) s[3], (String) s[4]);
            form.signUp.performClick();
            assertEquals(text((Integer) s[6]), ((EditText) s[5]).getError().toString());
            ((EditText) s[5]).setError(null);
        }
        fill(form, taken, "secret1", "5512345", "Ana", "Ruiz");
        // The taken email passes every local check and is refused by the server; the form stays
        // and the error goes on the email field.
        assertSame(form, clickAndSettle(form.signUp, 2000));
        assertEquals(text(R.string.form_error_invalid_email_exist), form.mEmail.getError().toString());
    }

    @Test
    public void signUpRequestValidationStopsBeforeTheServer() {
        String email = "spaces." + System.nanoTime() + "@example.com";
        CreateAccountActivity form = (CreateAccountActivity) device.launch(CreateAccountActivity.class, new Intent());
        // A phone of six spaces gets past the form's checks, but the sign-up request's own
        // validation rejects it, so no credentials are stored.
        fill(form, email, "secret1", "      ", "Ana", "Ruiz");
        assertSame(form, clickAndSettle(form.signUp, 2000));
        assertEquals(text(R.string.create_account_form_error), message().toString());
        assertNull(service().credentials());
    }

    /**
     * Compares one pixel, the middle of the shown bitmap, to name the flag; this throws if the
     * drawable is not a BitmapDrawable.
     */
    private static int centre(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /** The colour of the flags sprite's tile at offset y (flag_indexes: mx 32, ar 48, pe 112). */
    private int tile(int y) {
        // Samples 8 px in from the tile's corner: tile(48) reads the pixel at (8, 56).
        Bitmap flags = BitmapFactory.decodeStream(app().getResources().openRawResource(R.drawable.flags));
        return flags.getPixel(8, y + 8);
    }

    /**
     * Returned as Object, so assertEquals(54, ...) compares boxed Integers and holds only while
     * the field is an int.
     */
    private static Object area(CreateAccountActivity form) throws Exception {
        java.lang.reflect.Field area = CreateAccountActivity.class.getDeclaredField("area");
        area.setAccessible(true);
        return area.get(form);
    }

    @Test
    public void flagFollowsSimThenCompanyCountryAndAPickChangesFlagAndDialCode() throws Exception {
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country "ar" gives the tile at 48 and area 54.
        shadowOf(phone).setSimCountryIso("ar");
        CreateAccountActivity form = (CreateAccountActivity) device.launch(CreateAccountActivity.class, new Intent());
        assertEquals(tile(48), centre(form.flagArea));
        assertEquals(54, area(form));

        // With no SIM country the flag comes from the tile at 32 and the area is 1.
        shadowOf(phone).setSimCountryIso("");
        form = (CreateAccountActivity) device.launch(CreateAccountActivity.class, new Intent());
        assertEquals(tile(32), centre(form.flagArea));
        assertEquals(1, area(form));

        // Picking row 7, "Perú", must change both the flag (tile 112) and the dial code (51).
        form.flagArea.performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Perú", list.getAdapter().getItem(7).toString());
        list.clickOnItem(7);
        assertEquals(tile(112), centre(form.flagArea));
        assertEquals(51, area(form));
    }

    /** From the launcher with a stored session to MainActivity, then the sidebar's profile row. */
    private SettingsActivity openProfile() {
        // A stored session takes the launcher straight to MainActivity, as the first test shows;
        // otherwise this cast fails.
        MainActivity main = (MainActivity) device.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The position is the enum's ordinal, so the sidebar rows must follow Sidebar.Item's
        // order; the view passed is null.
        main.getSidebar().navigation.performItemClick(null, Sidebar.Item.PROFILE.ordinal(), 0);
        return (SettingsActivity) device.settle(1000);
    }

    /**
     * Depth-first search for the first Button whose text matches exactly; returns null when there
     * is none.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void profileSavesChangedNameAndTheSidebarShowsIt() {
        String email = loggedIn();
        SettingsActivity settings = openProfile();
        assertEquals(email, settings.mEmail.getText().toString());
        assertEquals(email.replaceAll("@.*", ""), settings.mFirstName.getText().toString());
        type(settings.mFirstName, "Lucia");
        type(settings.mLastName, "Mora");
        type(settings.mPhone, "5550001");
        button(settings.getWindow().getDecorView(), text(R.string.save)).performClick();
        device.settle(2000);
        // Saving sends the changes and then closes the screen once the settle is over.
        assertTrue(settings.isFinishing());

        MainActivity main = (MainActivity) device.launch(MainActivity.class, new Intent());
        assertEquals("Lucia Mora", main.getSidebar().name.getText().toString());
        // Logging in again reloads the settings from the server, so last name and phone are
        // checked as the server stored them.
        service().login(new Credentials(email, "secret1", Settings.COMPANY.getRtaxi(app())), null);
        assertEquals("Mora", service().settings().lastName);
        assertEquals("5550001", service().settings().phone);
    }

    @Test
    public void cameraPictureIsResizedShownUploadedAndRotates() throws Exception {
        loggedIn();
        // With these rights granted, the camera opens without a prompt.
        shadowOf((Application) app()).grantPermissions(SettingsActivity.permissionsProfile);
        SettingsActivity settings = openProfile();
        settings.profilePic.performClick();
        // Row 0 of the picture chooser is the camera and row 1 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Bitmap photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The red 900×600 JPEG is written where the screen expects the camera to save; mkdirs
        // keeps the write from failing when the folder does not exist.
        File file = new File(SettingsActivity.DIRECTORY_IMAGES, "temp.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The camera result carries no data; the screen reads the file instead.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        // Polls at most 20 times at 500 ms (10 s) for the toast, which appears only after the save
        // and upload finish.
        for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) device.settle(500);
        assertEquals(text(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        Bitmap shown = ((BitmapDrawable) settings.profilePic.getDrawable()).getBitmap();
        // The 900×600 source is shown at 300×300.
        assertEquals(300, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertEquals(View.VISIBLE, settings.rotate.getVisibility());
        // Reading the photo back from the service also gives a width of 300.
        assertEquals(300, service().getPhoto(null).getWidth());

        settings.rotate.performClick();
        Bitmap turned = ((BitmapDrawable) settings.profilePic.getDrawable()).getBitmap();
        // Rotation makes a new bitmap, and the credentials hold that same instance.
        assertNotSame(shown, turned);
        assertSame(turned, service().credentials().getPicture());
    }

    @Test
    public void galleryOpensOnlyWithTheRightsAndTakesAPictureThatHasNoFilePath() throws Exception {
        loggedIn();
        shadowOf((Application) app()).denyPermissions(SettingsActivity.permissionsProfile);
        SettingsActivity settings = openProfile();
        settings.profilePic.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // After a denial no chooser starts; after the second click is allowed, the chooser opens.
        answerLast(settings, SettingsActivity.PERMISSION_REQUEST_PROFILE_GALLERY, false);
        assertNull(gallery(settings));
        settings.profilePic.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answerLast(settings, SettingsActivity.PERMISSION_REQUEST_PROFILE_GALLERY, true);
        Intent gallery = gallery(settings);

        // Registers CloudGallery under "test.gallery" so content URIs with that authority resolve
        // to it.
        Robolectric.setupContentProvider(CloudGallery.class, "test.gallery");
        Uri picked = Uri.parse("content://test.gallery/photos/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The shadow resolver serves the JPEG bytes for the URI; the provider itself only answers
        // queries.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The 600×400 picture is shown 200 px wide.
        assertEquals(200, ((BitmapDrawable) settings.profilePic.getDrawable()).getBitmap().getWidth());
    }

    /** The picture chooser that the screen opened for a result, if any (the system's permission requests aside). */
    private static Intent gallery(Activity screen) {
        // Each call removes the head of the started-for-result queue; entries before the chooser
        // are dropped, and null is returned once the queue is empty.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(r.intent.getAction())) return r.intent;
        }
        return null;
    }

    /** A gallery whose pictures have no file path, only their contents (a cloud provider). */
    public static class CloudGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers any projection with one row whose every column is null, so a lookup for a
            // file path finds none.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[projection.length]);
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void signOutEmptiesTripsUnregistersPushAndOpensLogin() {
        loggedIn();
        SettingsActivity settings = openProfile();
        // A completed trip is stored locally, so the check after sign-out can show that the trips
        // were emptied.
        TripDataSource trips = new TripDataSource(app());
        trips.open();
        trips.createTrip(new TripDto().setId(7L).setStatus("COMPLETED"));
        trips.close();
        assertFalse(Global.getRegistrationId(app()).isEmpty());
        // Waits at most 20 × 500 ms for the socket to connect, so the check after sign-out shows
        // that sign-out closed it.
        for (int i = 0; i < 20 && !PassengerMessageHandler.mConnection.isConnected(); i++) device.settle(500);
        assertTrue(PassengerMessageHandler.mConnection.isConnected());

        shadowOf(settings).clickMenuItem(R.id.action_logout);
        // Logging out asks first; the positive button confirms.
        clickAndSettle(dialog().getButton(AlertDialog.BUTTON_POSITIVE), 2000);
        assertEquals(LoginActivity.class, device.current().getClass());
        trips.open();
        assertNull(trips.getTripDtoById("7"));
        trips.close();
        assertEquals("", Global.getRegistrationId(app()));
        assertFalse(PassengerMessageHandler.mConnection.isConnected());
        // Reloading from storage shows that no credentials remain on the phone.
        service().restoreSession();
        assertNull(service().credentials());
    }
}
