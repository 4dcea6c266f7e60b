/*
 * Stores one end of a trip: street parts, city and country codes, a country name, coordinates and
 * an android Address. AddressRequestInfo reads the package-level fields directly when it builds
 * the JSON sent to the server.
 */
package com.zenvobex.backend.model.passenger;

import android.location.Address;

import java.util.Locale;

/**
 * One end of the trip being booked.
 */
public class TripAddress {
    String street;
    String streetNumber;
    String floor;
    String apartment;
    String cityCode;
    String countryCode;
    String countryName;
    /**
     * Coordinates are 0 until set, and an unset address is sent to the server with those zeros.
     */
    double latitude;
    double longitude;
    /**
     * A fresh Address in the device's default locale, kept apart from the other fields; setting it
     * does not change the street or the coordinates.
     */
    private Address address = new Address(Locale.getDefault());

    /**
     * Street and number, or "" when no street is set.
     */
    public String fullAddress() {
        if (street == null) return "";
        // Example: street "Main" with number "12" gives "Main 12"; a null or empty number gives
        // "Main".
        return streetNumber == null || streetNumber.length() == 0 ? street : street + " " + streetNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getApartment() {
        return apartment;
    }

    /**
     * Spelled setAppartment while the getter is getApartment; both use the same field.
     */
    public void setAppartment(String apartment) {
        this.apartment = apartment;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
