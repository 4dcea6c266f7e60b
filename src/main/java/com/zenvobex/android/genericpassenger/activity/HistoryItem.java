/*
 * Serializable record of one past trip, carried between activities as an intent extra, with nested
 * records for the user and for each location. Dates are kept as the raw input strings and
 * reformatted through parseDate on every getter call. The trip type is not stored; it is derived
 * from the execution time and the user's corporate flag. Most of HistoryItem's own setters return
 * the object, so calls can be chained.
 */
package com.zenvobex.android.genericpassenger.activity;

import com.splunk.mint.Mint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryItem implements Serializable {


    public enum TYPES {REGULAR, CORPORATE, SCHEDULED}

    /**
     * Input is a 24-hour timestamp with seconds. Output is the abbreviated month, an unpadded day,
     * the year and a 12-hour time with an AM/PM marker.
     */
    private static final String DATE_FORMAT_OUTPUT = "MMM d yyyy, hh:mm a", DATE_FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";

    private int id;
    private HistoryItemLocation placeFrom, placeTo;
    private String createdDate;
    private String executionTime;
    private double amount;
    private HistoryItemUser user;

    public int getId() {
        return id;
    }

    public HistoryItem setId(int id) {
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

    /**
     * Parses with the input pattern and formats with the output pattern, both using the default
     * locale and time zone. If parsing throws ParseException, the error is reported to Mint and
     * printed, and the current time is formatted instead.
     */
    private String parseDate(String dateToParse) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(dateToParse);
        } catch (ParseException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        SimpleDateFormat formatter1 = new SimpleDateFormat(DATE_FORMAT_OUTPUT);
        return formatter1.format(dateToParseDate);
    }

    /**
     * Returns the reformatted date rather than the raw string given to setCreatedDate.
     */
    public String getCreatedDate() {
        return parseDate(createdDate);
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
     * Any non-null execution time makes the trip SCHEDULED, whatever the corporate flag says.
     * Otherwise the user's isCC flag chooses CORPORATE or REGULAR, so user must be set before this
     * is called.
     */
    public TYPES getType() {
        return executionTime != null ? TYPES.SCHEDULED : (user.isCC ? TYPES.CORPORATE : TYPES.REGULAR);
    }

    public HistoryItemUser getUser() {
        return user;
    }

    public void setUser(HistoryItemUser user) {
        this.user = user;
    }

    /**
     * HistoryDetailActivity calls this only for SCHEDULED items, which means executionTime is
     * non-null whenever it is reached from there.
     */
    public String getExecutionTime() {
        return parseDate(executionTime);
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public static class HistoryItemUser implements Serializable {
        private String firstName;
        private String lastName;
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

    /**
     * Coordinates default to 0.0, and HistoryDetailActivity treats a zero destination latitude or
     * longitude as no destination.
     */
    public static class HistoryItemLocation implements Serializable {
        private String street;
        private String streetNumber;
        private double lat;
        private double lng;

        public String getStreet() {
            return street;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public HistoryItemLocation setStreet(String street) {
            this.street = street;
            return this;
        }

        public HistoryItemLocation setStreetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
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

}
