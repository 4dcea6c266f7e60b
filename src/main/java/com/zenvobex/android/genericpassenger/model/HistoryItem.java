/*
 * Models one history entry: its id, origin and destination locations, creation date, amount,
 * assigned driver, passenger and optional execution time, mostly set through chained setters.
 * getType classifies the entry from executionTime and the passenger's isCC flag, and the date
 * getters pass stored strings through Utils.parseDateLanguage. CorporateItem and DebtItem extend
 * it. The nested location and user classes are Serializable too, because Java serialization of a
 * HistoryItem also writes those non-transient fields.
 */
package com.zenvobex.android.genericpassenger.model;

import com.zenvobex.android.genericpassenger.global.Utils;

import java.io.Serializable;

public class HistoryItem implements Serializable {

    private long id;
    private HistoryItemLocation placeFrom;
    private HistoryItemLocation placeTo;
    private String createdDate;
    private double amount;
    private String driver_assigned;
    private HistoryItemUser user;
    private String executionTime;

    public long getId() {
        return id;
    }

    public HistoryItem setId(long id) {
        this.id = id;
        return this;
    }

    public HistoryItemLocation getPlaceFrom() {
        return placeFrom;
    }

    public HistoryItem setPlaceFrom(HistoryItemLocation placeFrom) {
        this.placeFrom = placeFrom;
        return this;
    }

    public HistoryItemLocation getPlaceTo() {
        return placeTo;
    }

    public HistoryItem setPlaceTo(HistoryItemLocation placeTo) {
        this.placeTo = placeTo;
        return this;
    }

    public String getCreatedDate() {
        return Utils.parseDateLanguage(createdDate);
    }

    public HistoryItem setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    public double getAmount() {
        return amount;
    }

    public HistoryItem setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    /**
     * Alias for getDriver_assigned, returning the same field.
     */
    public String getDriverAssigned() {
        return getDriver_assigned();
    }

    public String getDriver_assigned() {
        return driver_assigned;
    }

    public HistoryItem setDriver_assigned(String driver_assigned) {
        this.driver_assigned = driver_assigned;
        return this;
    }

    /**
     * The raw executionTime is checked before isCC, so a scheduled entry is SCHEDULED even for a
     * corporate user, while executionTime null with isCC true gives CORPORATE. When executionTime
     * is null, user must be set or reading isCC throws a NullPointerException.
     */
    public TYPES getType() {
        if (executionTime != null) return TYPES.SCHEDULED;
        return user.isCC ? TYPES.CORPORATE : TYPES.REGULAR;
    }

    public HistoryItemUser getUser() {
        return user;
    }

    /**
     * Unlike most setters in this class, setUser and setExecutionTime return void and cannot be
     * chained.
     */
    public void setUser(HistoryItemUser user) {
        this.user = user;
    }

    public String getExecutionTime() {
        return Utils.parseDateLanguage(executionTime);
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * Holds a place's street text and latitude/longitude pair with chained setters; no range check
     * is applied to the coordinates.
     */
    public static class HistoryItemLocation implements Serializable {

        private String street;
        private double lat;
        private double lng;

        public String getStreet() {
            return street;
        }


        public HistoryItemLocation setStreet(String street) {
            this.street = street;
            return this;
        }

        public double getLat() {
            return lat;
        }

        public HistoryItemLocation setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public double getLng() {
            return lng;
        }

        public HistoryItemLocation setLng(double lng) {
            this.lng = lng;
            return this;
        }

    }

    public static class HistoryItemUser implements Serializable {
        private String firstName;
        private String lastName;
        /**
         * HistoryItem.getType reads this private field directly, which Java allows for a nested
         * class.
         */
        private boolean isCC;

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public boolean isCC() {
            return isCC;
        }

        public HistoryItemUser setIsCC(boolean isCC) {
            this.isCC = isCC;
            return this;
        }
    }

    public enum TYPES {
        REGULAR, CORPORATE, SCHEDULED
    }

}
