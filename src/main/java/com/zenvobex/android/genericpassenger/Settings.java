/*
 * Groups app-wide constants: company values read from string resources through a Context, a trip
 * timing setting, and a fixed set of status strings.
 */
package com.zenvobex.android.genericpassenger;

import android.content.Context;

public interface Settings {


    /**
     * COMPANY is a class rather than an interface so it can hold static methods, reached as
     * Settings.COMPANY.getRtaxi(context).
     */
    class COMPANY {

        /**
         * The value comes from the app's string resources, so it changes with the build's
         * resources rather than with code, and a Context is needed to read it.
         */
        public static String getRtaxi(final Context context) {
            return context.getString(R.string.rtaxi);
        }

        public static String getCountry(final Context context) {
            return context.getString(R.string.country);
        }

        public static final String bugsense = "YOUR_BUGSENSE_API_KEY";

    }

        interface CONFIG {
        static final Integer TIME_TO_PROG_TRIP = 14;
    }

    /**
     * Fields of a nested interface are implicitly public, static and final, so these are read
     * directly as Settings.STATUS.pending and so on.
     */
    interface STATUS {

        static final String calificated = "CALIFICATED";
        static final String inTransactionRadioTaxi = "INTRANSACTIONRADIOTAXI";
        static final String inTransaction = "INTRANSACTION";
        static final String assignedTaxi = "ASSIGNEDTAXI";
        static final String assignedRadioTaxi = "ASSIGNEDRADIOTAXI";
        static final String pending = "PENDING";
        static final String programmed = "PROGRAMMED";
        static final String canceledEmp = "CANCELED_EMP";
        static final String completed = "COMPLETED";
        static final String holdingUser = "HOLDINGUSER";
        static final String setAmount = "SETAMOUNT";
        static final String canceled = "CANCELED";

    }


}
