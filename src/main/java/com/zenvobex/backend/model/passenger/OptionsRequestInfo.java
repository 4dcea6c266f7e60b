/*
 * Copies the nine option flags of a Trip into the JSON text that a trip request carries, reading
 * Trip's package-level fields at construction; later changes to the Trip do not reach this text.
 */
package com.zenvobex.backend.model.passenger;

import com.google.gson.JsonObject;

/**
 * The options of a trip request; jsonAddressToServer is the JSON text sent to the server.
 */
public class OptionsRequestInfo {
    public String jsonAddressToServer;

    public OptionsRequestInfo() {
    }

    public OptionsRequestInfo(Trip t) {
        JsonObject json = new JsonObject();
        json.addProperty("messaging", t.messaging);
        json.addProperty("pet", t.pet);
        json.addProperty("airConditioning", t.airConditioning);
        json.addProperty("smoker", t.smoker);
        json.addProperty("specialAssistant", t.specialAssistant);
        json.addProperty("luggage", t.luggage);
        json.addProperty("airport", t.airport);
        json.addProperty("invoice", t.invoice);
        json.addProperty("vip", t.vip);
        jsonAddressToServer = json.toString();
    }

    @Override
    public String toString() {
        // With the no-argument constructor the field stays null and this returns the string
        // "null".
        return String.valueOf(jsonAddressToServer);
    }
}
