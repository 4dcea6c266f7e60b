/*
 * Wraps a ContentValues map as one row of the local trip store. Chained setters put a column and
 * getters read it back as a String. TripDataSource hands the map straight to insert and update,
 * and wraps a queried row in a new TripDto, so only keys present in the map reach the database.
 * Option flags are stored as Booleans and read through option, which treats a missing key as
 * false. COLUMNS drives TripDbHelper's table definitions, so a new field needs an entry there as
 * well as its accessors.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.ContentValues;

/**
 * One row of the local trip store. Only the fields that were set are written, so an update with
 * a partly filled TripDto leaves the other columns as they were.
 */
public class TripDto {

    /** The text columns of a trip row, besides its id. */
    static final String[] COLUMNS = {"status", "comments", "creation_date", "programmed_date",
            "place_from", "place_from_street_number", "place_from_floor", "place_from_apt",
            "place_from_latitude", "place_from_longitude", "city_code", "country_code", "country_name",
            "place_to", "place_to_street_number", "place_to_floor", "place_to_apartment",
            "place_to_latitude", "place_to_longitude",
            "options_messaging", "options_pet", "options_air_conditioning", "options_smoker",
            "options_special_assistant", "options_luggage", "options_airport", "options_invoice", "options_vip",
            "driver_name", "driver_email", "car_number", "plate_number", "model", "car_brand",
            "company_name", "company_phone", "time_travel", "phone_to_call", "driver_latitude", "driver_longitude"};

    /**
     * Package-private so TripDataSource can pass it directly to SQLite calls. Every setter writes
     * into it and every getter reads from it.
     */
    final ContentValues values;

    public TripDto() {
        // Starts empty, so nothing is written for a column until a setter adds it.
        this(new ContentValues());
    }

    /**
     * Used by TripDataSource.first to wrap a row read from a cursor. The map is kept as given, not
     * copied, so later setters change it in place.
     */
    TripDto(ContentValues values) {
        this.values = values;
    }

    /**
     * The key is put even when the value is null, so passing null writes SQL NULL to that column
     * instead of leaving it out of an update.
     */
    private TripDto put(String column, String value) {
        values.put(column, value);
        return this;
    }

    /**
     * getAsString converts whatever type the key holds into text. A missing key gives null.
     */
    private String get(String column) {
        return values.getAsString(column);
    }

    /**
     * Boolean.TRUE.equals turns the null from a missing key into false, so there is no unboxing
     * exception.
     */
    private boolean option(String column) {
        return Boolean.TRUE.equals(values.getAsBoolean(column));
    }

    /**
     * Null when no id key has been put, as in a fresh TripDto before setId.
     */
    public Long getId() { return values.getAsLong("id"); }
    /**
     * The id goes in as a Long, matching the INTEGER PRIMARY KEY. It is the value that updates and
     * CONFLICT_REPLACE inserts match on.
     */
    public TripDto setId(Long id) { values.put("id", id); return this; }

    public String getStatus() { return get("status"); }
    public TripDto setStatus(String v) { return put("status", v); }
    public String getComments() { return get("comments"); }
    public TripDto setComments(String v) { return put("comments", v); }
    public String getCreationDate() { return get("creation_date"); }
    public TripDto setCreationDate(String v) { return put("creation_date", v); }
    /**
     * There is only a setter. ProgrammedTripDataSource orders rows by this TEXT column, so the
     * string format set here decides which trip comes first.
     */
    public TripDto setProgrammedDate(String v) { return put("programmed_date", v); }

    public String getPlaceFrom() { return get("place_from"); }
    public TripDto setPlaceFrom(String v) { return put("place_from", v); }
    /**
     * TripBooker sets this to an empty string, and getTripById appends it to place_from only when
     * it is non-empty.
     */
    public String getPlaceFromStreetNumber() { return get("place_from_street_number"); }
    public TripDto setPlaceFromStreetNumber(String v) { return put("place_from_street_number", v); }
    public String getPlaceFromFloor() { return get("place_from_floor"); }
    public TripDto setPlaceFromFloor(String v) { return put("place_from_floor", v); }
    public String getPlaceFromApt() { return get("place_from_apt"); }
    public TripDto setPlaceFromApt(String v) { return put("place_from_apt", v); }
    /**
     * Coordinates are kept as text; TripBooker stores the String.valueOf form of a double.
     */
    public String getPlaceFromLatitude() { return get("place_from_latitude"); }
    public TripDto setPlaceFromLatitude(String v) { return put("place_from_latitude", v); }
    public String getPlaceFromLongitude() { return get("place_from_longitude"); }
    public TripDto setPlaceFromLongitude(String v) { return put("place_from_longitude", v); }
    public String getCityCode() { return get("city_code"); }
    public TripDto setCityCode(String v) { return put("city_code", v); }
    public String getCountryCode() { return get("country_code"); }
    public TripDto setCountryCode(String v) { return put("country_code", v); }
    public String getCountryName() { return get("country_name"); }
    public TripDto setCountryName(String v) { return put("country_name", v); }

