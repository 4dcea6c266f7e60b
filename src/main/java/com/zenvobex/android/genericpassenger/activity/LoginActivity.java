/*
 * Entry screen for passengers that skips itself when login details are already stored. If the
 * saved credentials have both an email and a password, it opens MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes. Otherwise its two buttons lead to the second login step or
 * to account creation. A text passed in under the push notification extra is shown to the user.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerRequestMaker;

import me.android.tools.reflect.Inject;

public class LoginActivity extends UserFragmentActivity
{
	@Inject.Content
	public Button login, createAccount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with the reset in onStop, so the handler holds this activity only between create
		// (or restart) and stop.
		PassengerMessageHandler.instance().setActivity(this);

		setContentView(R.layout.login_passager);
		Inject.into(this);
		
		// Email and password must both be non-null; credentials holding only one of them leave the
		// user on this screen. Empty strings still count as stored.
		Credentials storedCreds = pS.credentials();
		if (storedCreds != null && storedCreds.email != null && storedCreds.password != null)
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

		// The extra is read as a Serializable and cast to String. An absent extra gives null and
		// an empty one is ignored, so the message appears only when it has text.
		String msg = (String) getIntent().getSerializableExtra("PUSH_NOTIFICATION_MESSAGE");
		if (msg != null && !msg.equals("")) {
			showInfo(msg);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		PassengerMessageHandler.instance().setActivity(null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onCreate is not called again when a stopped activity returns, so the registration
		// cleared in onStop is restored here.
		PassengerMessageHandler.instance().setActivity(this);

	}

	@Inject.Listener
	public void login_OnClick(View v) {
		// The login form itself lives in LoginStep2Activity. This screen is not finished, so it
		// stays on the back stack beneath it.
		startActivity(new Intent(this, LoginStep2Activity.class));
	}

	@Inject.Listener
	public void createAccount_OnClick(View v) {
		startActivity(new Intent(this, CreateAccountActivity.class));
	}

	private void showURLs()
	{
		Log.d("PASSENGER URL", PassengerRequestMaker.API.LOGIN);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.SIGNUP);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.LOGOUT);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.FORGOTPASSWORD);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.ISAVAILABLE);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.GET_MILES);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.DRIVERPHOTO);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CALIFICATETRIP);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CREATE_TRIP_OPERATION);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.PROGRAMMED_TRIP_OPERATION);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.USERPHOTO);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.UPLOAD_PHOTO);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.GET_INFO_FOR_TRANSACTION);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CREATE_TRIP_WITH_TRIP);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.EMAIL_AVAILABLE);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.EDIT_SETTINGS);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CHANGE_PASSWORD);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CONFIRM_AMOUNT);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.PAY_TRIP);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.PAY_TRIP_RECURRING);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.RETRIEVE_CREDIT_CARDS);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CALCULATE_COST);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.DRIVER_HISTORY);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.DRIVER_SCHEDULED);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.CREDIT_CARD_LIST);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.ADD_CREDIT_CARD);
		Log.d("PASSENGER URL", PassengerRequestMaker.API.DELETE_CREDIT_CARD);
	}
}
