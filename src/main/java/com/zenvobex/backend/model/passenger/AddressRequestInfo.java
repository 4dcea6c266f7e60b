/*
 * Turns a TripAddress into the JSON text that a trip request carries, reading the address's
 * package-level fields directly and building the text once, in the constructor.
 */
package com.zenvobex.backend.model.passenger;

import com.google.gson.JsonObject;

/**
 * An address of a trip request; jsonAddressToServer is the JSON text sent to the server.
 */
public class AddressRequestInfo {
    public String jsonAddressToServer;

    public AddressRequestInfo() {
    }

    public AddressRequestInfo(TripAddress a) {
        JsonObject json = new JsonObject();
        json.addProperty("street", a.street);
        json.addProperty("streetNumber", a.streetNumber);
        json.addProperty("floor", a.floor);
        json.addProperty("appartment", a.apartment);
        // The server keys differ from the field names: cityCode goes out as admin1Code and
        // apartment as appartment.
        json.addProperty("admin1Code", a.cityCode);
        json.addProperty("countryCode", a.countryCode);
        json.addProperty("country", a.countryName);
        json.addProperty("lat", a.latitude);
        json.addProperty("lng", a.longitude);
        jsonAddressToServer = json.toString();
    }

    @Override
    public String toString() {
        // With the no-argument constructor the field stays null and this returns the string
        // "null".
        return String.valueOf(jsonAddressToServer);
    }
}
