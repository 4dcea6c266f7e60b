/*
 * Trip-editing screen for the shared Trip singleton that shows pickup, floor, apartment,
 * destination, notes and booking date. It hands loading, saving, checking and creating the trip to
 * a CreateTripActivityController built in onCreate. Tapping either address area, the booking row
 * or the options row starts another screen, then calls the controller's saveData and finishes this
 * one, so the form is stored on each of these exits. The create button saves the form, checks that
 * the trip is complete and asks the controller to create it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

public class CreateTripActivity extends UserFragmentActivity {

    @Inject.Content
    public LinearLayout addressFromLinear;
    @Inject.Content
    public EditText addressFrom;
    @Inject.Content
    public EditText piso;
    @Inject.Content
    public EditText dto;
    @Inject.Content
    public ImageView addressFromArrow;
    @Inject.Content
    public ImageView addressFromZoom;
    @Inject.Content
    public LinearLayout addressToLinear;
    @Inject.Content
    public EditText addressTo;
    @Inject.Content
    public ImageView addressToArrow;
    @Inject.Content
    public ImageView addressToZoom;

    @Inject.Content
    public LinearLayout bookingLinearLayout;
    @Inject.Content
    public ImageView bookingIcon;
    @Inject.Content
    public TextView bookingText;
    @Inject.Content
    public ImageView bookingArrow;
    @Inject.Content
    public LinearLayout optionsLinearLayout;
    @Inject.Content
    public ImageView optionsIcon;
    @Inject.Content
    public TextView optionsText;
    @Inject.Content
    public ImageView optionsArrow;
    @Inject.Content
    public Button create;
    @Inject.Content
    public TextView costDisplay;
    @Inject.Content
    public EditText comments;


    /**
     * mController is assigned a CreateTripActivityController in onCreate, so the cast holds for
     * every call made after that.
     */
    private CreateTripActivityController getMyController() {
        return (CreateTripActivityController) mController;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_trip);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // An rtaxi value containing "circular" swaps the notes hint for the alternative text.
        if (pS.credentials().getRtaxi().contains("circular")) {
            comments.setHint(R.string.create_trip_notes_hint_alternative);
        }

        PassengerMessageHandler.instance().setActivity(this);

        // The controller has to exist before loadData is called through it and before any listener
        // installed by setup can fire.
        mController = new CreateTripActivityController(this, pS);
        Inject.into(this);
        // setup hands listeners to the injected views, so it runs after Inject.into.
        setup();
        getMyController().loadData(getIntent());

        create.setText(Utils.getStringWithDriverType(R.string.create_trip_btn, getApplicationContext()).toUpperCase());

    }


    /**
     * Each row is clickable over its whole area because the same listener is given to the
     * container and to every child view in it.
     */
    private void setup() {
        View.OnClickListener onClickListenerAddressFrom = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDataAndBack();
            }
        };

        addressFromLinear.setOnClickListener(onClickListenerAddressFrom);
        addressFrom.setOnClickListener(onClickListenerAddressFrom);
        addressFromArrow.setOnClickListener(onClickListenerAddressFrom);
        addressFromZoom.setOnClickListener(onClickListenerAddressFrom);


        View.OnClickListener onClickListenerAddressTo = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true marks the destination; the no-argument overload passes false for the
                // pickup.
                saveDataAndBack(true);
            }
        };
        addressToLinear.setOnClickListener(onClickListenerAddressTo);
        addressTo.setOnClickListener(onClickListenerAddressTo);
        addressToArrow.setOnClickListener(onClickListenerAddressTo);
        addressToZoom.setOnClickListener(onClickListenerAddressTo);


        View.OnClickListener onClickListenerBooking = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next screen is started before saveData and finish, so the stored trip
                // matches the form at the moment of leaving.
                Intent intent = new Intent(CreateTripActivity.this, ProgrammedTripActivity.class);
                startActivity(intent);
                getMyController().saveData();
                finish();
            }
        };

        bookingLinearLayout.setOnClickListener(onClickListenerBooking);
        bookingIcon.setOnClickListener(onClickListenerBooking);
        bookingText.setOnClickListener(onClickListenerBooking);
        bookingArrow.setOnClickListener(onClickListenerBooking);

        View.OnClickListener onClickListenerOptions = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateTripActivity.this, CreateTripOptionsActivity.class);
                startActivity(intent);
                getMyController().saveData();
                finish();
            }
        };

        optionsLinearLayout.setOnClickListener(onClickListenerOptions);
        optionsIcon.setOnClickListener(onClickListenerOptions);
        optionsText.setOnClickListener(onClickListenerOptions);
        optionsArrow.setOnClickListener(onClickListenerOptions);

    }


    /**
     * Sends MainActivity a "second_step" flag that tells which address was tapped. The matching
     * TripAddress's latitude and longitude are copied onto its Address, and only when both are
     * non-zero is the address attached with action "show"; a pickup at latitude 0, for example,
     * goes back without either. Any exception while reading the trip is logged, and the navigation
     * still happens.
     */
    protected void saveDataAndBack(Boolean second_step) {
        Intent intent = new Intent(CreateTripActivity.this,MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("second_step", second_step);
        try {
            Trip trip = Trip.getInstance();
            TripAddress tripAddress;
            if (second_step) {
                tripAddress = trip.getAddressTo();
            } else {
                tripAddress = trip.getAddressFrom();
            }
            if (tripAddress!=null) {
                Address address = tripAddress.getAddress();
                if (address!=null) {
                    address.setLatitude(tripAddress.getLatitude());
                    address.setLongitude(tripAddress.getLongitude());
                    if (address.getLatitude()!=0 && address.getLongitude()!=0) {
                        bundle.putParcelable("address",address);
                        intent.setAction("show");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        getMyController().saveData();
        finish();
    }

    protected void saveDataAndBack() {
        saveDataAndBack(false);
    }

    /**
     * Fills the form from the trip. The destination shows a placeholder while its street is null,
     * and the booking text changes only when a programmed date exists, shown as day/month/year
     * hours:minutes. An exception, such as one from a missing pickup address, is logged and leaves
     * the fields after it unchanged.
     */
    public void updateTripText(Trip trip) {
        try {
            addressFrom.setText(trip.getAddressFrom().fullAddress());
            piso.setText(trip.getAddressFrom().getFloor());
            dto.setText(trip.getAddressFrom().getApartment());
            addressTo.setText(trip.getAddressTo().getStreet() == null ? getString(R.string.insert_your_destination) : trip.getAddressTo().fullAddress());
            comments.setText(trip.getComments());
            if (trip.getProgrammedDate() != null) {
                bookingText.setText(Utils.convertDateToStringWithFormat(trip.getProgrammedDate(), "dd/MM/yyyy HH:mm"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    @Inject.Listener
    public boolean comments_OnEditorAction(TextView v, int actionId, KeyEvent event) {
        create.performClick();
        return false;
    }

    @Inject.Listener
    public void create_OnClick(View v) {
        // The form is saved before the completeness check so that isTripDataComplete judges what
        // the user just typed, and createTrip runs only if that check passes.
        getMyController().saveData();
        if (getMyController().isTripDataComplete()) {
            getMyController().createTrip();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(CreateTripActivity.this, MainActivity.class );
        // Back discards the shared trip with Trip.clear before returning to MainActivity; saveData
        // still runs after that.
        Trip.clear();
        startActivity(intent);
        getMyController().saveData();
        finish();
    }
}
