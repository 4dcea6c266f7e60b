// Stand-in for the company's shared library (com.technorides.common): trip states with their server texts.
package com.technorides.common.trip;

public enum StatusOperation {
    PENDING("PENDING"), PROGRAMMED("PROGRAMMED"), ASSIGNED_TAXI("ASSIGNEDTAXI"),
    ASSIGNED_RADIO_TAXI("ASSIGNEDRADIOTAXI"), HOLDING_USER("HOLDINGUSER"), IN_TRANSACTION("INTRANSACTION"),
    IN_TRANSACTION_RADIO_TAXI("INTRANSACTIONRADIOTAXI"), SET_AMOUNT("SETAMOUNT"), COMPLETED("COMPLETED"),
    CALIFICATED("CALIFICATED"), CANCELED("CANCELED"), CANCELED_EMP("CANCELED_EMP");

    private final String status;

    StatusOperation(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static StatusOperation detectTypeOperation(String status) {
        for (StatusOperation s : values()) {
            if (s.status.equals(status)) return s;
        }
        return null;
    }
}