    public String getPlaceTo() { return get("place_to"); }
    public TripDto setPlaceTo(String v) { return put("place_to", v); }
    public String getPlaceToStreetNumber() { return get("place_to_street_number"); }
    public TripDto setPlaceToStreetNumber(String v) { return put("place_to_street_number", v); }
    /**
     * The destination floor and apartment have setters only, and getTripById reads neither of
     * them.
     */
    public TripDto setPlaceToFloor(String v) { return put("place_to_floor", v); }
    public TripDto setPlaceToApartment(String v) { return put("place_to_apartment", v); }
    public String getPlaceToLatitude() { return get("place_to_latitude"); }
    public TripDto setPlaceToLatitude(String v) { return put("place_to_latitude", v); }
    public String getPlaceToLongitude() { return get("place_to_longitude"); }
    public TripDto setPlaceToLongitude(String v) { return put("place_to_longitude", v); }

    /**
     * Writes all nine flags at once as Boolean values, so after this call every option column is
     * present, including those that are false.
     */
    public TripDto setOptions(boolean messaging, boolean pet, boolean airConditioning, boolean smoker,
                              boolean specialAssistant, boolean luggage, boolean airport, boolean invoice,
                              boolean vip) {
        values.put("options_messaging", messaging);
        values.put("options_pet", pet);
        values.put("options_air_conditioning", airConditioning);
        values.put("options_smoker", smoker);
        values.put("options_special_assistant", specialAssistant);
        values.put("options_luggage", luggage);
        values.put("options_airport", airport);
        values.put("options_invoice", invoice);
        values.put("options_vip", vip);
        return this;
    }

    /**
     * Each option getter goes through option, so a TripDto on which setOptions was never called
     * reports every option as false.
     */
    public boolean getOptionsMessaging() { return option("options_messaging"); }
    public boolean getOptionsPet() { return option("options_pet"); }
    public boolean getOptionsAirConditioning() { return option("options_air_conditioning"); }
    public boolean getOptionsSmoker() { return option("options_smoker"); }
    public boolean getOptionsSpecialAssistant() { return option("options_special_assistant"); }
    public boolean getOptionsLuggage() { return option("options_luggage"); }
    public boolean getOptionsAirport() { return option("options_airport"); }
    public boolean getOptionsInvoice() { return option("options_invoice"); }
    public boolean getOptionsVIP() { return option("options_vip"); }

    public String getDriverName() { return get("driver_name"); }
    public TripDto setDriverName(String v) { return put("driver_name", v); }
    public String getDriverEmail() { return get("driver_email"); }
    public TripDto setDriverEmail(String v) { return put("driver_email", v); }
    /**
     * getTripById treats a non-null car number as the sign that a driver is assigned, and only
     * then reads the other driver and company fields.
     */
    public String getCarNumber() { return get("car_number"); }
    public TripDto setCarNumber(String v) { return put("car_number", v); }
    public String getPlateNumber() { return get("plate_number"); }
    public TripDto setPlateNumber(String v) { return put("plate_number", v); }
    public String getModel() { return get("model"); }
    public TripDto setModel(String v) { return put("model", v); }
    public String getCarBrand() { return get("car_brand"); }
    public TripDto setCarBrand(String v) { return put("car_brand", v); }
    public String getCompanyName() { return get("company_name"); }
    public TripDto setCompanyName(String v) { return put("company_name", v); }
    public String getCompanyPhone() { return get("company_phone"); }
    public TripDto setCompanyPhone(String v) { return put("company_phone", v); }
    public String getTimeTravel() { return get("time_travel"); }
    public TripDto setTimeTravel(String v) { return put("time_travel", v); }
    public String getPhoneToCall() { return get("phone_to_call"); }
    public TripDto setPhoneToCall(String v) { return put("phone_to_call", v); }
    /**
     * The driver position has setters only; this class never reads it back.
     */
    public TripDto setDriverLatitude(String v) { return put("driver_latitude", v); }
    public TripDto setDriverLongitude(String v) { return put("driver_longitude", v); }
}
