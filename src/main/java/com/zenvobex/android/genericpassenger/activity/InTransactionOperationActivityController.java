/*
 * Controller for the in-trip screen: it holds the current trip response and relays actions and
 * server events to InTransactionOperationActivity. Outgoing SMS messages go through the passenger
 * socket sender, tagged with a status chosen from the screen's trip state. Incoming SMS messages
 * and driver position updates become alerts and map updates on the activity. Phone calls start
 * only when the call permission is already granted.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.technorides.common.trip.SmsType;
import com.technorides.common.trip.StatusOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivityController extends PassengerActivityController {

    public UserProtocol.TripResponse mTrip;

    public InTransactionOperationActivityController(UserFragmentActivity activity, PassengerService service, UserProtocol.TripResponse currentTrip) {
        super(activity, service);

        mTrip = currentTrip;
    }


    /**
     * Casts the activity given to the constructor, so the controller must be built with an
     * InTransactionOperationActivity or this method throws ClassCastException.
     */
    protected InTransactionOperationActivity getActivity() {
        return ((InTransactionOperationActivity) mActivity);
    }

    public void sendSms(Long mOpId, SmsType sms) {
        // While the trip state is travelingToOrigin, the message is tagged HOLDING_USER; in every
        // other state it is tagged IN_TRANSACTION.
        StatusOperation operation = (getActivity().mTripState == InTransactionOperationActivity.State.travelingToOrigin) ? StatusOperation.HOLDING_USER : StatusOperation.IN_TRANSACTION;
        PassengerSocketMessageSender.getInstance(mUserService).sendSms(mOpId, operation, sms);
    }

    @Override
    public void showSms(JSONObject message) throws JSONException {
        getActivity().playAlert();
        getActivity().showSms( message.getString("SMS_code"));
    }

    public void showWaitingDriver() {
        getActivity().showWaitingDriver();
    }

    public void callCompany() {
        call(mActivity.getAppPhone());
    }

    public void call(String phone) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        // Without CALL_PHONE granted, the method returns without starting the call and without
        // asking for the permission.
        if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            mActivity.startActivity(callIntent);
        }
    }

    @Override
    public void onTaxiPositionUpdated(JSONObject respObject) {
        // The base handler runs first. The position is then shown only if the trip has an assigned
        // driver whose numeroMovil equals the message's driverNumber, so updates about other
        // drivers are ignored. A missing key is printed and skips the update.
        super.onTaxiPositionUpdated(respObject);

        try {
            double lat = respObject.getDouble("lat");
            double lng = respObject.getDouble("lng");
            String taxiId = respObject.getString("driverNumber");

            if (mTrip.taxista != null && taxiId.equals(mTrip.taxista.numeroMovil)) {
                ((InTransactionOperationActivity) mActivity).showDriverAt(lat, lng);
                ((InTransactionOperationActivity) mActivity).showWaitTime(lat, lng);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
