package com.zenvobex.android.genericpassenger.fragment;

import com.google.gson.annotations.SerializedName;

/**
 * A stored card. The server lists cards under "data" with the same names that addCreditCard posts
 * (card_token, card_type, card_number, card_holder) plus id. The expiry date and CVC only go to
 * the payment gateway.
 */
public class CreditCard {
    private long id;
    @SerializedName("card_number")
    private String cardNumber;
    @SerializedName("card_holder")
    private String cardHolder;
    @SerializedName("card_type")
    private String cardType;
    @SerializedName("card_token")
    private String cardToken;
    private transient String expDate;
    private transient String cvc;

    public long getId() {
        return id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public CreditCard setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public CreditCard setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
        return this;
    }

    public String getCardType() {
        return cardType;
    }

    public CreditCard setCardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }
}
