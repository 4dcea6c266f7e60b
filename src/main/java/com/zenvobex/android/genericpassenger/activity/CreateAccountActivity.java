/*
 * Registration screen that collects e-mail, password, phone, first and last name, checks them in a
 * fixed order on the device, and then asks the backend whether the e-mail is free before it sends
 * a sign-up request. The dialing code in area starts from GetCountryDialingCode. A country picker
 * can replace it; the picker is built from the CountryCodes string array and the flag_indexes raw
 * JSON, and showFlag uses the same JSON to cut the matching 16x16 tile from the flags sprite
 * sheet. After a successful sign-up the passenger permissions are checked or requested before
 * MainActivity opens. Request code 105 belongs to the account-permission request that fills the
 * e-mail field, and 101 to the request made after sign-up.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.backend.service.UserProtocol;
import com.ivory.Exceptions;
import com.ivory.Format;
import com.splunk.mint.Mint;
import com.technorides.common.users.Session;
import com.technorides.common.view.EditTextWithTextView;

import java.io.IOException;
import java.io.InputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends UserFragmentActivity {

    @Inject.Content
    public EditTextWithTextView mEmail;
    @Inject.Content
    public ImageView flagArea;
    @Inject.Content
    public EditTextWithTextView phone, password;
    @Inject.Content
    public EditTextWithTextView name;
    @Inject.Content
    public EditTextWithTextView lastName;

    @Inject.Content
    public Button signUp;
    /**
     * Set from the moment the sign-up request is sent until it fails; createAccount does nothing
     * while it is true, so a second tap cannot send another sign-up while one is pending.
     */
    private boolean mCreatingAccount;

    private Integer area;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_passager);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sherlock_menu_registration_tittle);
        }
            // The annotated view fields are read from here on, starting with mEmail in
            // getCurrentEmail, so this call has to stay after setContentView and before them.
            Inject.into(this);


        getCurrentEmail();

        // area holds the dialing code that is put before the phone number in createAccount. Picking
        // a country in the flag dialog replaces it.
        area = GetCountryDialingCode();


        // The country for the first flag falls back in three steps: the SIM country ISO, then the
        // company's configured country, then the CountryCodes entry whose dialing code is 1. If
        // the flag JSON has no key for the result, the JSONException is logged and the flag image
        // stays as the layout left it.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getSimCountryIso();
            if (countryCode.length() == 0) {
                countryCode = Settings.COMPANY.getCountry(this);
            }
            if (countryCode.length() == 0) {
                countryCode = getCountryName(1);
            }
            showFlag(flagArea, countryCode);
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * From Android M the account permission is a runtime one. With it, the owner's e-mail fills
     * the field; without it, a request is started with code 105 and onRequestPermissionsResult
     * fills the field later. Earlier versions grant it at install, so the field is filled
     * directly.
     */
    private void getCurrentEmail() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Global.hasPermission(this,Global.permissionAccount)) {
                mEmail.setText(Global.getOwnerEmail());
            } else {
                requestPermissions(Global.permissionAccount,105);
            }
        } else {
                mEmail.setText(Global.getOwnerEmail());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 101 comes from the permission request made after sign-up, and 105 from
        // getCurrentEmail.
        switch (requestCode) {
            case 101:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length >= permissions.length){
                    showMainActivity();
                }
                break;
            case 105:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length >= permissions.length && Global.hasPermission(this, Global.permissionAccount)){
                    mEmail.setText(Global.getOwnerEmail());
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Inject.Listener
    public void flagArea_OnClick(View v) throws JSONException {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayAdapter<Country> availableCountries = availableCountries();

        builder.setAdapter(availableCountries, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int selectedItem) {
                dialog.dismiss();
                Country selectedCountry = availableCountries.getItem(selectedItem);
                area = selectedCountry.getArea();

                try {
                    showFlag(flagArea, selectedCountry.getShortName());
                } catch (JSONException e) {
                    Mint.logException(e);
                    e.printStackTrace();
                }
            }
        });


        builder.create();
        builder.show();
    }

    /**
     * Reads the whole raw resource into one buffer sized by available() and parses it as a UTF-8
     * JSON object. An IOException is logged and gives null; a parse error is thrown to the caller.
     */
    public  JSONObject loadJSONFromRaw(int resource) throws JSONException {
        String json;
        try {
            InputStream is = getResources().openRawResource(resource);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Mint.logException(ex);
            ex.printStackTrace();
            return null;
        }

        return new JSONObject(json);

    }

    /**
     * Each CountryCodes entry is split on commas: field 0 is the dialing code, field 1 is the
     * short name, and field 2 is passed along to Country. The lowercased short name is the key
     * into flag_indexes, so an entry "N,XX,Label" gives an item with area N and the flag index
     * stored under "xx". An entry is logged and left out when its code is not numeric, its short
     * name is missing from the JSON, or loadJSONFromRaw returned null, so the adapter can hold
     * fewer items than the array.
     */
    public ArrayAdapter<Country> availableCountries() throws JSONException {
        JSONObject jsonFlags = loadJSONFromRaw(R.raw.flag_indexes);


        String[] countries_file = getResources().getStringArray(R.array.CountryCodes);

        ArrayAdapter<Country> countries = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item);
        for (String s:countries_file) {

            String[] splitted_country = s.split(",");

            try {
                countries.add(new Country(jsonFlags.getInt(splitted_country[1].toLowerCase()),
                        splitted_country[2], splitted_country[1],
                        Integer.valueOf(splitted_country[0])));
            } catch (NumberFormatException | NullPointerException | JSONException e) {
                Mint.logException(e);
                e.printStackTrace();
            }
        }

        return countries;
    }

    /**
     * Returns field 1 of the first CountryCodes entry whose numeric field 0 equals areaCode, or
     * null when none does; each call re-reads and re-splits the whole array.
     */
    public  String getCountryName(int areaCode) {
        String[] rl = getResources().getStringArray(R.array.CountryCodes);
        for (String aRl : rl) {
            String[] g = aRl.split(",");
            if ((Integer.valueOf(g[0])).equals(areaCode)) {
                return g[1];
            }
        }

        return null;
    }



    /**
     * The value stored under the lowercased country code is used as the y pixel offset of a 16x16
     * tile in the flags sheet, whose column is always 0; a value of 32, for example, selects pixel
     * rows 32 to 47.
     */
    public void showFlag(ImageView imageView, String country) throws JSONException {
        JSONObject jsonFlags = loadJSONFromRaw(R.raw.flag_indexes);

        showSpriteSheet(imageView, R.drawable.flags, 0,
                jsonFlags.getInt(country.toLowerCase()), 16, 16);
    }

    /**
     * Show a sprite sheet on an ImageView
     *
     * @param imageView where to put the ajusted Image
     * @param spriteSheet the resource ID of the sprite sheet (transparent)
     * @param x top x coordinate of the subimage to extract from the sprite sheet
     * @param y top y coordinate of the subimage to extract from the sprite sheet
     * @param width width of the subimage
     * @param height height of the subimage
     */
    public void showSpriteSheet(ImageView imageView, int spriteSheet, int x, int y, int width, int height){
        InputStream inputStream = getResources().openRawResource(spriteSheet);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            Mint.logException(e);
        }
        Bitmap resizedBitmap;

        // The tile is cut out first and only then scaled to 32x32 with filtering, so only the
        // chosen flag is enlarged rather than the whole sheet.
        Bitmap flag = Bitmap.createBitmap(bitmap,x,y,width,height);
        resizedBitmap= Bitmap.createScaledBitmap(flag, 32, 32, true);

        imageView.setImageBitmap(resizedBitmap);

    }

    /**
     * The checks run in a fixed order and stop at the first failure, which puts an error on its
     * field and gives it focus, so the user sees one problem at a time. When every field is empty,
     * a single general message is shown instead. Only when all local checks pass is the e-mail
     * sent to checkMail, and callback runs only when that call succeeds.
     */
    public void validateForm(Runnable callback) {
        String email = mEmail.getText().toString();
        String pwd = password.getText().toString();
        String phoneNum = phone.getText().toString();
        String firstname = name.getText().toString();
        String lastname = lastName.getText().toString();

        if (firstname.length() == 0 && lastname.length() == 0 && email.length() == 0
                && pwd.length() == 0 && phoneNum.length() == 0) {
            showInfo(getString(R.string.from_error_empty_fields));
        } else if (email.length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        } else if (!email.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        } else if (pwd.length() < 5) {
            password.setError(getString(R.string.error_password_size));
            password.requestFocus();
        } else if (phoneNum.length() == 0) {
            phone.setError(getString(R.string.create_account_form_phone_is_empty));
            phone.requestFocus();
        } else if (phoneNum.length() < 5) {
            phone.setError(getString(R.string.create_account_form_phone_is_tooshort));
            phone.requestFocus();
        } else if (firstname.length() == 0) {
            name.setError(getString(R.string.form_error_empty_name));
            name.requestFocus();
        } else if (lastname.length() == 0) {
            lastName.setError(getString(R.string.form_error_empty_last_name));
            lastName.requestFocus();
        }
        else {
            // Both observer callbacks hide the spinner, so every way out of checkMail clears it.
            showSpinner(getString(R.string.validate_message));
            pS.checkMail(mEmail.getText().toString(), Settings.COMPANY.getRtaxi(this),
                    new Async.Observer<Session>() {
                        @Override
                        public void onResult(Session session) {
                            hideSpinner();
                            callback.run();
                        }

                        @Override
                        public void onError(Throwable error) {
                            hideSpinner();
                            if (error instanceof Exceptions.ResponseStatusException) {
                                // 109: the e-mail is already registered
                                if ((((Exceptions.ResponseStatusException) error)
                                        .status == 109)) {
                                    mEmail.setError(getString(R.string.form_error_invalid_email_exist));
                                    mEmail.requestFocus();
                                } else {
                                    showError(error);
                                }
                            } else {
                                showError(error);
                            }
                        }
                    });
        }
    }

    /**
     * Sign-up runs in three stages: the form checks and the remote e-mail check in validateForm,
     * then processAndValidate on the request object, and only then the signup call. Any failure
     * before the last stage leaves mCreatingAccount false, so the user can try again.
     */
    public void createAccount() {
        if (!mCreatingAccount) {
            validateForm(new Runnable() {
                @Override
                public void run() {
                    UserProtocol.SignUpRequest info = new UserProtocol.SignUpRequest();
                    info.email = mEmail.getText().toString();

                    info.phone = phone.getText().toString();

                    info.password = password.getText().toString();
                    info.name = name.getText().toString();
                    info.lastName = lastName.getText().toString();
                    info.rtaxi = Settings.COMPANY.getRtaxi(CreateAccountActivity.this);
                    try {
                        // processAndValidate throws ValidationException with a code. ERR_MESSAGES
                        // maps known codes to string resources, and any other code falls back to
                        // the generic create-account error.
                        info.processAndValidate();
                    } catch (Format.ValidationException e) {
                        Mint.logException(e);
                        String description = ERR_MESSAGES.containsKey(e.code) ? getString(ERR_MESSAGES.get(e.code)) : null;
                        if (description == null) {
                            description = getString(R.string.create_account_form_error);
                        }
                        showInfo(description);
                        return;
                    }
                    // The checked phone goes with the chosen country's dialing code before it.
                    info.phone = "+" + area + info.phone;

                    showSpinner(getString(R.string.create_account_spinner));
                    // Set only once the request is about to go out, and cleared only in onError;
                    // on success the activity finishes, so it is not reset there.
                    mCreatingAccount = true;

                    pS.signup(info, new Async.Observer<Session>() {
                        @Override
                        public void onResult(Session result) {
                            hideSpinner();
                            // Runtime permissions are needed on Android M and later
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Global.hasPermission(CreateAccountActivity.this,
                                        Global.permissionsPassenger)) {
                                    showMainActivity();
                                } else {
                                    // Code 101 brings the user back through
                                    // onRequestPermissionsResult, which opens the main screen.
                                    requestPermissions(Global.permissionsPassenger,
                                            101);
                                }
                            } else {
                                showMainActivity();
                            }
                        }

                        @Override
                        public void onError(Throwable ex) {
                            mCreatingAccount = false;
                            hideSpinner();
                            showError(ex);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The activity closes only when the listener receives id 1; any other button
                // leaves the form as it is.
                if (id == 1) {
                    //Yes button clicked
                    finish();
                }
            }
        };

        showChoice(getString(R.string.create_account_cancel_popup_tittle), getString(R.string.create_account_cancel_popup_message),
                getString(R.string.create_account_cancel_popup_success), getString(R.string.create_account_cancel_popup_cancel),
                dialogClickListener);
    }

    @Inject.Listener
    public void signUp_OnClick(View v) {
        createAccount();
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops any activities above an existing MainActivity in the task, and finish
        // removes this one, so Back from the main screen does not return to the form.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }
}
