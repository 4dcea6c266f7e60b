/*
 * Keeps a passenger's login fields together with account settings (language, time zone, currency,
 * country, admin code) and feature flags, plus an optional profile Bitmap. It extends UserInfo and
 * writes that class's email, password, rtaxi, id, rtaxiId, firstName and lastName fields directly
 * instead of calling its setters. The full constructor fills every field except picture, while the
 * three-argument one sets only email, password and rtaxi.
 */
package com.zenvobex.backend.model.passenger;

import android.graphics.Bitmap;

import com.technorides.common.users.UserInfo;

public class Credentials extends UserInfo {
    public String adminCode;
    public String currency;
    public String country;
    public String countryCode;
    public String lang;
    public String timeZone;
    public boolean useAdminCode;
    public boolean hasMobilePayment;
    public boolean hasDestinationRequired;
    public boolean is_cc;
    public boolean hadDriverNumber;
    public boolean isFareCalculatorActive;

    public Bitmap picture;

    /**
     * Copies each argument into the inherited or local field of the same name; picture stays null
     * until setPicture is called.
     */
    public Credentials(String email, String password, String rtaxi,
                       String id, String rtaxiId,
                       boolean is_cc,
                       boolean hasDestinationRequired,
                       String lang,
                       String timeZone,
                       String adminCode,
                       String countryCode,
                       String country,
                       String currency,
                       boolean useAdminCode,
                       boolean hadDriverNumber,
                       boolean isFareCalculatorActive,
                       boolean hasMobilePayment) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
        this.id = id;
        this.rtaxiId = rtaxiId;
        this.is_cc = is_cc;
        this.hasDestinationRequired = hasDestinationRequired;
        this.lang = lang;
        this.timeZone = timeZone;
        this.adminCode = adminCode;
        this.countryCode = countryCode;
        this.country = country;
        this.currency = currency;
        this.useAdminCode = useAdminCode;
        this.hadDriverNumber = hadDriverNumber;
        this.isFareCalculatorActive = isFareCalculatorActive;
        this.hasMobilePayment = hasMobilePayment;
    }

    /**
     * Every other field keeps its Java default, so id, rtaxiId and the settings strings are null
     * and every flag, including useAdminCode and hasMobilePayment, is false.
     */
    public Credentials(String email, String password, String rtaxi) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
    }

    /**
     * Assigns the inherited field directly rather than calling super.setFirstName; setLastName
     * below does the same.
     */
    @Override
    public void setFirstName(String firstName) {
        super.firstName = firstName;
    }

    @Override
    public void setLastName(String lastName) {
        super.lastName = lastName;
    }

    /**
     * picture is set by neither constructor, so it is null unless setPicture or a direct field
     * write has supplied one.
     */
    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap pic) {
        picture = pic;
    }
}
