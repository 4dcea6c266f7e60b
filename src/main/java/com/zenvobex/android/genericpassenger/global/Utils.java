/*
 * Holds shared constants for date formats, message types, queue states and push action names, plus
 * static helpers built on SimpleDateFormat that format and parse dates. Most formatting helpers go
 * through convertDateToStringWithFormat, which returns an empty string for a null date. When
 * parseDate, parseDateLanguage or getTimeCustom cannot parse their input, they fall back to the
 * current time. getTimeCustom picks a time, a weekday name or a full date by how many whole days
 * ago the input lies. The remaining helpers fill a string resource with the driver type and turn a
 * drawable into a map icon.
 */
package com.zenvobex.android.genericpassenger.global;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.zenvobex.android.genericpassenger.R;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.splunk.mint.Mint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final String DATE_FORMAT_INPUT = "yyyy-MM-dd";
    /**
     * The full timestamp layout used by convertDateToString, parseDate and parseDateLanguage.
     */
    private static final String DATE_FORMAT_INPUT2 = DATE_FORMAT_INPUT + " HH:mm:ss";
    public static final String DATE_FORMAT_TIME = "HH:mm:ss";
    public static final String DATE_FORMAT_CLASSIC = "dd/MM/yyyy";
    /**
     * Month-first for English and day-first for Spanish; parseDateLanguage picks one from the
     * default locale.
     */
    private static final String DATE_FORMAT_CHARGES_ENGLISH = "EEEE, MM/dd/yyyy";
    private static final String DATE_FORMAT_CHARGES_SPANISH = "EEEE, dd/MM/yyyy";
    public static final String DATE_FORMAT_DAY = "EEEE";

    public static final int TYPE_BROADCAST = 0;
    public static final int TYPE_ONE_TO_ONE = 1;

    public static final int TYPE_MESSAGE_TEXT = 1;
    public static final int TYPE_MESSAGE_AUDIO = 0;
    public static final int TYPE_MESSAGE_IMAGE = 2;
    public static final int RECORD_MISSING_ENDING_FIX_INTERVAL = 500;
    public static final int RECORD_MAX_LENGTH_INTERVAL = 10000;
    public static final long TIMER_INTERVAL = 1000;
    public static final String IN_QUEUE = "IN_QUEUE";
    public static final String INVALID_ACTION = "invalid_action";
    public static final String IS_NOT_QUEUE = "IS_NOT_QUEUE";
    public static final String IN_PENDING = "PENDING";
    public static final String TYPE_USER_DRIVER = "TAXISTA";
    public static final String TYPE_USER_OPERATOR = "OPERADOR";
    public static final String PUSH_NEW_MESSAGE = "pushNewMessage";
    public static final String PUSH_OPERATION_MESSAGE = "pushOperationMessage";
    public static final String PUSH_DELAY_OPERATION_MESSAGE = "delayOperationPush";

    //driver
    public static final String PUSH_DRIVER_HOLDING_USER = "driver/HoldingUser";
    public static final String PUSH_DRIVER_RING_USER = "driver/RingUser";
    public static final String PUSH_DRIVER_CANCEL_TRIP = "driver/CancelTrip";
    public static final String PUSH_DRIVER_ACCEPT_TRIP = "driver/AcceptTrip";
    public static final String PUSH_DRIVER_SET_AMOUNT = "driver/SetAmount";
    public static final String PUSH_DRIVER_IN_TRANSACTION_TRIP = "driver/InTransactionTrip";
    public static final String PUSH_DRIVER_FINISH_TRIP = "driver/FinishTrip";

    //company
    public static final String PUSH_COMPANY_HOLDING_USER = "company/HoldingUser";
    public static final String PUSH_COMPANY_RING_USER = "company/RingUser";
    public static final String PUSH_COMPANY_CANCEL_TRIP = "company/CancelTrip";
    public static final String PUSH_COMPANY_SET_AMOUNT = "company/SetAmount";
    public static final String PUSH_COMPANY_IN_TRANSACTION_TRIP = "company/InTransactionTrip";
    public static final String PUSH_COMPANY_FINISH_TRIP = "company/FinishTrip";

    private static final String LANGUAGE_ENGLISH = "en";
    private static final String LANGUAGE_SPANISH = "es";

    public static String convertDateToString(Date date) {

        return convertDateToStringWithFormat(date, DATE_FORMAT_INPUT2);
    }

    /**
     * A new SimpleDateFormat is built on every call with the default locale, so no formatter state
     * is shared between callers. A null date gives "", and a formatting exception is logged to
     * Mint and also gives "".
     */
    public static String convertDateToStringWithFormat(Date date, String format) {

        String f = "";
        SimpleDateFormat df = new SimpleDateFormat(format);

        if (date != null) {
            try {
                f = df.format(date);
            } catch (Exception e) {
                Mint.logException(e);
            }

        }

        return f;
    }

    public static String convertDateToTimeString(Date date) {

        return convertDateToStringWithFormat(date, "HH:mm");
    }

    public static String convertDateToDateString(Date date) {

        return convertDateToStringWithFormat(date, DATE_FORMAT_CLASSIC);
    }

    public static String getFormattedAmount(double amount, int decimalsAmount) {
        return Double.toString(amount);
    }

    /**
     * Expects at least 19 characters in "yyyy-MM-dd HH:mm:ss" layout: chars 0–9 are the date and
     * 11–18 the time, and a shorter string throws. The date is parsed as midnight, so today at
     * 09:15:00 gives difference 0 and returns "09:15:00", three days ago gives a weekday name, and
     * eight days ago gives dd/MM/yyyy. If parsing fails, the current time is used, the difference
     * is 0 and the time part is returned. A future date gives a negative difference and so a
     * weekday name.
     */
    public static String getTimeCustom(String dateToParse) {
        String date, time, result;
        long difference;
        date = dateToParse.substring(0, 10);
        time = dateToParse.substring(11, 19);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        difference = getDifferenceDays(Utils.getCurrentDate(), dateToParseDate);
        if (difference == 0) {
            result = time;
        } else if (difference <= 7) {
            formatter = new SimpleDateFormat(DATE_FORMAT_DAY);
            result = formatter.format(dateToParseDate);
            // Weekday names come lowercase in some locales, such as "lunes" in Spanish, so only
            // the first letter is raised, giving "Lunes".
            char primero = result.charAt(0);
            result = Character.toUpperCase(primero) + result.substring(1, result.length());
        } else {
            formatter = new SimpleDateFormat(DATE_FORMAT_CLASSIC);
            result = formatter.format(dateToParseDate);
        }
        return result;
    }

    /**
     * Integer division truncates toward zero: 23 hours gives 0, 36 hours gives 1, and the result
     * is negative when date is later than currentDate.
     */
    public static long getDifferenceDays(Date currentDate, Date date) {
        return (currentDate.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
    }

    public static Date getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    /**
     * Returns the current time instead of null when the string does not match; the ParseException
     * is only printed.
     */
    public static Date parseDate(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT2);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToParseDate;
    }

    /**
     * Parses the full timestamp, with the current time as the fallback on failure. It then prints
     * a weekday and a day-first date, or a weekday and a month-first date when the default
     * language is "en". For a Friday, the Spanish form has the pattern "viernes, dd/MM/yyyy".
     */
    public static String parseDateLanguage(String dateToParse) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT2);
        Date dateToParseDate = new Date();
        try {
            dateToParseDate = formatter.parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        formatter = new SimpleDateFormat(DATE_FORMAT_CHARGES_SPANISH);
        if (Locale.getDefault().getLanguage().equals(LANGUAGE_ENGLISH)) {
            formatter = new SimpleDateFormat(DATE_FORMAT_CHARGES_ENGLISH);
        }
        return formatter.format(dateToParseDate);
    }

    //Metodo para necesitar sacar el tipo de taxi customizado como un string
    public static String getStringWithDriverType(int stringId, Context context) {
        // The resource named by stringId is used as a format pattern, and its first placeholder
        // receives the text of R.string.driver_type.
        return String.format(context.getResources().getString(stringId),
                context.getResources().getString(R.string.driver_type));
    }

    /**
     * Turns a drawable resource into a Mapbox Icon for map markers, through the context's
     * IconFactory.
     */
    public static Icon getCustomIcon(Context context, int icon_drawable) {

        IconFactory iconFactory = IconFactory.getInstance(context);
        Drawable iconDrawable = ContextCompat.getDrawable(context, icon_drawable);
        return iconFactory.fromDrawable(iconDrawable);
    }
}
