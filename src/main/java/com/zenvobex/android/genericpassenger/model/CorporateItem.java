/*
 * Holds a corporate history entry's amounts and dates on top of the inherited HistoryItem fields,
 * with chained setters that return the object as a HistoryItem. The charges date is passed through
 * Utils.parseDateLanguage when read, while the paid date comes back exactly as stored.
 */
package com.zenvobex.android.genericpassenger.model;

import com.zenvobex.android.genericpassenger.global.Utils;

import java.io.Serializable;

public class CorporateItem extends HistoryItem implements Serializable {

    private double subTotal;
    private double adjustment;
    private double total;
    private String chargesDate;
    private String paidDate;

    public double getSubTotal() {
        return subTotal;
    }

    /**
     * These setters return HistoryItem, so a chain must cast back to CorporateItem before it can
     * call another setter declared in this class.
     */
    public HistoryItem setSubTotal(double subTotal) {
        this.subTotal = subTotal;
        return this;
    }

    public double getAdjustment() {
        return adjustment;
    }

    public HistoryItem setAdjustment(double adjustment) {
        this.adjustment = adjustment;
        return this;
    }

    public double getTotal() {
        return total;
    }

    public HistoryItem setTotal(double total) {
        this.total = total;
        return this;
    }

    public String getChargesDate() {
        return Utils.parseDateLanguage(chargesDate);
    }

    public HistoryItem setChargesDate(String chargesDate) {
        this.chargesDate = chargesDate;
        return this;
    }

    public String getPaidDate() {
        return paidDate;
    }

    public HistoryItem setPaidDate(String paidDate) {
        this.paidDate = paidDate;
        return this;
    }
}
