/*
 * Exercises two PassengerServiceImpl requests: a reverse geocode of a known street's coordinates
 * through Google's geocoding, and the email availability check made by PassengerRequestMaker.
 */
package com.zenvobex.backend.service;

import android.location.Address;

import com.zenvobex.android.genericpassenger.AppTest;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;

import standin.Streets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GeocodingAndAvailabilityTest extends AppTest {
    @Test
    public void googleGeocodingKeepsTheStreetNumberApartFromThePostalCode() {
        // The first known street's coordinates must come back with its name as thoroughfare and
        // its number as subThoroughfare, and with no postal code, so the number is not read as
        // one.
        Streets.Street s = Streets.ALL.get(0);
        Address a = PassengerServiceImpl.getInstance(app()).geocodeGoogle(String.valueOf(s.lat), String.valueOf(s.lng), null).retList.get(0);
        assertEquals(s.street + "|" + s.number, a.getThoroughfare() + "|" + a.getSubThoroughfare());
        assertNull(a.getPostalCode());
    }

    @Test
    public void emailAvailabilityAsksAboutTheGivenEmail() throws Exception {
        String taken = loggedIn();
        // The raw HTTP response body is parsed as JSON, and its status is checked for the email of
        // the passenger logged in above.
        JSONObject answer = new JSONObject(EntityUtils.toString(new PassengerRequestMaker().emailAvailable(taken).getEntity()));
        assertEquals(109, answer.getInt("status")); // already registered
    }
}
