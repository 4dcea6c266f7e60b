/*
 * Second login screen: it fills the email field from the device owner's account when it can,
 * checks the typed email and password, and then starts an asynchronous login. On Android M and
 * later, the account permission is requested in onCreate and the passenger permissions are
 * requested before login, and onRequestPermissionsResult picks up each flow by its request code. A
 * successful login opens MainActivity and closes this screen. The forgot-password button asks for
 * confirmation in a dialog and then sends a recovery request for the typed email.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;
import com.technorides.common.users.Session;
import com.technorides.common.view.EditTextWithTextView;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginStep2Activity extends UserFragmentActivity {

    /**
     * Request code for the account permission asked for in onCreate; the passenger permissions use
     * the literal 101 in both login_OnClick and onRequestPermissionsResult, so those two must
     * change together.
     */
    private static final int PERMISSION_REQUEST_CODE = 105;

    @Inject.Content
    public EditTextWithTextView mEmail;
    @Inject.Content
    public EditTextWithTextView mPassword;
    @Inject.Content
    public Button login;
    @Inject.Content
    public Button forgotPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step2_passager);
        // Must run before any use of mEmail below, since the @Inject.Content fields are read right
        // after.
        Inject.into(this);

        // Before M, permissions are granted at install, so the owner email is read without asking.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if (Global.hasPermission(this, Global.permissionAccount)){
                mEmail.setText(Global.getOwnerEmail());
            } else {
                requestPermissions(Global.permissionAccount, PERMISSION_REQUEST_CODE);
            }
        } else {
            mEmail.setText(Global.getOwnerEmail());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // Login starts only if every passenger permission now checks as granted; on denial
                // nothing happens and the user must tap login again, which asks again.
                if (grantResults.length >= permissions.length && Global.hasPermission(this, Global.permissionsPassenger)) {
                    // Action permission granted
                    startLogin(mEmail.getText().toString(), mPassword.getText().toString());
                }
                return;
            }
            // Last case, so no fall-through; a denied account permission just leaves the email
            // field empty for typing.
            case PERMISSION_REQUEST_CODE: {
                if (grantResults.length >= permissions.length && Global.hasPermission(this, Global.permissionAccount)) {
                    // permission granted
                    mEmail.setText(Global.getOwnerEmail());
                }
            }
        }
    }

    @Inject.Listener
    public void login_OnClick(View v) {
        // Checks run in order and stop at the first failure, which sets an error on that field and
        // focuses it; no login or permission request happens then.
        if (mEmail.getText().toString().length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        }
        else if (!mEmail.getText().toString().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        }
        else if (mPassword.getText().toString().length() < 5) {
            // The password length is counted after toString: 4 characters is rejected, 5 is
            // accepted.
            mPassword.setError(getString(R.string.login_step2_passager_error_empty_email));
            mPassword.requestFocus();
        } else {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                if (Global.hasPermission(this, Global.permissionsPassenger)){
                    startLogin(mEmail.getText().toString(), mPassword.getText().toString());
                } else {
                    requestPermissions(Global.permissionsPassenger, 101);
                }
            } else {
                startLogin(mEmail.getText().toString(), mPassword.getText().toString());
            }
        }
    }

    private void startLogin(String email, String password) {
        // The credentials carry the company value read from Settings alongside the typed email and
        // password.
        Credentials cred = new Credentials(
                email,
                password,
                Settings.COMPANY.getRtaxi(this)
        );

        // The spinner stays up until the async result; each callback below hides it before doing
        // anything else.
        showSpinner(getString(R.string.spinner_message));

        pS.login(cred, new Async.Observer<UserProtocol.SessionIDResponse>() {

            @Override
            public void onResult(UserProtocol.SessionIDResponse result) {
                Mint.logEvent("Login");
                hideSpinner();
                Intent intent = new Intent(LoginStep2Activity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                // Finishing keeps the back button on the main screen from returning to this login
                // form.
                finish();
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                showError(error);
            }
        });
    }

    @Inject.Listener
    public void forgotPassword_OnClick(View v) {
        // The dialog text gets its ##EMAIL## marker replaced with whatever is in the email field,
        // which is not validated here, so an empty field yields an empty address in the message.
        showChoice(
                getString(R.string.login_step2_passager_btn_tittle),
                getString(R.string.login_step2_passager_dialog_message).replaceAll("##EMAIL##", mEmail.getText().toString()),
                getString(R.string.login_step2_passager_dialog_positive_btn),
                getString(R.string.login_step2_passager_dialog_negative_btn),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The recovery request is sent only when the dialog reports id 1; any
                        // other id closes the dialog without a request.
                        if (id == 1) {

                            showSpinner(getString(R.string.spinner_message));

                            pS.forgotPassword(
                                    mEmail.getText().toString(),
                                    Settings.COMPANY.getRtaxi(LoginStep2Activity.this),
                                    new Async.Observer<Session>() {

                                        @Override
                                        public void onResult(Session session) {
                                            hideSpinner();
                                            showInfo(getString(R.string.login_step2_passager_dialog_success_recover));
                                        }

                                        @Override
                                        public void onError(Throwable ex) {
                                            hideSpinner();
                                            showError(ex);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }
}
