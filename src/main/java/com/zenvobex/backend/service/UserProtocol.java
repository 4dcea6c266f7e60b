/*
 * Holds the request and response shapes exchanged with the backend as nested classes. Requests
 * inherit toJSON from Request, which hands the whole object to Format.toJSON. Most responses
 * extend Response for an Integer status, and most also implement Serializable. Session responses
 * turn their token into a Session. SignUpRequest trims, lowercases and checks its own fields
 * before use, and AddressGoogleResponse turns a geocoding JSON reply into Android Address objects
 * through Gson.
 */
package com.zenvobex.backend.service;

import android.location.Address;

import com.zenvobex.backend.converter.GeoLocationResult;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.google.gson.Gson;
import com.ivory.Format;
import com.technorides.common.users.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class UserProtocol {
    /**
     * Sent as JSON through the inherited toJSON. The address, options and device objects start as
     * empty instances, so callers can set their fields without null checks unless they replace
     * them.
     */
    public static class TripCustomerRequest extends Request {

        public AddressRequestInfo addressFrom = new AddressRequestInfo();
        public AddressRequestInfo addressTo = new AddressRequestInfo();
        public OptionsRequestInfo options = new OptionsRequestInfo();
        public Double amount;
        public DeviceRequestInfo device = new DeviceRequestInfo();
        public String comments;
        public String executionTime;

        /**
         * Returns the amount as text only when it is set and positive: 12.5 gives "12.5", while
         * null, 0 or -3 all give an empty string.
         */
        public String getAmountParsed(){
            if( amount!=null && amount>0d)
                return String.valueOf(amount);
            return "";
        }

        /**
         * Nested objects are printed through their own toString, and the two string fields are
         * shown in single quotes.
         */
        @Override
		public String toString() {
			return "TripCustomerRequest{" +
					"addressFrom=" + addressFrom +
					", addressTo=" + addressTo +
					", options=" + options +
					", amount=" + amount +
					", device=" + device +
					", comments='" + comments + '\'' +
					", executionTime='" + executionTime + '\'' +
					'}';
		}
	}

    public static class TripApiResponse implements Serializable {

        /**
         * A fixed serialVersionUID means serialized trips load again only while this value stays
         * unchanged, whatever other edits the class gets.
         */
        private static final long serialVersionUID = -6223801204735995533L;
        // --- BEGIN: Basics
        public String id;
        /**
         * Every field is a String or a Serializable nested class, so a whole trip with its
         * addresses, options and driver can be serialized together.
         */
        public AddressApiResponse addressFrom;
        public AddressApiResponse addressTo;
        public String creationDate;
        public String comments;
        public String status;
        public OptionsApiResponse options;
        // --- END: Basics
        public DriverApiResponse driver;
    }

    /**
     * Response does not implement Serializable, so Java serialization skips its inherited status
     * field. It comes back as null after deserialization.
     */
    public static class DriverApiResponse extends Response implements Serializable {
        private static final long serialVersionUID = -3426208528631506305L;
        public String driverName;
        public String brandName;
        public String vehicleModel;
        public String carLicense;
        public String companyName;
        public String companyPhone;
        public String movilNumber;

    }


    public static class AddressApiResponse extends Response implements Serializable {
        /**
         * Several classes share this serialVersionUID value. That does not clash, because the
         * value is only compared between versions of the same class.
         */
        private static final long serialVersionUID = -3426208528631506305L;
        public String street;
        public String streetNumber;
        public String floor;
        public String appartment;
        public String locality;
        public String admin1Code;
        public Double lat;
        public Double lng;
    }

    public static class OptionsApiResponse extends Response implements Serializable {
        private static final long serialVersionUID = -3426208528631506305L;
        public Boolean airConditioning;
        public Boolean luggage;
        public Boolean smoker;
        public Boolean invoice;
        public Boolean pet;
        public Boolean vip;
        public Boolean airport;
        public Boolean specialAssistant;
        public Boolean messaging;
    }

    public static class MilesResponse extends Response implements Serializable {
        private static final long serialVersionUID = 1L;
        public String miles;
    }

    public static class IdResponse extends Response implements Serializable {
		private static final long serialVersionUID = -7066131764571741383L;
		public String opId;
    }

    /**
     * toSession wraps only the token, and the Response status plays no part in the Session.
     */
    static class SessionResponse extends Response {

        public String token;

        public Session toSession() {
            return new Session(token);
        }
    }


    public static class TripResponse implements Serializable {
        private static final long serialVersionUID = -6223801204735995533L;
        public String opid;
        public String placeFrom;
        public String placeFromLat;
        public String placeFromLng;
        public String creationDate;
        public String comments;
        public String status;
        public String placeTo;
        public String piso;
        public String depto;
        public TaxiResponse taxista;
        public String timeTravel;
        public String favoriteName;
        public String rating;

    }

    /**
     * Base of the response types. status is an Integer, so it stays null rather than 0 until
     * something assigns it.
     */
    static class Response {
        public Integer status;
    }

    static class BodyResponse extends Response {
        public String body;
        /**
         * This field hides Response.status. Code holding a BodyResponse reference sees this field,
         * while code holding it as a Response sees the inherited one.
         */
        public Integer status;
    }

    public static class CityResponse extends Response implements Serializable {
		private static final long serialVersionUID = -6223801204735995533L;
		public String name;
        public String value;
        public String id;

        /**
         * Sets only name and value, so id stays null until it is assigned.
         */
        public CityResponse(String name, String value){
            this.name = name;
            this.value = value;
        }

        /**
         * Converting a city to text yields just its name: one built as ("Rosario", "12") prints as
         * Rosario.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }
    public static class TaxiResponse  extends Response implements Serializable {
        private static final long serialVersionUID = -3426208528631506305L;
        public String nombre;
        public String email;
        public String numeroMovil;
        public String modelo;
        public String marca;
        public String patente;
        public String empresa;
        public String companyPhone;
    }

    public static class DriverStatusInfoResponse extends Response implements Serializable {

        private static final long serialVersionUID = -1564788793453313159L;
        public String state;
        public Long opid;

        /** Accepted data  */
        public Double taxiLat = 0D;
        /**
         * The taxi coordinates start at 0 instead of null, so reading them before they are filled
         * gives 0.0 and does not throw on unboxing.
         */
        public Double taxiLng = 0D;
        public String timeEstimated;

        public String phoneToCall;

        // Basic para TAXI CARD HOLDER
        public String email;
        public String firstName ;
        public String lastName  ;
        public String driverNumber;
        public String plate;

    }
    /**
     * toSession uses only the token. The remaining fields, such as currency, lang and time_zone,
     * have to be read from this object directly.
     */
    static class SessionWithPassResponse extends Response {

        public String token;
        public String rtaxiId;
        public String admin_code;
        public boolean useAdminCode;
		public boolean isFareCalculatorActive;
        public boolean is_required_zone;
        public String password;
        public String currency;
        public boolean has_mobile_payment;
        public String country;
		public String country_code;
        public boolean had_driver_number;
        public String lang;
        public String time_zone;
        public String id;

        public Session toSession() {
            return new Session(token);
        }

    }
    /**
     * Mixes primitive booleans, which default to false, with Boolean wrappers, which default to
     * null. Callers must null-check fields such as is_required_zone and useAdminCode before
     * unboxing them.
     */
    public static class SessionIDResponse extends Response {
        public String token;
        public String phone;
        public String email;
        public String firstName;
        public String lastName;
        public boolean is_cc;
        public Boolean is_required_zone;
        public Double lat;
        public Double lng;
        public String currency;
        public Boolean has_mobile_payment;
        public boolean had_driver_number;
		public String country;
		public String country_code;
		public String admin_code;
        public Boolean useAdminCode;
		public String id;
        public String lang;
        public String time_zone;
        public boolean isFareCalculatorActive;
        public String rtaxiId;
        public String companyPhone;

        public Session toSession() {
            return new Session(token);
        }
    }


    public static class RecurringPaymentsResponse extends Response {
        public String recurringReference;
        public String cardNumber;
        public String expiryMonth;
        public String expiryYear;
        public String holderName;
    }

    public static class PaymentResponse extends Response {
        public String pspReference;
        public String authCode;
        public String refusalReason;
        public String resultCode;
    }

    /**
     * toJSON passes this, the runtime subclass instance, so each subclass's fields go to
     * Format.toJSON without needing an override.
     */
    static class Request {

        public String toJSON() {
            return Format.toJSON(this);
        }
    }

    static class LoginRequest extends Request  {
        public String rtaxi;
        public String email;
        public String password;
    }

    public static class SignUpRequest extends Request {
        public String phone;               //Movil
        public String email;               //Email
        public String name;                //First Name
        public String lastName;            //Last Name
        public String password;            //Password
        public String rtaxi;

        /**
         * Codes carried by the ValidationException that tell the caller which check failed.
         */
        public static final int ERR_PHONE_EMPTY = 0;
        public static final int ERR_EMAIL_FORMAT = 2;
        public static final int ERR_PASSWORD_SIZE = 3;

        /**
         * Requires phone, password and email to be non-null, or calling trim or length throws a
         * NullPointerException. The checks run in order phone, password, email, and the first
         * failure is thrown. For example, phone "  " trims to empty and gives ERR_PHONE_EMPTY, and
         * password "abcd" has length 4 and gives ERR_PASSWORD_SIZE. Phone and email are
         * overwritten with their normalized forms, so a later toJSON sends the trimmed values.
         */
        public void processAndValidate() throws Format.ValidationException {
            phone = phone.trim();
            if (phone.length() == 0) {
                throw new Format.ValidationException(ERR_PHONE_EMPTY);
            }
            if(password.length()<5)
                throw new Format.ValidationException(ERR_PASSWORD_SIZE);

            email = email.trim().toLowerCase();
            if (!Format.EMAIL_PATTERN.matcher(email).matches()) {
                throw new Format.ValidationException(ERR_EMAIL_FORMAT);
            }
        }
    }

    public static class AddressGoogleResponse extends Response {

        public List<Address> retList;

        /**
         * Parses the reply with Gson and builds Addresses only when the status equals "OK",
         * ignoring case. Any other status leaves retList empty but not null. Each result gets its
         * own Address in the default locale.
         */
        public AddressGoogleResponse(String json) throws JSONException {
            retList = new ArrayList<Address>();

            Gson gson = new Gson();
            GeoLocationResult geoLocationResult = gson.fromJson(json,GeoLocationResult.class);

            if("OK".equalsIgnoreCase(geoLocationResult.getStatus())) {
                List<GeoLocationResult.GeoLocationResultEntry> results = geoLocationResult.getResults();
                GeoLocationResult.GeoLocationResultEntry result=null;
                for(int i=0;i< results.size();i++) {
                    result = results.get(i);
                    Address addr = new Address(Locale.getDefault());

                    List<GeoLocationResult.AddressComponent> addressComponents = result.getAddress_components();
                    GeoLocationResult.AddressComponent addressComponent=null;
                    // Each component is checked against every type, so one component can fill
                    // several fields. When several components share a type, the later one
                    // overwrites the earlier value.
                    for(int j=0;j<addressComponents.size();j++) {
                        addressComponent = addressComponents.get(j);
                        List<String> types = addressComponent.getTypes();

                        if(types.contains("route")) {
                            addr.setAddressLine(0, addressComponent.getLong_name());
                            addr.setThoroughfare(addressComponent.getLong_name());
                        }
                        if(types.contains("administrative_area_level_1"))
                            addr.setAdminArea(addressComponent.getLong_name());
                        if(types.contains("country")) {
                            // The country code comes from the short name and the country name from
                            // the long name.
                            addr.setCountryCode(addressComponent.getShort_name());
                            addr.setCountryName(addressComponent.getLong_name());
                        }
                        if(types.contains("street_number")) {
                            addr.setSubThoroughfare(addressComponent.getLong_name());
                        }

                    }

                    // The Address is added even when no component matched, so retList has exactly
                    // one entry per result, in result order.
                    retList.add(addr);
                }
            }
        }
    }
}
