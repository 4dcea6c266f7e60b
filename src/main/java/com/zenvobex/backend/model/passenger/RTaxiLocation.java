package com.zenvobex.backend.model.passenger;

/**
 * The company's location, as given by the login answer (lat, lng).
 */
public class RTaxiLocation {
    public Double lat;
    public Double lng;

    public RTaxiLocation(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
