/*
 * Base controller that links a passenger activity to PassengerService. onGetOperation takes an
 * operation as JSON, stores it in the local trip database, updating the row if the id exists and
 * inserting it otherwise, and then, if the activity is in the foreground, moves to the screen for
 * the status. onPong answers a socket ping with the session token. The empty hook methods are for
 * subclasses, such as MainActivityController, to override.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.util.Log;

import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerActivityController {
    protected UserFragmentActivity mActivity;
    protected PassengerService mUserService;

    public static final String TAG = "PASSENGER CONTROLLER";

    public PassengerActivityController(UserFragmentActivity activity, PassengerService us) {
        mActivity = activity;
        mUserService = us;
    }

    /**
     * Reads the token from the service's current session on every call, so a refreshed session is
     * picked up at once.
     */
    private String getToken() {
        return mUserService.session().token;
    }


    protected String getText(int id) {
        return mActivity.getText(id).toString();
    }

    protected String getString(int resId) {
        return mActivity.getString(resId);

    }

    /**
     * No-op hooks: subclasses override the ones their screen needs.
     */
    public void onTaxiPositionUpdated(JSONObject respObject) {
    }


    protected boolean userHasDestinationRequired() {
        return mUserService.credentials().hasDestinationRequired;
    }

    protected void onEndPayment(long opid, String paymentReference) {

    }

    public void showSms(JSONObject respObject) throws JSONException {

    }

    /**
     * Two independent phases: first the trip is saved, then the UI is routed, so a failure while
     * saving still lets routing run.
     */
    public void onGetOperation(JSONObject result) {
        Log.d(TAG, " GET OPERATION >>>> " + result.toString());

        // The database is opened for this call only and closed in the finally block below, even
        // when parsing throws.
        TripDataSource datasource = new TripDataSource(mActivity);
        datasource.open();
        try{
            // The same id is read as an int for the lookup and as a long for the stored record.
            String txtId = Integer.toString(result.getInt("id"));
            UserProtocol.TripResponse trip = datasource.getTripById(txtId);
            TripDto tripDto = new TripDto();

            // If any of id, status, comments or created_at is missing, the JSONException skips
            // straight to the outer catch and nothing is saved.
            tripDto.setId(result.getLong("id"))
                    .setStatus(result.getString("status"))
                    .setComments(result.getString("comments"))
                    .setCreationDate(result.getString("created_at"));

            // Origin, destination and driver each have their own try, so a missing section is
            // logged and the trip is still saved without it.
            try {
                JSONObject placeFrom = result.getJSONObject("placeFrom");
                if (placeFrom != null) {
                    tripDto.setPlaceFrom(placeFrom.getString("street"))
                            .setPlaceFromApt(placeFrom.getString("appartment"))
                            .setPlaceFromFloor(placeFrom.getString("floor"))
                            .setPlaceFromLatitude(placeFrom.getString("lat"))
                            .setPlaceFromLongitude(placeFrom.getString("lng"));
                }
            } catch (Exception e) {
              Mint.logException(e);
                e.printStackTrace();
            }

            try {
                JSONObject placeTo = result.getJSONObject("placeTo");
                if (placeTo != null) {
                    tripDto.setPlaceTo(placeTo.getString("street")).
                            setPlaceToApartment(placeTo.getString("appartment")).
                            setPlaceToFloor(placeTo.getString("floor")).
                            setPlaceToLatitude(placeTo.getString("lat")).
                            setPlaceToLongitude(placeTo.getString("lng"));
                }
            } catch (Exception e) {
              Mint.logException(e);
                e.printStackTrace();
            }

            try {
                String txtDriver = result.getString("driver");
                // A JSON null driver reads as the text "null", so trips with no driver yet skip
                // all driver fields.
                if(txtDriver != null && !txtDriver.equals("null")){
                    JSONObject driver = result.getJSONObject("driver");
                    tripDto.setCarNumber(driver.getString("driverNumber"))
                            .setDriverEmail(driver.getString("email"))
                            .setDriverName(driver.getString("firstName") + " " + driver.getString("lastName"))
                            .setTimeTravel(result.getString("estimated_time"))
                            .setPhoneToCall(result.getString("phone_to_call"))
                            .setPlateNumber(driver.getString("plate"))
                            .setModel(driver.getString("model"))
                            .setCarBrand(driver.getString("brandCompany"));
                }
            } catch (Exception e) {
              Mint.logException(e);
                e.printStackTrace();
            }

            // An existing row means an update, otherwise an insert: a first message for id 42
            // inserts, and later ones update that row.
            if(trip != null){
                //UPDATE
                datasource.updateTripMessage(tripDto);
            }else{
                //INSERT
                datasource.createTrip(tripDto);
            }
        }catch (Exception e){
          Mint.logException(e);
            e.printStackTrace();
        }finally {
            datasource.close();
        }

        // Routing runs only while the activity is in the foreground; in the background the trip is
        // saved but no screen changes.
        try {
            String operationStatus = result.getString("status");
            Log.d(TAG, " STATUS >>>> " + result.toString());
            if (mActivity.inForeground()) {
                // For PENDING the waiting screen opens unless it is already showing; the current
                // screen finishes unless it is MainActivity, which stays underneath.
                if (operationStatus.equals("PENDING")) {
                    if (mActivity.getClass() != WaitingForDriver.class) {
                        Intent intent = new Intent(mActivity, WaitingForDriver.class);
                        intent.putExtra("opId", result.getString("id"));
                        mActivity.startActivity(intent);
                        if(mActivity.getClass() != MainActivity.class)
                            mActivity.finish();
                    }
                }
                else if (operationStatus.contains("ASSIGNEDTAXI") ||
                        operationStatus.contains("INTRANSACTION") ||
                        operationStatus.contains("HOLDINGUSER")) {

                    // Statuses are matched by substring here, so any status containing
                    // ASSIGNEDTAXI, INTRANSACTION or HOLDINGUSER opens the in-transaction screen,
                    // with the same finish rule as for PENDING.
                    if (mActivity.getClass() != InTransactionOperationActivity.class){
                        Intent intent = new Intent(mActivity, InTransactionOperationActivity.class);
                        intent.putExtra("opId", result.getString("id"));
                        mActivity.startActivity(intent);
                        if(mActivity.getClass() != MainActivity.class)
                            mActivity.finish();
                    }

                    // These updates run only when the in-transaction screen is already the current
                    // one; when it was just started above, mActivity is still the old screen and
                    // they are skipped.
                    if(operationStatus.contains("HOLDINGUSER") && mActivity instanceof InTransactionOperationActivity){
                        ((InTransactionOperationActivity) mActivity).holdingUser();
                    }

                    if(operationStatus.contains("INTRANSACTION") && mActivity instanceof InTransactionOperationActivity){
                        ((InTransactionOperationActivity) mActivity).inTransactionTrip();
                    }

                }
                else if(operationStatus.contains("SETAMOUNT")) {
                  // The activity handles amount setting itself, without changing screens.
                  mActivity.handleSetAmount(result);
                }
                else {
                    // Any other status, including finished or cancelled ones, returns to
                    // MainActivity unless it is already showing.
                    if (mActivity.getClass() != MainActivity.class) {
                        mActivity.startMainActivity();
                    }
                }
            }
        } catch (JSONException e) {
          Mint.logException(e);
            e.printStackTrace();
        }
    }

    public void onPong(JSONObject data) {
        // The pong carries the current session token and two zero values through the shared socket
        // sender.
        PassengerSocketMessageSender.getInstance(mUserService).
                pong(getToken(), 0, 0);
    }
}
