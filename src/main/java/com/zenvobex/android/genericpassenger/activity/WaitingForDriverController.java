/*
 * After the base handling of a taxi position message, reads its lat, lng and driverNumber fields
 * and moves that driver's marker on the waiting screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import com.zenvobex.backend.service.PassengerService;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingForDriverController extends PassengerActivityController {

    public WaitingForDriverController(UserFragmentActivity activity, PassengerService pS) {
        super(activity, pS);
    }

    @Override
    public void onTaxiPositionUpdated(JSONObject respObject) {
        super.onTaxiPositionUpdated(respObject);
        try {
            // A missing or non-numeric field throws JSONException, which is logged and leaves the
            // marker unchanged.
            double lat = respObject.getDouble("lat");
            double lng = respObject.getDouble("lng");
            String taxi_id = respObject.getString("driverNumber");

            showTaxiAt(taxi_id, lat, lng);
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * The cast requires this controller's activity to be a WaitingForDriver, as
     * WaitingForDriver.onCreate provides.
     */
    private void showTaxiAt(String taxi_id, double lat, double lng) {
        LatLng position = new LatLng(lat, lng);
        ((WaitingForDriver) mActivity).refreshDriverMarker(taxi_id, position);

    }

}
