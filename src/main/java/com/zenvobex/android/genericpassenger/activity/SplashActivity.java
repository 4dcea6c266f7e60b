/*
 * Entry screen: it starts the Mint session, makes sure a push registration id exists, checks
 * Google Play services and then, one second after each resume, restores the stored session and
 * passes the credentials to the parent's restoreSession to decide where to go. The launch intent's
 * extras are kept in extrasPush for later use. Registration runs on a background thread and stores
 * the id through Global, so later launches that find it skip the network call.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.backend.model.passenger.Credentials;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.splunk.mint.Mint;

public class SplashActivity extends UserFragmentActivity {

  private static final long LEAVE_SPLASH_DELAY = 1000;

  private GoogleCloudMessaging gcm = null;
  /**
   * Sender id passed to GoogleCloudMessaging.register; the id that call returns is what gets
   * stored.
   */
  private String SENDER_ID = "YOUR_GCM_SENDER_ID";
  private String regId;
  private final Handler leave = new Handler();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

    setContentView(R.layout.splash);

    // REGISTER GCM
    this.register();
    extrasPush = getIntent().getExtras();

    checkIfMapsIsOk();
  }

  @Override public void onResume() {
    super.onResume();
    Mint.logEvent("Splash displayed");
    // A new delayed jump is posted on every resume, so each resume leaves the splash 1000 ms
    // later; onPause drops a jump that has not run yet.
    leave.postDelayed(new Runnable() {
      @Override public void run() {
        leaveSplash();
      }
    }, LEAVE_SPLASH_DELAY);
  }

  @Override public void onPause() {
    super.onPause();
    leave.removeCallbacksAndMessages(null);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  /**
   * onCreate ignores the result, so the splash still leaves after the delay even while the error
   * dialog is shown; 1122 is the request code handed to getErrorDialog.
   */
  public boolean checkIfMapsIsOk() {
    int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (checkGooglePlayServices != com.google.android.gms.common.ConnectionResult.SUCCESS) {
      GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this, 1122).show();
      return false;
    }
    return true;
  }

  /**
   * The session is restored before the credentials are read, so a stored login is in memory when
   * restoreSession decides where to go.
   */
  public void leaveSplash() {
    pS.restoreSession();
    Credentials storedCreds = pS.credentials();
    restoreSession(storedCreds, this);
  }

  public void register() {
    // check if GCM is ok
    if (Global.checkPlayServices(this)) {
      gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
      try {
        // If reading the stored id throws, regId stays null and a new registration is started
        // below.
        regId = Global.getRegistrationId(Global.getContext());
      } catch (Exception e) {
        e.printStackTrace();
      }
      // if no exist registration ID make registration GCM
      if (regId == null || regId.isEmpty()) {
        Log.d(" TAG GCM >>> ", "No exists ID GCM");
        registerInBackground();
      } else {
        // if exist registration ID
        Log.d(" TAG GCM >>> ", "Registration ID already exists");
      }
    } else {
      Log.e(" TAG GCM >>> ", "No valid Google Play Services APK found.");
    }
  }

  /**
   * register blocks on the network, so it runs in an AsyncTask and writes regId from that thread.
   * On failure nothing is stored, so the next onCreate tries again.
   */
  public void registerInBackground() {
    new AsyncTask<Void, Void, Void>() {
      private String msg;

      @Override protected Void doInBackground(Void... arg0) {
        if (gcm == null) gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        try {
          regId = gcm.register(SENDER_ID);
          msg = "Movil registrado";

          Global.storeRegistrationID(getApplicationContext(), regId);
          Log.d("TAG GCM >>> ", " OK >>>>>>>>>>>>>>>> " + msg);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    }.execute();
  }

}
