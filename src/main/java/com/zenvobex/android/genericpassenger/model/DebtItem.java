/*
 * Carries an invoice's status, numeric id, customer notes, amounts and dates on top of
 * HistoryItem, with chained setters typed to DebtItem. Its amount and charges-date fields are
 * separate from CorporateItem's, because each class declares its own. Only the charges date is
 * passed through Utils.parseDateLanguage on read; the due date is returned as stored.
 */
package com.zenvobex.android.genericpassenger.model;

import com.zenvobex.android.genericpassenger.global.Utils;

import java.io.Serializable;

public class DebtItem extends HistoryItem implements Serializable {

    private String status;
    private int invoiceId;
    private String customerNotes;
    private double subTotal;
    private double adjustment;
    private double total;
    private String chargesDate;
    private String dueDate;

    public String getStatus() {
        return status;
    }

    /**
     * Setters return DebtItem, so a chain keeps that type until it calls an inherited HistoryItem
     * setter, which returns HistoryItem.
     */
    public DebtItem setStatus(String status) {
        this.status = status;
        return this;
    }

    public int getInvoiceId() {
        return invoiceId;
    }

    public DebtItem setInvoiceId(int invoiceId) {
        this.invoiceId = invoiceId;
        return this;
    }

    public String getCustomerNotes() {
        return customerNotes;
    }

    public DebtItem setCustomerNotes(String customerNotes) {
        this.customerNotes = customerNotes;
        return this;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public DebtItem setSubTotal(double subTotal) {
        this.subTotal = subTotal;
        return this;
    }

    public double getAdjustment() {
        return adjustment;
    }

    public DebtItem setAdjustment(double adjustment) {
        this.adjustment = adjustment;
        return this;
    }

    /**
     * total is stored as given; nothing here derives it from subTotal and adjustment.
     */
    public double getTotal() {
        return total;
    }

    public DebtItem setTotal(double total) {
        this.total = total;
        return this;
    }

    public String getChargesDate() {
        return Utils.parseDateLanguage(chargesDate);
    }

    public DebtItem setChargesDate(String chargesDate) {
        this.chargesDate = chargesDate;
        return this;
    }

    public String getDueDate() {
        return dueDate;
    }

    public DebtItem setDueDate(String dueDate) {
        this.dueDate = dueDate;
        return this;
    }
}
