/*
 * Holds one process-wide trip being built: the pickup and drop-off addresses, nine option flags,
 * comments, an amount and a scheduled date. Screens get it through getInstance, fill it in, and
 * call clear to start over. OptionsRequestInfo reads the flags directly, which is why they are
 * package-level.
 */
package com.zenvobex.backend.model.passenger;

import java.util.Date;

/**
 * The trip being booked, shared by the booking screens until it is discarded.
 */
public class Trip {
    /**
     * Created on first use; null again after clear.
     */
    private static Trip instance;

    /**
     * Both ends start as empty addresses, so the getters do not return null unless a setter was
     * given null.
     */
    private TripAddress addressFrom = new TripAddress();
    private TripAddress addressTo = new TripAddress();
    boolean messaging, pet, airConditioning, smoker, specialAssistant, luggage, airport, invoice, vip;
    private String comments = "";
    /**
     * amount and programmedDate stay null until set, so callers must allow null.
     */
    private Double amount;
    private Date programmedDate;

    /**
     * Synchronized so two threads asking at once get the same trip; the setters below are not
     * synchronized.
     */
    public static synchronized Trip getInstance() {
        if (instance == null) instance = new Trip();
        return instance;
    }

    /**
     * Discards the shared trip; the next getInstance starts an empty one.
     */
    public static synchronized void clear() {
        // Code that still holds the old reference keeps editing the discarded trip, not the new
        // one.
        instance = null;
    }

    public TripAddress getAddressFrom() {
        return addressFrom;
    }

    public void setAddressFrom(TripAddress addressFrom) {
        this.addressFrom = addressFrom;
    }

    public TripAddress getAddressTo() {
        return addressTo;
    }

    public void setAddressTo(TripAddress addressTo) {
        this.addressTo = addressTo;
    }

    public void setOptions(boolean messaging, boolean pet, boolean airConditioning, boolean smoker,
                           boolean specialAssistant, boolean luggage, boolean airport, boolean invoice,
                           boolean vip) {
        // All nine flags are replaced together; there is no setter for a single flag.
        this.messaging = messaging;
        this.pet = pet;
        this.airConditioning = airConditioning;
        this.smoker = smoker;
        this.specialAssistant = specialAssistant;
        this.luggage = luggage;
        this.airport = airport;
        this.invoice = invoice;
        this.vip = vip;
    }

    public boolean getMessaging() {
        return messaging;
    }

    public boolean getPet() {
        return pet;
    }

    public boolean getAirConditioning() {
        return airConditioning;
    }

    public boolean getSmoker() {
        return smoker;
    }

    public boolean getSpecialAssistant() {
        return specialAssistant;
    }

    public boolean getLuggage() {
        return luggage;
    }

    public boolean getAirport() {
        return airport;
    }

    public boolean getInvoice() {
        return invoice;
    }

    public boolean getVIP() {
        return vip;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Date getProgrammedDate() {
        return programmedDate;
    }

    public void setProgrammedDate(Date programmedDate) {
        this.programmedDate = programmedDate;
    }
}
