/*
 * Edits the signed-in passenger's profile: name, phone and picture. onCreate fills the fields from
 * the restored session and fetches the picture from the backend when none is cached. A new picture
 * comes from the camera or gallery after a runtime permission check, is decoded, resized and
 * uploaded at once through uploadPhoto, while the rotate button turns the shown picture and only
 * keeps it locally. saveSettings writes everything to the session, sends name and phone to the
 * backend, then uploads the static image if one is pending and closes the screen. The logout menu
 * wipes stored trips, drops the push registration and signs out.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.splunk.mint.Mint;
import com.technorides.common.view.EditTextWithTextView;

import java.io.File;
import java.io.FileNotFoundException;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;
import me.android.tools.ui.CircleImageView;

public class SettingsActivity extends UserFragmentActivity {

    @Inject.Content public ImageView rotate;

    @Inject.Content public EditTextWithTextView mEmail;
    @Inject.Content public EditTextWithTextView mFirstName;
    @Inject.Content public EditTextWithTextView mLastName;
    @Inject.Content public EditTextWithTextView mPhone;
    @Inject.Content public CircleImageView profilePic;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the camera file
     * apart from a gallery uri.
     */
    private final int REQUEST_CAMERA = 100;
    private final int SELECT_FILE = 101;
    /**
     * Passed to requestPermissions and also used by askForPermission to pick camera or gallery, so
     * the grant callback knows which picker to open.
     */
    public static final int PERMISSION_REQUEST_PROFILE_CAMERA = 102;
    public static final int PERMISSION_REQUEST_PROFILE_GALLERY = 103;
    /**
     * All three are checked and requested together for either picker, so a gallery pick also needs
     * the camera permission.
     */
    public static final String[] permissionsProfile ={"android.permission.CAMERA","android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private static final String TAG = "SETTINGS_ACTIVITY";
    public static boolean running = false;
    /**
     * Public pictures directory with a trailing slash; the camera writes temp.jpg here, and
     * onActivityResult reads it back and deletes it.
     */
    public static String DIRECTORY_IMAGES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/";

    /**
     * Last bitmap passed to saveImage. Being static, it outlives this activity instance, and
     * saveSettings uploads it whenever it is not null.
     */
    private static Bitmap image = null;
    private Sidebar sidebar;
    private TripDataSource dataSource;
    private GoogleCloudMessaging gcm = null;
    protected PassengerService uS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.sherlock_menu_name_settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Restored before credentials() and settings() are read below, so the fields show the
        // stored values.
        pS.restoreSession();

        setContentView(R.layout.settings);

        // Runs after setContentView because the injected views are looked up in the settings
        // layout.
        Inject.into(this);
        SettingsActivity.running = true;
        final Credentials storedCreds = pS.credentials();
        final UserSettings userSettings = pS.settings();

        // Without credentials no field is filled; without settings only the email is.
        if(storedCreds != null){
            mEmail.setText(storedCreds.getEmail());

            if(userSettings != null){
                mFirstName.setText(userSettings.firstName);
                mLastName.setText(userSettings.lastName);
                mPhone.setText(userSettings.phone);
            }

            if(storedCreds.getPicture() != null){
                profilePic.setImageBitmap(storedCreds.getPicture());
            } else {

                // get Profile photo from backend
                pS.getPhoto(new Async.Observer<Bitmap>() {

                    @Override
                    public void onError(Throwable error) {
                    }

                    // A fetched picture is cached on the in-memory credentials and enables the
                    // rotate button; the session is not saved here, and a failed fetch leaves the
                    // view as it was.
                    @Override
                    public void onResult(Bitmap result) {
                        if(result!=null) {
                            rotate.setVisibility(View.VISIBLE);
                            profilePic.setImageBitmap(result);
                            storedCreds.setPicture(result);
                        }
                    }
                });
            }
        }

        this.sidebar = getSidebar();
    }

    /**
     * Takes a View so it has the shape of a layout onClick handler; the view itself is not used.
     */
    public void setImage(final View view){
            selectImage();
    }

    /**
     * Captures the view's drawing cache, the picture as rendered at the view's size, rotates it 90
     * degrees clockwise and stores it through saveImage; the upload waits for saveSettings.
     * Destroying the cache first forces a fresh capture, so each press turns the previous result a
     * further 90 degrees.
     */
    @Inject.Listener public void rotate_OnClick(View v) {
        Mint.logEvent("Photo rotate");

        if(profilePic != null && profilePic.getDrawable() != null ){
            Matrix matrix = new Matrix();
            matrix.preRotate(90);
            profilePic.destroyDrawingCache();
            profilePic.buildDrawingCache();
            Bitmap bmap = profilePic.getDrawingCache();
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);

            // save image for settings
            saveImage(rotatedBitmap);
        } else {
            showInfo(getString(R.string.settings_add_photo_no_image));
        }
    }

    private void selectImage()
    {

        final CharSequence[] items = {
                getString(R.string.settings_add_photo_take_photo),
                getString(R.string.settings_add_photo_from_gallery),
                getString(R.string.settings_add_photo_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_add_photo_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Positions follow the order of items: 0 camera, 1 gallery, 2 cancel.
                switch(item){

                    case 0:
                        askForPermission(PERMISSION_REQUEST_PROFILE_CAMERA);
                        break;
                    case 1:
                        askForPermission(PERMISSION_REQUEST_PROFILE_GALLERY);
                        break;
                    case 2:
                        dialog.dismiss();
                        break;

                }
            }
        });

        builder.show();
    }

    /**
     * From Android 6.0 permissions are granted at run time: when the set is not already held, all
     * three are requested and onRequestPermissionsResult continues with the same code. Older
     * versions grant them at install, so the picker opens directly.
     */
    private void askForPermission(final int codePermission){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if(Global.hasPermission(this,permissionsProfile)){
                if(codePermission == PERMISSION_REQUEST_PROFILE_CAMERA){
                    showCamera();
                } else {
                    showGallery();
                }
            } else {
                requestPermissions(permissionsProfile, codePermission);
            }
        } else {
            if(codePermission == PERMISSION_REQUEST_PROFILE_CAMERA) {
                showCamera();
            } else {
                showGallery();
            }
        }
    }

    private void showCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full photo to this file instead of returning it in the result
        // intent, which is why the camera branch of onActivityResult reads the file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new java.io.File(DIRECTORY_IMAGES, "temp.jpg")));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void showGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The result arrives in onActivityResult under SELECT_FILE, with the picked image as the
        // intent's data uri.
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each picker opens only when the grant array is at least as long as the asked list and
        // Global.hasPermission accepts the list; otherwise nothing happens. The camera case checks
        // the permissions passed back, the gallery case the class's own list.
        switch (requestCode) {
            case PERMISSION_REQUEST_PROFILE_CAMERA:
                if(grantResults.length >= permissions.length && Global.hasPermission(this,permissions)){
                    showCamera();
                }
                break;
            case PERMISSION_REQUEST_PROFILE_GALLERY:
                if(grantResults.length >= permissions.length && Global.hasPermission(this,permissionsProfile)){
                    showGallery();
                }
                break;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"RESULT CODE >>> "+resultCode);
        // Any other result code, such as a cancelled picker, only shows a toast with that code.
        if(resultCode == Activity.RESULT_OK) {
            rotate.setVisibility(View.VISIBLE);

            // camera
            if (requestCode == REQUEST_CAMERA) {
                try {
                    java.io.File f = new java.io.File(DIRECTORY_IMAGES, "temp.jpg");
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inDither = false;
                    bitmapOptions.inPurgeable = true;
                    bitmapOptions.inInputShareable = true;
                    bitmapOptions.inTempStorage = new byte[32 * 1024];
                    // The decoder rounds 3 down to a power of two, so a 4000x3000 photo decodes at
                    // 2000x1500 before resizeBitmap brings it to 300x300.
                    bitmapOptions.inSampleSize = 3;

                    // Any failure here is logged and shown, and no upload happens.
                    Bitmap bm = resizeBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions));

                    // The photo is shown, saved to the session and its upload started before the
                    // temporary file is deleted.
                    uploadPhoto(bm);
                    f.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfo(getString(R.string.settings_add_photo_error));
                }

                // gallery
            } else if (requestCode == SELECT_FILE) {
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, SettingsActivity.this);
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                btmapOptions.inDither = false;
                btmapOptions.inPurgeable = true;
                btmapOptions.inInputShareable = true;
                btmapOptions.inTempStorage = new byte[32 * 1024];
                btmapOptions.inSampleSize = 3;

                Bitmap bm;
                try {
                    // A picture without a file path (a cloud provider, newer systems) is read
                    // through its uri.
                    bm = resizeBitmap(tempPath != null ? BitmapFactory.decodeFile(tempPath, btmapOptions)
                            : BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImageUri), null, btmapOptions));
                } catch (FileNotFoundException e) {
                    showInfo(getString(R.string.settings_add_photo_error));
                    return;
                }

                // Gallery pictures go to 300x300, then down to 200x200, and are turned 90 degrees
                // counterclockwise before upload; camera photos keep 300x300 and their decoded
                // orientation.
                Matrix matrix = new Matrix();
                matrix.preRotate(-90);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 200, 200, true);
                Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                        matrix, true);

                uploadPhoto(rotatedBitmap);

            }
        } else {
            Global.showToastMessage("Canceled " + resultCode);
        }
    }

    /**
     * Shows the bitmap, keeps it in the static image for saveSettings and stores it on the session
     * credentials, so the picture survives a restart even if no upload succeeds.
     */
    private void saveImage(final Bitmap upload){

        // keep the image to upload it when the settings are saved
        profilePic.setImageBitmap(upload);
        image = upload;

        // save in the local session
        Credentials cred = pS.credentials();
        cred.setPicture(upload);
        pS.setCredentials(cred);
        pS.saveSession();
    }

    /**
     * The local copy is saved before the network call, so a failed upload still leaves the new
     * picture on screen and in the session. Mint pairs the start, stop and cancel calls by the
     * transaction name, so the three strings must stay equal.
     */
    private void uploadPhoto(final Bitmap upload) {
        // keep the image to upload it when the settings are saved
        saveImage(upload);

        // upload to backend
        Mint.transactionStart("Photo upload");

        pS.uploadPhoto(upload, new Async.Observer<Void>() {

            @Override public void onError(Throwable error) {
                Mint.transactionCancel("Photo upload", error.getMessage());
                hideSpinner();
                showInfo(getString(R.string.settings_add_photo_error));
            }

            @Override public void onResult(Void result) {
                showMessage(R.string.image_saved);
                hideSpinner();
                Mint.transactionStop("Photo upload");
            }
        });

    }

    /**
     * Scales each side by its own factor, so the result is about 300x300 whatever the source
     * shape: 2000x1500 gives factors 0.15 and 0.2. The aspect ratio is not kept and no filtering
     * is applied.
     */
    private Bitmap resizeBitmap(Bitmap source){
        int w = 300;
        int h = 300;
        float factorH = h / (float) source.getHeight();
        float factorW = w / (float) source.getWidth();
        return Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factorW), (int) (source.getHeight() * factorH), false);
    }

    /**
     * The session is saved first, so local edits stay even if the backend rejects them; then
     * editSettings runs, and only after it succeeds is the pending image uploaded, the sidebar
     * updated and the screen closed. Either failure hides the spinner, shows an error and keeps
     * the screen open.
     */
    public void saveSettings(final View view) {
        Mint.logEvent("Profile updated");

        // edit fields Profile
        Credentials credentials = pS.credentials();
        UserSettings userSettings = pS.settings();
        String name = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String phone = mPhone.getText().toString();

        // update only the fields that have changed
        if(!name.equals(userSettings.firstName)){
            userSettings.setFirstName(name);
        }

        if(!lastName.equals(userSettings.lastName)){
            userSettings.setLastName(lastName);
        }

        if(!phone.equals(userSettings.phone)){
            userSettings.setPhone(phone);
        }

        // to view image
        if(profilePic != null){
            profilePic.buildDrawingCache();
            Bitmap bmap = profilePic.getDrawingCache();
            credentials.setPicture(bmap);
        }

        // to make change
        pS.setSettings(userSettings);
        pS.setCredentials(credentials);
        pS.saveSession();

        showSpinner();

        // save changes on backend
        pS.editSettings(name, lastName, phone, new Async.Observer<Void>() {

            @Override public void onError(Throwable error) {
                hideSpinner();
                showInfo(getString(R.string.settings_add_photo_error));
            }

            @Override public void onResult(Void result) {

                // save camera changes on backend
                if(image != null){

                    pS.uploadPhoto(image, new Async.Observer<Void>() {

                        @Override public void onError(Throwable error) {
                            hideSpinner();
                            showInfo(getString(R.string.settings_add_photo_error));
                        }

                        @Override public void onResult(Void result) {
                            // If the sidebar update throws, the exception is printed and the
                            // spinner and finish steps after it are skipped.
                            try{
                                if(sidebar != null){
                                    sidebar.setPicture(image);
                                }

                                hideSpinner();
                                SettingsActivity.this.finish();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    hideSpinner();
                    SettingsActivity.this.finish();
                }

            }

        });


    }

    /**
     * Reads the DATA column from the first row of a cursor managed by the activity; the value may
     * be null, which the caller handles by reading the uri stream instead.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;

        // Only button id 1 from showChoice goes on: stored trips are deleted, the push
        // unregistration starts in the background and signOut runs without waiting for it.
        if (item.getItemId() == R.id.action_logout){
            dataSource = new TripDataSource(this.getApplicationContext());
            showChoice(getString(R.string.settings_menu_dialog_tittle),
                    getString(R.string.settings_menu_dialog_message),
                    getString(R.string.settings_menu_dialog_positive_btn),
                    getString(R.string.settings_menu_dialog_negative_btn), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int id) {

                    if (id == 1) {
                        dataSource.open();
                        dataSource.removeAll();

                        dataSource.close();

                        unregister();
                        signOut();
                    }
                }
            });
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    private void unregister(){
        new AsyncTask<Void, Void, Void>() {
            // GoogleCloudMessaging.unregister blocks on the network, so it runs off the main
            // thread; the stored registration id is removed only when the call succeeds, and any
            // failure is just printed.
            @Override protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    gcm.unregister();
                    Global.removeRegistrationId(getApplicationContext());
                    Log.d("UNREGISTER >>>>>> ", " OKOKOKOKOKOK");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
