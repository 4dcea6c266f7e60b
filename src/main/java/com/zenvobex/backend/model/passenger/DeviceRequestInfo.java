package com.zenvobex.backend.model.passenger;

import com.google.gson.JsonObject;

/**
 * The booking device of a trip request; jsonAddressToServer is the JSON text sent to the server.
 */
public class DeviceRequestInfo {
    public String jsonAddressToServer;

    public DeviceRequestInfo() {
    }

    /**
     * @param keyValue the device's push registration id
     */
    public DeviceRequestInfo(String keyValue) {
        JsonObject json = new JsonObject();
        json.addProperty("dev", "ANDROID");
        json.addProperty("keyValue", keyValue);
        jsonAddressToServer = json.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(jsonAddressToServer);
    }
}
