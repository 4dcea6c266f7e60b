/*
 * Backs the trip-creation screen: it fills the shared Trip either from a stored trip record (when
 * the intent carries a non-zero opId) or from the current Trip instance. It then shows the trip's
 * addresses, shows its fare once both addresses are set, and copies the form fields back into the
 * Trip. Before booking, isTripDataComplete must pass. createTrip then opens the passenger
 * websocket if needed and hands the Trip to TripBooker as an immediate order or a scheduled one.
 * Validation failures appear as field errors on the activity's views; booking failures clear the
 * Trip and hide the spinner.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.trips.TripBooker;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.QueryString;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketException;

import me.android.tools.reflect.Async;

public class CreateTripActivityController extends PassengerActivityController {

    private static final String TAG = "CreateTripActivity";
    private Trip mTrip;
    /**
     * Stays null until the fare request returns a positive cost; that cost is then also copied
     * into the Trip's amount.
     */
    private Double mTripCost = null;
    private TripBooker mBooker;

    public CreateTripActivityController(UserFragmentActivity activity, PassengerService userService) {
        super(activity, userService);
        mBooker = new TripBooker(userService);
    }

    /**
     * Casts the base activity, so the controller must be constructed with a CreateTripActivity or
     * every view access here throws ClassCastException.
     */
    CreateTripActivity getActivity() {
        return (CreateTripActivity)mActivity;
    }

    /**
     * Copies the floor, apartment and comments fields into the Trip, and puts the origin field's
     * text into the origin address's subThoroughfare; the Trip must already hold an origin
     * address.
     */
    public void saveData() {
        mTrip.getAddressFrom().setFloor(getActivity().piso.getText().toString());
        mTrip.getAddressFrom().setAppartment(getActivity().dto.getText().toString());
        mTrip.setComments(getActivity().comments.getText().toString());
        mTrip.getAddressFrom().getAddress().setSubThoroughfare(getActivity().addressFrom.getText().toString());
    }

    public void loadData(Intent intent) {
        Long opId = null;

        Bundle extras = intent.getExtras();

        try {
            if (extras != null) {
                opId = extras.getLong("opId");
            }
        } catch (Exception e) {
            Mint.logException(e);
        }

        // Both null (no extras at all) and 0 (no opId key, since Bundle.getLong defaults to 0)
        // skip the database and use the current Trip instance.
        if (opId != null && opId != 0) {
            TripDataSource datasource = new TripDataSource(mActivity);
            datasource.open();
            TripDto tripDto = datasource.getTripDtoById(String.valueOf(opId));

            // Trip is reset before its instance is taken, then refilled from the record: comments,
            // the nine option flags in the same order CreateTripOptionsActivity.saveData uses, and
            // both addresses.
            Trip.clear();
            mTrip = Trip.getInstance();

            mTrip.setComments(tripDto.getComments());
            mTrip.setOptions(tripDto.getOptionsMessaging(),
                    tripDto.getOptionsPet(),
                    tripDto.getOptionsAirConditioning(),
                    tripDto.getOptionsSmoker(),
                    tripDto.getOptionsSpecialAssistant(),
                    tripDto.getOptionsLuggage(),
                    tripDto.getOptionsAirport(),
                    tripDto.getOptionsInvoice(),
                    tripDto.getOptionsVIP());

            TripAddress origin = new TripAddress();
            origin.setStreet(tripDto.getPlaceFrom());
            origin.setStreetNumber(tripDto.getPlaceFromStreetNumber());
            origin.setFloor(tripDto.getPlaceFromFloor());
            origin.setAppartment(tripDto.getPlaceFromApt());
            origin.setCityCode(tripDto.getCityCode());
            origin.setCountryCode(tripDto.getCountryCode());
            origin.setCountryName(tripDto.getCountryName());
            origin.setLatitude(Double.valueOf(tripDto.getPlaceFromLatitude()));
            origin.setLongitude(Double.valueOf(tripDto.getPlaceFromLongitude()));
            mTrip.setAddressFrom(origin);

            // The destination gets only street, number and coordinates; floor, apartment and city
            // and country codes are set on the origin alone.
            TripAddress destination = new TripAddress();
            destination.setStreet(tripDto.getPlaceTo());
            destination.setStreetNumber(tripDto.getPlaceToStreetNumber());
            destination.setLatitude(Double.valueOf(tripDto.getPlaceToLatitude()));
            destination.setLongitude(Double.valueOf(tripDto.getPlaceToLongitude()));
            mTrip.setAddressTo(destination);

            datasource.close();
        } else {
            mTrip = Trip.getInstance();
        }
        getActivity().updateTripText(mTrip);
        // The fare is requested only when both addresses have non-empty text, since the request
        // needs both coordinate pairs.
        if (mTrip.getAddressFrom().fullAddress().length() > 0 && mTrip.getAddressTo().fullAddress().length() > 0) {
            updateTripCost();
        }
    }

    private void updateTripCost() {
        // With the fare calculator flag on, no request is made and the cost simply shows as "--".
        if (getActivity().pS.credentials().isFareCalculatorActive) {
            getActivity().costDisplay.setText("--");
        } else {
            // Coordinates are sent as "lat,lng" strings, e.g. latitude -34.6 and longitude -58.4
            // give "-34.6,-58.4".
            String origin = mTrip.getAddressFrom().getLatitude() + "," + mTrip.getAddressFrom().getLongitude();
            String destination = mTrip.getAddressTo().getLatitude() + "," + mTrip.getAddressTo().getLongitude();
            mUserService.calculateCost(origin, destination,
                    new Async.Observer<Double>() {
                        public void onResult(Double cost) {
                            // A null or non-positive cost leaves both the display and the Trip's
                            // amount untouched.
                            if(cost != null && cost > 0) {
                                mTripCost = cost;
                                mTrip.setAmount(mTripCost);
                                String currency = getActivity().pS.credentials().currency;
                                // A non-empty currency code of at most three characters prefixes
                                // the cost, e.g. "EUR" and 12.5 give "EUR 12.5"; any other value
                                // gives "$ 12.5".
                                if (!currency.equals("") && currency.length() <= 3) {
                                    getActivity().costDisplay.setText(currency + " " + String.valueOf(CreateTripActivityController.this.mTripCost));
                                } else {
                                    getActivity().costDisplay.setText("$ " + String.valueOf(CreateTripActivityController.this.mTripCost));
                                }
                            }
                        }
                        public void onError(Throwable error) {
                            getActivity().hideSpinner();
                        }
                    });
        }
    }

    /**
     * Opens the socket before booking, but a connection failure is only logged, so booking still
     * goes ahead. A Trip with no programmed date is booked at once and one with a date is
     * scheduled. No success callback is passed; an error clears the Trip and hides the spinner.
     */
    public void createTrip() {
        connectToWebSocket();
        Runnable onErrorCreateTrip = new Runnable() {
            @Override
            public void run() {
                Trip.clear();
                getActivity().hideSpinner();
            }
        };
        if (mTrip.getProgrammedDate() == null) {
            mBooker.createTripOrder(mActivity, mTrip, null, onErrorCreateTrip);
        } else {
            mBooker.programTrip(mActivity, mTrip, null, onErrorCreateTrip);
        }
    }

    /**
     * Checks run in order and only the first failure is reported as a field error: origin, then
     * destination and comments when messaging is on, then destination when the user requires one.
     * Returns true only if none fail.
     */
    public boolean isTripDataComplete() {
        boolean tripValid = false;

        if (mTrip.getAddressFrom().fullAddress().length() == 0) {
            requireOrigin();
        } else if (mTrip.getMessaging() && mTrip.getAddressTo().fullAddress().length() == 0) {
            requireDestination();
        } else if (mTrip.getMessaging() && mTrip.getComments().length() == 0) {
            getActivity().comments.setError(getString(R.string.form_error_empty_comments_to_with_messaging));
            getActivity().comments.requestFocus();
        } else if (userHasDestinationRequired() && mTrip.getAddressTo().fullAddress().length() == 0) {
            requireDestination();
        } else {
            tripValid = true;
        }

        return tripValid;
    }

    private void requireOrigin() {
        getActivity().addressFrom.setFocusable(true);
        getActivity().addressFrom.setFocusableInTouchMode(true);
        getActivity().addressFrom.setError(getString(R.string.form_error_empty_address_from));
        getActivity().addressFrom.requestFocus();
    }

    private void requireDestination() {
        getActivity().addressTo.setFocusable(true);
        getActivity().addressTo.setFocusableInTouchMode(true);
        // The error text differs when messaging is on, because that option is what makes the
        // destination required in isTripDataComplete.
        getActivity().addressTo.setError(mTrip.getMessaging() ?
                        getString(R.string.form_error_empty_address_to_with_messaging) :
                        getString(R.string.form_error_empty_address_to)
        );
        getActivity().addressTo.requestFocus();
    }

    /**
     * Connects only when not already connected, to HOST_SOCKET + "/passenger?" followed by id,
     * rtaxi, token and email taken from the user's credentials and session; a WebSocketException
     * is logged and not rethrown.
     */
    private void connectToWebSocket() {
        if (!PassengerMessageHandler.mConnection.isConnected()) {
            String wsuri = CommonSettings.API.HOST_SOCKET;
            QueryString queryString = new QueryString("id", mUserService.credentials().getId());
            queryString.add("rtaxi", mUserService.credentials().getRtaxiId());
            queryString.add("token", mUserService.session().token);
            queryString.add("email", mUserService.credentials().getEmail());
            try {
                PassengerMessageHandler.mConnection.connect(wsuri+"/passenger?"+queryString,
                        PassengerMessageHandler.instance());
            } catch (WebSocketException e) {
                Mint.logException(e);
                Log.d(TAG, e.toString());
            }
        }
    }
}
