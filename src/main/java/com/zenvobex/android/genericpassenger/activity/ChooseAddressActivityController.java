/*
 * Runs address search for ChooseAddressActivity: it geocodes the query text and hands the results
 * to the activity through AddressDisplayer. It also listens to GPS and keeps the latest fix in
 * location, so a search can be limited to a box around the user. The activity removes it as a
 * listener in onDestroy. Without location permission no updates are requested, location stays
 * null, and searches are not bounded.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.service.PassengerService;

import java.io.IOException;
import java.util.ArrayList;

public class ChooseAddressActivityController extends PassengerActivityController
  implements LocationSearchController, LocationListener {

  private Geocoder mAddressGeocoder;
  private LocationManager locationManager;
  private Location location;

  public ChooseAddressActivityController(final UserFragmentActivity activity,
    final PassengerService aPS) {
    super(activity, aPS);
    // The Geocoder uses the activity's current locale, so results come in the user's language
    // settings.
    mAddressGeocoder = new Geocoder(mActivity, mActivity.getResources()
      .getConfiguration().locale);
    locationManager =     (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // Asks for GPS fixes at most every 15 seconds, with no minimum distance. The last known fix,
      // which may be null, serves until the first update arrives.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, this);
      location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
  }

  @Override
  public void onAddressSearched(final String aStringAddress) {
    // The activity given to the constructor must implement AddressDisplayer, or this cast throws.
    final AddressDisplayer displayer = (AddressDisplayer) mActivity;
    try {
      final ArrayList<Address> addresses = new ArrayList<Address>();
      // A missing fix, or a latitude or longitude of exactly zero, falls back to an unbounded
      // search of up to 100 results.
      if(location == null || location.getLatitude()==0 || location.getLongitude()==0) {
        // The Geocoder call blocks the calling thread until it returns.
        addresses.addAll(mAddressGeocoder.getFromLocationName(aStringAddress, 100));
      }else{

          // The search box is ±1 degree around the fix, kept within the valid ranges. For example,
          // at -34.6, -58.4 it spans latitudes -35.6 to -33.6 and longitudes -59.4 to -57.4.
          double lLatit = Math.max(location.getLatitude() - 1, -90);
          double rLatit = Math.min(location.getLatitude() + 1, 90);
          double lLong = Math.max(location.getLongitude() - 1, -180);
          double rLong = Math.min(location.getLongitude() + 1, 180);

        addresses.addAll(mAddressGeocoder.getFromLocationName(aStringAddress, 100, lLatit, lLong, rLatit, rLong));
      }
      displayer
              .showPossibleAddresses(addresses);
    }
    catch (IOException e) {
      // On a Geocoder I/O failure the error is shown and the displayed list stays as it was.
      mActivity.showError(e);
    }
  }

    @Override
    public void onLocationChanged(Location location) {
        // Later searches centre their box on this newest fix.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        mActivity.showMessage(mActivity.getString(R.string.gps_enabled));

    }

    @Override
    public void onProviderDisabled(String s) {
        mActivity.showMessage(mActivity.getString(R.string.gps_disabled));
    }


}
