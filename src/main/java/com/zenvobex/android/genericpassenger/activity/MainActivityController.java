/*
 * Location and address-search helper for MainActivity. The constructor builds and connects a
 * Google API client with the activity as its connection callbacks. onAddressSearched geocodes a
 * typed address, limited to a box of one degree around the last known fix or, without one,
 * suffixed with the user's admin code or country, and passes the matches to MainActivity.
 * getLastPosition and getLastPositionForMapBox return the last fix in each map library's LatLng
 * type, and onStop disconnects the client. The activity passed in must be a MainActivity, since
 * every helper casts to it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivityController extends PassengerActivityController implements LocationSearchController {

    public static final String TAG = "MAIN_ACT_CONTROLLER";
    private Geocoder geocoder;
    /**
     * Kept between searches, so when permissions are missing later the previous fix is reused.
     */
    private Location location;
    private GoogleApiClient googleApiClient;
    private PassengerService passengerService;

    /**
     * The activity must be a MainActivity: getActivity casts to it here and in each search, and it
     * serves as the client's connection and failure listener.
     */
    public MainActivityController(UserFragmentActivity activity, PassengerService us) {
        super(activity, us);

        passengerService = us;

        geocoder = new Geocoder(mActivity, mActivity.getResources().getConfiguration().locale);
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(getActivity())
                .addOnConnectionFailedListener(getActivity())
                .build();

        // Connection is asynchronous; the location reads below depend on this client having
        // connected.
        googleApiClient.connect();
    }

    private MainActivity getActivity() {
        return (MainActivity) mActivity;
    }

    @Override
    public void onAddressSearched(String address) {
        try {
            // Both fine and coarse permissions are required here, unlike getLastPosition, which
            // accepts either one.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //Request for Last Location
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
            // The session is restored first so that credentials() below has the stored admin code
            // and country.
            passengerService.restoreSession();
            Credentials credentials = passengerService.credentials();

                ArrayList<Address> addressListResult = new ArrayList<>();
              //Add Current Latitude and Longitude to get a detail acurate address
              if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                  // A fix with latitude or longitude exactly 0 is treated like no fix and takes
                  // the text-suffix path.
                  Log.d(TAG, "Location >>>>>>>>> " + location.getLatitude() + " " + location.getLongitude());
                  //Longitude (-180 as western extreme and 180 as eastern extreme).
                  //Latitude (-90 (south pole) and 90 (north pole) (center = equator).
                  double degress = 1.0;
                  // The box reaches 1 degree each way from the fix, kept within those ranges. At lat
                  // 10, lng 20 it spans lat 9..11 and lng 19..21, with at most 100 results.
                  double lowerLeftLatitude = Math.max(location.getLatitude() - degress, -90);
                  double lowerLeftLongitude = Math.max(location.getLongitude() - degress, -180);
                  double upperRightLatitude = Math.min(location.getLatitude() + degress, 90);
                  double upperRightLongitude = Math.min(location.getLongitude() + degress, 180);

                  // The result list is capped at 100 matches inside the box.
                  addressListResult.addAll(geocoder.getFromLocationName(address,100,lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude));
              }
              else{
                  Log.d(TAG, "Location >>>>>>>>> NULL");
                  // No location: narrow the search by admin code or country
                  if(credentials.useAdminCode && credentials.adminCode != null && !credentials.adminCode.equals("")){
                      // The admin code wins over the country when useAdminCode is set and the code
                      // is non-empty: "Main St" becomes "Main St X" for admin code "X", and the
                      // country is used only otherwise.
                      address = address + " " + credentials.adminCode;
                  }else if(credentials.country != null && !credentials.country.equals("")){
                      address = address + " " + credentials.country;
                  }
                  // Without a fix the search has no box, only the optional suffix, and the same
                  // cap of 100.
                  addressListResult.addAll(geocoder.getFromLocationName(address,100));
              }
              Log.d(TAG, "Address >>> " + addressListResult.toString());
              // An empty list is passed on as well, so MainActivity handles the no-match case.
              getActivity().showPossibleAddresses(addressListResult);
        } catch (IOException e) {
            // Geocoder network or backend failures surface as an IOException and are shown as an
            // error.
            mActivity.showError(e);
        }
    }

	/**
	 * Returns null when neither location permission is granted or when anything fails, because the
	 * empty catch swallows every exception, including a null last location dereferenced below.
	 */
	public LatLng getLastPosition(){
        LatLng userLatLng = null;
		try {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
				userLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

			}
		}catch (Exception e){
		}
        return userLatLng;
    }

    /**
     * Needs both permissions, checks the fix for null explicitly and prints any exception; null
     * means no usable position.
     */
    public com.mapbox.mapboxsdk.geometry.LatLng getLastPositionForMapBox(){
        try {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (mLastLocation != null) {
                  return new com.mapbox.mapboxsdk.geometry.LatLng(mLastLocation.getLatitude(),
                                                                              mLastLocation.getLongitude());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The owner must call this from its own stop handling; nothing here reconnects the client
     * afterwards.
     */
    public void onStop() {
        googleApiClient.disconnect();
    }
}
