/*
 * Base activity for the passenger screens. It holds the async-wrapped PassengerService, the
 * controller and the socket and connectivity handling. onCreate points the PassengerMessageHandler
 * singleton at this activity and builds the service and controller. onResume mirrors the socket
 * state into a dropdown alert, turns off service notifications, starts the network monitor, fills
 * the sidebar and starts a 10-second polling chain that force-disconnects the socket when
 * connectivity is lost; onPause turns notifications back on, stops the monitor and cancels the
 * chain. The rest routes the user between screens: restoring a session leads to login or main, and
 * amount messages from the server lead to net-pay, qualification or a confirmation dialog.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.receivers.NetworkMonitor;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.views.DropdownAlertView;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.QueryString;
import com.zenvobex.backend.service.UserProtocol;
import com.ivory.Exceptions;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;
import com.winsontan520.wversionmanager.library.WVersionManager;

import java.util.Locale;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkStatusListener with an empty callback, so status changes reported through that
 * interface have no effect here; connectivity reactions come from the polling in
 * checkInternetConnection.
 */
public class UserFragmentActivity extends DTFragmentActivity
	implements NetworkMonitor.NetworkStatusListener {

    /**
     * Delay in milliseconds between connectivity polls: 10 * 1000 = 10 seconds.
     */
    private static final int CHECK_INTERNET_CONNECTION_TIMER = 10 * 1000; // 10 seg
    /**
     * Static, so every instance of this class and its subclasses shares it. It starts false, so
     * the first poll after the process starts can never force a disconnect; only a change from
     * true to false does.
     */
    private static boolean lastIsInternetAvailable = false;
    /** Runs this screen's connection check while it is resumed. */
    private final Handler internetCheck = new Handler();
	private Sidebar mSidebar = null;

    public static String OPERATION_ID = "opId";
    public static String AMOUNT = "amount";
    public static String DATA = "data";

	@Override
	public void onNetworkStatusChange(boolean isAvailable) {
	}

	/**
	 * Looks up the view lazily and caches it. If the layout has no R.id.sidebar this returns null,
	 * and the lookup repeats on every call. init(this) runs on every non-null call, not just the
	 * first, so callers that call this two or three times in a row re-initialise it each time.
	 */
	public Sidebar getSidebar(){
		if (mSidebar == null) {
			mSidebar = (Sidebar) findViewById(R.id.sidebar);
		}
		if (mSidebar != null) {
			mSidebar.init(this);
		}
		return mSidebar;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onCreate and state restore, so the drawer toggle is synced only
		// once the layout exists.
		if (getSidebar() != null) {
			getSidebar().syncState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LinearLayout viewNetPay = (LinearLayout) findViewById(R.id.credit_card_sidebar);

		// Hides the credit-card sidebar entry only when credentials are known and say there is no
		// mobile payment. A null service, null credentials or a missing view leaves the entry as
		// the layout defines it.
		if (pS != null && pS.credentials() != null && !pS.credentials().hasMobilePayment
				&& viewNetPay != null ) {
			viewNetPay.setVisibility(View.GONE);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sidebar toggle gets the item first; if it consumes the item (for example, the home
		// button opening the drawer), the superclass never sees it.
		if (getSidebar() != null && getSidebar().getToggle() != null) {
			if (getSidebar().getToggle().onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected NetworkMonitor networkMonitor;
	/**
	 * Null until onCreate assigns it, so any method using it before onCreate would fail.
	 */
	public PassengerService pS;
	public Ringtone ringtone;

	public PassengerService getPS() {
		return pS;
	}
	public PassengerActivityController getController() {
		return mController;
	}

	/**
	 * Matches the SIM country ISO code, upper-cased, against entries of R.array.CountryCodes of
	 * the form "code,ISO". For example, an entry "44,GB" and a SIM ISO of "gb" give 44. Each entry
	 * must contain a comma and a numeric first field.
	 */
	public int GetCountryDialingCode(){
		String CountryDialingCode = "";

		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String CountryID= manager.getSimCountryIso().toUpperCase(Locale.US);
		String[] rl= this.getResources().getStringArray(R.array.CountryCodes);
		for(String g:rl){
			String[] g1=g.split(",");
			if(g1[1].trim().equals(CountryID.trim())){
				CountryDialingCode=g1[0];
				break;
			}
		}
		// No matching entry falls back to 1.
		if(CountryDialingCode.equals(""))
			CountryDialingCode="1";

		return Integer.valueOf(CountryDialingCode);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The handler singleton is pointed at this activity before anything else runs, so socket
		// messages are delivered to the most recently created screen.
		PassengerMessageHandler.instance().setActivity(this);
        super.onCreate(savedInstanceState);

	    Global.setContext(this);
	    initRingtone();

        // The service singleton is wrapped by Async with the executor from getSyncdExecutor. The
        // service calls below that take an Async.Observer get their outcome through its onResult
        // or onError.
        pS = new Async(getSyncdExecutor())
            .wrap(PassengerService.class, PassengerServiceImpl.getInstance(this));
        if (savedInstanceState != null) {
            // Bundle.getLong returns 0 when the key is absent. mOpId stays null only when there is
            // no saved state.
            mOpId = savedInstanceState.getLong("opId");
        }
	    // The controller is built once per instance and shares this activity's wrapped service.
	    if (mController == null) {
		    mController = new PassengerActivityController(this, pS);
	    }

        // Created here but only started in onResume and stopped in onPause.
        networkMonitor = new NetworkMonitor(this);
    }

	public void initRingtone(){

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// May be null when no default notification sound is available; playRing checks for that.
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs after the layout is inflated, so fields bound to views can find them.
		Inject.into(this);
	}
	
	protected PassengerActivityController mController;
	
	
	protected SharedPreferences getSettings() {
		return getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
	}
	
	
    /**
     * Null until onCreate restores it from a saved state.
     */
    protected Long mOpId;
    /**
     * Builds an email intent whose body is only the throwable's message, and shows it through a
     * chooser. The same toast is shown whether a mail app was found or not; a missing handler is
     * only printed.
     */
    protected void sendBug(Throwable ex) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.bugmail_email) });
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bugmail_email_message));
        i.putExtra(Intent.EXTRA_TEXT, ex.getMessage());
        try {
        	startActivity(Intent.createChooser(i, getString(R.string.bugmail_email_sending)));
        	Toast.makeText(this, getString(R.string.bugmail_email_tittle), Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException activityNotFound) {
        	activityNotFound.printStackTrace();
        	Toast.makeText(this, getString(R.string.bugmail_email_tittle), Toast.LENGTH_SHORT).show();
        }             
    }

    /**
     * Maps server status codes to error string resources for showError. Codes not listed here make
     * get return null.
     */
    final static Map<Integer, Integer> ERR_MESSAGES = Quick.map(
	    109, R.string.error_create_user_minimal_email_empty,
        // create user minimal
        101, R.string.error_create_user_minimal_save_user,
        // is available
        108, R.string.error_is_aviable_null_mail,
        // geocode
        144, R.string.error_geocode_unexpected,
        // login
        1,  R.string.error_invalid_user,
        2,  R.string.error_invalid_token,
        16, R.string.error_geocode_place_empty,
        // create trip
        9,  R.string.error_create_trip_invalid_address,
        8,  R.string.error_create_trip_city_disable,
        123, R.string.error_create_trip_unexpected,
	    126, R.string.error_create_trip_empty_address_from, 
	    //cancel trip
        121, R.string.error_cancel_trip_empty_operation,
        125, R.string.error_cancel_trip_invalid_user_for_operation,
	    //login
        104, R.string.error_login_invalid_user,
        105, R.string.error_login_user_disable,
        106, R.string.error_login_expired_account,
        107, R.string.error_login_block_account,
        116, R.string.error_login_expired_pass,
        103, R.string.error_login_user_incorrect_role,
        //forgot pass
        14,  R.string.error_forgot_pass_empty_mail,
        15,  R.string.error_forgot_pass_invalid_user,
        //change pass
        3,  R.string.error_change_pass_size_min_invalid,
        4,  R.string.error_change_pass_current_pass,
	    //edit settings
	    5,  R.string.error_edit_settings_empty,
	    113, R.string.error_login_email_empty
    ); // end of ERR_MESSAGES
    
    /**
     * For a status exception, the status picks the message; for example, 104 shows
     * error_login_invalid_user. An unlisted status such as 999 gives a null id, and unboxing it
     * into getString throws; that is caught and reported to Mint, and the text falls back to
     * error_unexpected. Any other throwable is shown as a connection error.
     */
    public void showError(Throwable error) {
        if (error instanceof Exceptions.ResponseStatusException) {
            String description = null;
            try {
                description = getString(
                    ERR_MESSAGES.get(((Exceptions.ResponseStatusException)error).status));
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logExceptionMessage("UserFragmentActivity", "unexpected ResponseStatusException: " + error.toString(), e);
            }
            if (description == null)
               description = getString(R.string.error_unexpected);
            showInfo(getString(R.string.error_tittle), description);
        } else {
        	//Cuando no hay internet!
            showInfo(getString(R.string.error_connection));
        }
    }
    
    
    public enum ActivityStatuses {
    	PAUSED, RESUMED, STARTED, STOPPED
    }
    /**
     * When true, coming back from the stopped state sends the user through SplashActivity; setting
     * it false keeps the current screen.
     */
    protected boolean GO_TO_SPLASH_ON_RESTART = true;

    @Override
    protected void onStart() {
    	super.onStart();
    	activityStatus = ActivityStatuses.STARTED;
    }    
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// The redirect is skipped when the controller's activity is already SplashActivity, so the
    	// splash screen does not relaunch itself. A null controller throws; this is caught and
    	// logged, and no redirect happens.
    	if (GO_TO_SPLASH_ON_RESTART) {
		    try {

			    boolean askForStartSplash = true;
			    // check if we already are on Splash
			    if (mController.mActivity.getClass() == SplashActivity.class) {
				    askForStartSplash = false;
			    }
			    if (askForStartSplash) {
				    Intent intent = new Intent(this, SplashActivity.class);
				    startActivity(intent);
				    finish();
			    }
		    } catch (Exception e) {
			    e.printStackTrace();
                Mint.logException(e);
		    }
    	}
    }
    
    
    @Override
    protected void onResume() {
	    super.onResume();
        // The dropdown alert is set from the current socket state on every resume, because it may
        // have changed while the screen was hidden.
        if(PassengerMessageHandler.instance().isConnected()) {
            onSocketConnectionOpened();
        }
        else {
            onSocketConnectionClosed();
        }
    	activityStatus = ActivityStatuses.RESUMED;
	    // Notifications are suppressed while the screen is shown; onPause turns them back on.
	    pS.setShowNotification(false);
        // Runs the update check on every resume, not once per launch.
        checkUpdates();
	    networkMonitor.start();

	    if(getSidebar() != null){
			// Credentials are shown at once, while the photo arrives later through the observer. A
			// null bitmap or an error leaves the current picture unchanged.
			getSidebar().setCredentials(pS.credentials(), pS.settings());
				pS.getPhoto(new Async.Observer<Bitmap>() {
					@Override
					public void onResult(Bitmap bitmap) {
						if(bitmap != null){
							getSidebar().setPicture(bitmap);
						}
					}

					@Override
					public void onError(Throwable error) {
					}
				});
	    }

        // Starts one polling chain per resume; its first run is 10 s from now.
        checkInternetConnection();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	activityStatus = ActivityStatuses.PAUSED;
	    pS.setShowNotification(true);
	    networkMonitor.stop();
	    // onResume starts the connection check again.
	    internetCheck.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	activityStatus = ActivityStatuses.STOPPED;
    }
    

    /**
     * inForeground counts STARTED and RESUMED as foreground, while PAUSED and STOPPED do not.
     */
    private ActivityStatuses activityStatus = ActivityStatuses.STARTED;
    protected Boolean inForeground() {
    	return activityStatus == ActivityStatuses.STARTED 
    			|| activityStatus == ActivityStatuses.RESUMED;
    }

    
    /**
     * Missing credentials, email or password clear the session and go straight to login. Otherwise
     * an async login runs, and its result leads to startMainActivity or onErrorLogin.
     */
    protected void restoreSession(Credentials storedCreds, final Context context) {
        if (storedCreds == null || storedCreds.getEmail() == null 
	        || storedCreds.getPassword() == null) {
            pS.clearSession();
            startActivity(new Intent(context, LoginActivity.class));
            finish();
        }
        else {
            pS.login(storedCreds,
                new Async.Observer<UserProtocol.SessionIDResponse>() {
                    @Override public void onResult(UserProtocol.SessionIDResponse result) {
                        UserFragmentActivity.this.onLogin(result);
                    }

					@Override public void onError(Throwable error) {
						UserFragmentActivity.this.onErrorLogin(error);
                    }
                });
        }
    }
    private void onLogin(UserProtocol.SessionIDResponse result) {
		startMainActivity();
    }
    private void onErrorLogin(Throwable error) {
        if (error instanceof Exceptions.ResponseStatusException) {
            Exceptions.ResponseStatusException exception = (Exceptions.ResponseStatusException)error;
            // Only status 104 clears the stored session. Every other failure, such as a network
            // error, keeps the session but still sends the user to login.
            if (exception.status == 104) { // invalid user
            	pS.clearSession();
            }
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
    
    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

	    // getBoolean returns false when the key is absent, so programmedTrip is forwarded only
	    // when it was set to true on the intent that started this activity.
	    Bundle extras = getIntent().getExtras();

	    if (extras != null) {
		    Boolean programmedTrip = getIntent().getExtras().getBoolean("programmedTrip");
		    if (programmedTrip) {
			    intent.putExtra("programmedTrip", true);
		    }
	    }

	    // Every entry of the push bundle is copied onto the main-screen intent when extrasPush has
	    // been assigned.
	    if (extrasPush != null) {
		    intent.putExtras(extrasPush);
	    }

        startActivity(intent);
        finish();
    }

	/**
	 * With mobile payment, the JSON goes to the net-pay screen, or only a sound plays if that
	 * screen already holds the handler. Without it, the operation id is read from "opid" or else
	 * "id", and the amount has its comma turned into a dot. For example,
	 * {"id":42,"amount":"12,50"} gives opid 42 and amount 12.5 and opens qualification.
	 */
	public void handleSetAmount(JSONObject jsonObject){
		boolean hasMobilePayment = pS.credentials().hasMobilePayment;
		if(hasMobilePayment){
			if(PassengerMessageHandler.instance().getActivity() instanceof NetPayActivity) {
				playRing();
			} else {
				goToNetPayActivity(jsonObject);
			}
		} else {
			playRing();
			long opid = 0;
			double amount = 0;
			try {
				if( jsonObject.has("opid") )
					opid = jsonObject.getLong("opid");
				else
					opid = jsonObject.getLong("id");

				amount = Double.parseDouble(jsonObject.getString("amount").replace(",", "."));
				
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			} finally {
				// The finally block always picks a screen. A parse failure before the id is read
				// leaves opid 0 and opens main. A failure on the amount alone keeps the id and
				// opens qualification with amount 0.
				if( opid > 0 )
					goToQualificationActivity(amount, opid);
				else
					startMainActivity();
			}
		}
	}

	public void goToNetPayActivity(JSONObject jsonObject) {
		Intent intent = new Intent(this, NetPayActivity.class);
		Bundle extra = new Bundle();
		// The whole JSON payload is passed as a string under NetPayActivity.DATA for that screen
		// to parse.
		extra.putString(NetPayActivity.DATA, jsonObject.toString());
		intent.putExtras(extra);
		startActivity(intent);
		finish();
	}

	public void goToQualificationActivity(double amount, long opId){
		Intent intent = new Intent(this, QualificationActivity.class);

		Bundle extra = new Bundle();
		// The keys are the public constants "opId" and "amount", which the qualification screen
		// must read with the same names.
		extra.putLong(OPERATION_ID, opId);
		extra.putDouble(AMOUNT, amount);

		intent.putExtras(extra);
		startActivity(intent);
		finish();
	}
    /**
     * The dialog cannot be dismissed by back or an outside tap. The reject button is added only
     * when the fare calculator is inactive, so with it active the user can only confirm. The
     * message ends with the credentials' currency and the amount formatted by
     * Utils.getFormattedAmount with 2.
     */
    public void showAmountConfirmationAlert(final double amount, final long opId) {
		hideSpinner();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.amount_confirmation_message) + " " + pS.credentials().currency + " " + Utils.getFormattedAmount(amount, 2));
		builder.setCancelable( false );
		builder.setPositiveButton(this.getString(R.string.amount_confirmation_affirmative),
				new AlertListener( new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postAmountConfirmation(true, amount, opId);
					}
				}, 1 ));
		if( !pS.credentials().isFareCalculatorActive ) {
			builder.setNegativeButton(this.getString(R.string.amount_confirmation_negative),
					new AlertListener( new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.i("button_clicked", "negative");
							postAmountConfirmation(false, amount, opId);
						}
					}, 0 ));
		}
		Dialog dialog = builder.create();
		dialog.show();
    }

    /**
     * Sends 1 for accepted and 0 for rejected. Success and error take the same path, so a failed
     * request still moves the flow on. Rejection shows a waiting spinner and asks the socket for a
     * new amount; acceptance hands the operation to the controller as payment ended.
     */
    protected void postAmountConfirmation( final boolean wasOk, final double amount, final long opid  ) {
    	showSpinner();
    	
    	pS.confirmAmount(opid, (wasOk?1:0),
            new Async.Observer<Void>() {
                @Override public void onResult(Void result) {
                	onPostAmount(wasOk, amount, opid);
                }
    			@Override public void onError(Throwable error) {
    				onPostAmount(wasOk, amount, opid);
    			}
    			private void onPostAmount(boolean wasOk, double amount, long opid) {
                	hideSpinner();
                	
                    if (!wasOk) {
                    	
                    	showSpinner(UserFragmentActivity.this.getString(R.string.wait_for_price));
                    	PassengerSocketMessageSender.getInstance(pS).askForNewAmount(opid);
                    } else {
                        mController.onEndPayment(opid, null);
                    }
    			}
            });
    }
    
    /**
     * Reads "app_phone" from the shared settings file, falling back to the R.string.app_phone
     * resource when it is unset.
     */
    protected String getAppPhone() {
    	SharedPreferences pref = getApplicationContext().getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
    	return pref.getString("app_phone", this.getText(R.string.app_phone).toString());
    }

    protected Bundle extrasPush;
	/**
	 * Returns without connecting unless a session and credentials exist. The query carries the id,
	 * an optional rtaxi id, the token, the email, the device key, the app version and a serial. If
	 * the package lookup throws, both version and serial are left out. Without READ_PHONE_STATE
	 * the serial is the literal "No serial".
	 */
	public void connectSocket(){
        if(pS == null || pS.session() == null || pS.credentials() == null)
            return;
        String wsuri = CommonSettings.API.HOST_SOCKET;

        QueryString qs = new QueryString("id", pS.credentials().getId());
        if (pS.credentials().getRtaxiId() != null) {
            qs.add("rtaxi", pS.credentials().getRtaxiId());
        }
        qs.add("token", pS.session().token);
        qs.add("email", pS.credentials().getEmail());
        qs.add("device_key", Global.getRegistrationId(getApplicationContext()));

		try {
			qs.add("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			String serial = "No serial";
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tManager= (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
				serial = tManager.getDeviceId();
			};
			qs.add("serial_number",serial);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Connects only when the shared connection is not already connected, so repeated calls
			// do not open a second socket.
			if (!PassengerMessageHandler.mConnection.isConnected()) {
                PassengerMessageHandler.mConnection.connect(wsuri + "/passenger?" + qs,
                        PassengerMessageHandler.instance());
            }

            // the query string carries the session token, so it is not logged
            Log.d("URL SOCKET", wsuri + "/passenger");
		} catch (Exception e) {
			e.printStackTrace();
            Mint.logException(e);
		}
	}

    /**
     * The update dialog is not cancelable, and the check repeats on every resume.
     */
    private void checkUpdates(){
        WVersionManager versionManager = new WVersionManager(this);

        versionManager.setVersionContentUrl(CommonSettings.API.CHECK_FOR_UPDATES_URL);

        versionManager.setDialogCancelable(false);

        versionManager.checkVersion();
    }

	public void showDropdownAlert(final String message){
		// Posting to the UI thread lets socket callbacks on other threads call this. When the
		// layout lacks the view, findDropdownAlertView throws inside the posted runnable on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DropdownAlertView dav = findDropdownAlertView();
				if (dav != null) {
					dav.setVisibility(View.VISIBLE);
					dav.setText(message);
				}
			}
		});
	}

    /**
     * Unlike showDropdownAlert, this does not post to the UI thread, so callers must already be on
     * it. It throws when the layout has no dropdown alert.
     */
    public void hideDropdownAlert(){
        findDropdownAlertView().setVisibility(View.GONE);
    }

	/**
	 * Throws instead of returning null, so a layout without R.id.dropdownAlert fails loudly.
	 */
	private DropdownAlertView findDropdownAlertView() {
		DropdownAlertView dropdownAlert = (DropdownAlertView) findViewById(R.id.dropdownAlert);
		if (dropdownAlert == null) {
			throw new RuntimeException("showDropdownAlert() was called, but this Activity (" + this + ") has no DropdownAlertView in its layout");
		}
		return dropdownAlert;
	}

    public void onSocketConnectionOpened(){
	    try	{

		    if (mController != null) {
			    Activity activity = getController().mActivity;

			    // hide the connection alert in these activities
			    if (activity instanceof CreateTripActivity ||
					    activity instanceof MainActivity ||
                        activity instanceof InTransactionOperationActivity ||
					    activity instanceof WaitingForDriver) {
				    hideDropdownAlert();
			    }
		    }

            PassengerSocketMessageSender.getInstance(pS).getOperation();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
    }

    public void onSocketConnectionClosed(){
        try	{

            if (mController != null && getController().mActivity != null) {
                Activity activity = getController().mActivity;
                // Mirrors onSocketConnectionOpened for the same four screens. The show itself is
                // posted to the UI thread, so a missing alert view fails there, outside this try.
                if (activity instanceof CreateTripActivity ||
                    activity instanceof MainActivity ||
                    activity instanceof InTransactionOperationActivity ||
                    activity instanceof WaitingForDriver) {
                    showDropdownAlert(getString(R.string.error_no_connection));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean isInternetAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is both available and connected.
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    protected void checkInternetConnection(){
        try {
            internetCheck.postDelayed(new Runnable() {
                @Override
                public void run() {

                    boolean isInternetAvailable = isInternetAvailable();

                    // Disconnects only on the change from online to offline. Later offline polls
                    // see a false last value and do nothing more.
                    if(!isInternetAvailable &&
                            lastIsInternetAvailable){
                        // was 'true' and now it isn't
                        PassengerMessageHandler.mConnection.forceDisconnect();
                    }
                    lastIsInternetAvailable = isInternetAvailable;

                    // The runnable reschedules itself, so once started the check repeats every
                    // CHECK_INTERNET_CONNECTION_TIMER ms (10 * 1000 = 10 s) until onPause.
                    checkInternetConnection();
                }
            }, CHECK_INTERNET_CONNECTION_TIMER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the session before dropping the socket. FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities above an existing LoginActivity in the task; this screen finishes either way.
     */
    public void signOut() {
        pS.clearSession();

        PassengerMessageHandler.mConnection.disconnect();

			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
    }

	public void playRing(){
		if(ringtone != null) {
			// Stopping first makes a repeated call restart the sound from the beginning. A null
			// ringtone makes this do nothing.
			if(ringtone.isPlaying()){
				ringtone.stop();
			}
			ringtone.play();
		}
	}
}
