// Stand-in for the device's geocoder (host): a Robolectric shadow answering from the street list in standin.Streets.
package standin.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.Streets;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    /**
     * Always true in this stub, whereas Android reports whether a geocoding service is available.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Unlike Android, which throws IllegalArgumentException for a latitude or longitude out of
     * range, this stub does not check them.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses(Streets.nearest(latitude, longitude, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return addresses(Streets.search(locationName, maxResults));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
                                                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        // As the device's geocoder: a bound outside the valid latitudes or longitudes is refused.
        if (Math.abs(lowerLeftLatitude) > 90 || Math.abs(upperRightLatitude) > 90
                || Math.abs(lowerLeftLongitude) > 180 || Math.abs(upperRightLongitude) > 180) {
            throw new IllegalArgumentException("bounds out of range");
        }
        return addresses(Streets.search(locationName, maxResults, lowerLeftLatitude, lowerLeftLongitude,
                upperRightLatitude, upperRightLongitude));
    }

    private static List<Address> addresses(List<Streets.Street> streets) {
        List<Address> list = new ArrayList<>();
        for (Streets.Street s : streets) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, s.street + " " + s.number);
            a.setThoroughfare(s.street);
            a.setSubThoroughfare(s.number);
            a.setLocality(s.locality);
            a.setAdminArea(s.adminArea);
            a.setCountryName(s.country);
            a.setCountryCode(s.countryCode);
            a.setPostalCode(s.postalCode);
            a.setLatitude(s.lat);
            a.setLongitude(s.lng);
            list.add(a);
        }
        return list;
    }
}
