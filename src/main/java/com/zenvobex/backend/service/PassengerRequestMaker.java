/*
 * Builds the passenger app's HTTP calls: each public method packs its arguments into a parameter
 * map, picks a URL from the nested API class and hands off to the inherited get or post of
 * WebRequestMaker, returning the raw HttpResponse for the caller to parse. The protected
 * sessionGet and get overloads form a chain that adds the session token, then an optional
 * JSON-encoded UserProtocol.Request under "json", then the text/json header and UTF-8 charset.
 * uploadPhoto alone sends through its own DefaultHttpClient. The class declares no instance
 * fields; its only shared data are the URL constants in API.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.zenvobex.android.genericpassenger.fragment.CreditCard;
import com.ivory.Exceptions;
import com.ivory.WebRequestMaker;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PassengerRequestMaker extends WebRequestMaker {

    /**
     * The map overload of get is chosen here, which passes a null Request on, so no second "json"
     * entry is added before the text/json header and UTF-8 charset are attached.
     */
    public HttpResponse login(UserProtocol.LoginRequest info) {
        return get(API.LOGIN, Quick.map("json", info.toJSON()));
    }

    /**
     * Calls the four-argument get directly, giving the header and charset itself; only the key set
     * is logged, so the log shows "[json]" and not the payload.
     */
    public HttpResponse signup(UserProtocol.SignUpRequest info) {
        Map<String, String> map = Quick.map("json", info.toJSON());
        Log.d("CREATE ACCOUNT", " PARAMS MAP >>>>>>>>>>>>>>> "+map.keySet().toString());
        return get(API.SIGNUP, Quick.map("Content-Type", "text/json; charset=utf-8"), map, "UTF-8");
    }

    /**
     * Adds the token by hand instead of through sessionGet; the resulting map is the same, a
     * "token" entry beside the three profile fields.
     */
    public HttpResponse editSettings(String firstName, String lastName, String phone, String token) {
        return get(API.EDIT_SETTINGS, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("firstName", firstName, "lastName", lastName, "phone", phone, "token", token), "UTF-8");
    }

    /**
     * sessionGet starts from an empty map, so "token" is the only parameter sent.
     */
    public HttpResponse logout(String sessionToken) {
        return sessionGet(API.LOGOUT, sessionToken);
    }

    /**
     * Keyed by the driver's email, with no session token.
     */
    public HttpResponse getDriverPhoto(String email) {
        return get(API.DRIVERPHOTO, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email), "UTF-8");
    }

    public HttpResponse getPhoto(String token) {
        return get(API.USERPHOTO, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token", token), "UTF-8");
    }

    /**
     * Compresses at JPEG quality 100, Base64-encodes the bytes and posts them as form field
     * "image" next to "token", using a fresh DefaultHttpClient rather than the inherited get or
     * post.
     */
    public HttpResponse uploadPhoto(String sessionToken, Bitmap bitmapOrg) {
        HttpResponse response = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(API.UPLOAD_PHOTO);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);

            // Base64.DEFAULT inserts line breaks into the encoded text. The form entity below then
            // URL-encodes those breaks along with the rest.
            String ba1 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("image", ba1));
            nameValuePairs.add(new BasicNameValuePair("token", sessionToken));

            // The form entity percent-encodes the body, so Base64 characters such as +, / and =
            // are escaped as well as the line breaks.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            response = httpClient.execute(httpPost);
            return response;
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * opId and rating must be non-null because toString is called on them; both go out as decimal
     * text, e.g. rating 4 becomes "4".
     */
    public HttpResponse calificateTrip(String sessionToken, Long opId, Integer rating) {
        return get(API.CALIFICATETRIP, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("opId", opId.toString(), "rating", rating.toString(), "token", sessionToken), "UTF-8");
    }

    /**
     * Calls the public Google geocoding service by fixed URL rather than an API path; lat "-34.6"
     * and lng "-58.4" become latlng "-34.6,-58.4", and language is always "es".
     */
    public HttpResponse geocodeGoogle(String lat, String lng) {
        return get("http://maps.googleapis.com/maps/api/geocode/json", Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("latlng", lat + "," + lng, "sensor", "true", "language", "es"), "UTF-8");
    }

    /**
     * The address, options and device objects each contribute their jsonAddressToServer string;
     * the raw Map holds these mixed values and only its key set is logged.
     */
    public HttpResponse createTrip(String sessionToken, UserProtocol.TripCustomerRequest trip, String paymentReference) {
        Map params = Quick.map("addressFrom", trip.addressFrom.jsonAddressToServer,
                "addressTo", trip.addressTo.jsonAddressToServer,
                "amount", trip.getAmountParsed(),
                "comments", trip.comments,
                "options", trip.options.jsonAddressToServer,
                "device", trip.device.jsonAddressToServer,
                "payment_reference", paymentReference,
                "token", sessionToken);
        Log.d("CREATE TRIP REGULAR", params.keySet().toString());
        return get(API.CREATE_TRIP_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"), params, "UTF-8");
    }

    /**
     * Same fields as createTrip plus executionTime, sent to the programmed-trip URL instead.
     */
    public HttpResponse programmedTrip(String sessionToken, UserProtocol.TripCustomerRequest trip, String paymentReference) {
        Map params = Quick.map("addressFrom", trip.addressFrom.jsonAddressToServer,
                "addressTo", trip.addressTo.jsonAddressToServer,
                "comments", trip.comments,
                "options", trip.options.jsonAddressToServer,
                "device", trip.device.jsonAddressToServer,
                "payment_reference", paymentReference,
                "executionTime", trip.executionTime,
                "amount", trip.getAmountParsed(),
                "token", sessionToken);
        Log.d("CREATE TRIP PROGRAMMED", params.keySet().toString());
        return get(API.PROGRAMMED_TRIP_OPERATION, Quick.map("Content-Type", "text/json; charset=utf-8"), params, "UTF-8");
    }

    /**
     * With rtaxi null only "email" is sent; with any non-null rtaxi, including an empty string,
     * "rtaxi" is added as a second key.
     */
    public HttpResponse isAvailable(String email, String rtaxi) {
        return rtaxi == null ? get(API.ISAVAILABLE, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email), "UTF-8") :
                get(API.ISAVAILABLE, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email, "rtaxi", rtaxi), "UTF-8");
    }

    /**
     * sessionGet puts "token" into this map, so the request carries current, newPass and token;
     * the map Quick.map returns must therefore accept put.
     */
    public HttpResponse changePassword(String sessionToken, String currentPassword, String newPass) {
        return sessionGet(API.CHANGE_PASSWORD, sessionToken, Quick.map("current", currentPassword, "newPass", newPass));
    }

    /**
     * The trip id becomes text by string concatenation, e.g. 42 gives "42", and "dev" is always
     * "ANDROID".
     */
    public HttpResponse createTripWithOtherTrip(String sessionToken, String device_key, long tripId) {
        return get(API.CREATE_TRIP_WITH_TRIP, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token", sessionToken, "dev", "ANDROID", "keyValue", device_key, "id", "" + tripId), "UTF-8");
    }

    /**
     * API.EMAIL_AVAILABLE has the same value as API.ISAVAILABLE, so this sends what isAvailable
     * sends when rtaxi is null.
     */
    public HttpResponse emailAvailable(String email) {
        return get(API.EMAIL_AVAILABLE, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email), "UTF-8");
    }

    /**
     * Same null rule as isAvailable: "rtaxi" is included only when non-null.
     */
    public HttpResponse forgotPassword(String email, String rtaxi) {
        return rtaxi == null ? get(API.FORGOTPASSWORD, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email), "UTF-8") :
                get(API.FORGOTPASSWORD, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("email", email, "rtaxi", rtaxi), "UTF-8");
    }

    /**
     * The cast selects the Request overload; a bare null would match both three-argument
     * sessionGet versions and not compile.
     */
    protected HttpResponse sessionGet(String url, String sessionToken) {
        return sessionGet(url, sessionToken, (UserProtocol.Request) null);
    }

    /**
     * Supplies an empty map so the token and any JSON have a map to be added to.
     */
    protected HttpResponse sessionGet(String url, String sessionToken, UserProtocol.Request info) {
        return sessionGet(url, sessionToken, info, Quick.<String, String>map());
    }

    /**
     * Passes a null Request, so no "json" entry is added further down.
     */
    protected HttpResponse sessionGet(String url, String sessionToken, Map<String, String> params) throws Exceptions.ServiceException {
        return sessionGet(url, sessionToken, null, params);
    }

    /**
     * Adds "token" to the caller's own map, replacing any "token" already there, before handing
     * off to get.
     */
    protected HttpResponse sessionGet(String url, String sessionToken, UserProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
        params.put("token", sessionToken);
        return get(url, info, params);
    }

    /**
     * Supplies an empty map for the Request's JSON to be stored in.
     */
    protected HttpResponse get(String url, UserProtocol.Request info) throws Exceptions.ServiceException {
        return get(url, info, Quick.<String, String>map());
    }

    /**
     * With a null Request the params go out as given, plus the standard header and charset.
     */
    protected HttpResponse get(String url, Map<String, String> params) throws Exceptions.ServiceException {
        return get(url, null, params);
    }

    /**
     * When info is present its JSON is stored under "json", replacing any existing entry; every
     * call routed through this chain ends here with the text/json header and UTF-8.
     */
    protected HttpResponse get(String url, UserProtocol.Request info, Map<String, String> params) throws Exceptions.ServiceException {
        if (info != null) params.put("json", info.toJSON());
        return get(url, Quick.map("Content-Type", "text/json; charset=utf-8"), params, "UTF-8");
    }

    public HttpResponse getMiles(String token) {
        return get(API.GET_MILES, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token", token), "UTF-8");
    }

    /**
     * opId must be non-null; its decimal text is sent under "id", not "opId".
     */
    public HttpResponse getInfoForTransaction(String token, Long opId) {
        return get(API.GET_INFO_FOR_TRANSACTION, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("token", token, "id", opId.toString()), "UTF-8");
    }

    /**
     * opId is a primitive long turned into text with Long.toString, while confirmAmount is an
     * Integer that must be non-null and is sent under "confirmed".
     */
    public HttpResponse confirmAmount(String sessionToken, long opId, Integer confirmAmount) {
        return get(API.CONFIRM_AMOUNT, Quick.map("Content-Type", "text/json; charset=utf-8"), Quick.map("opId", Long.toString(opId), "confirmed", confirmAmount.toString(), "token", sessionToken), "UTF-8");
    }

    /**
     * Token, origin and destination become URL path segments, each URL-encoded, e.g. "Main St 1"
     * becomes "Main+St+1", and no query parameters are passed; every Java platform supports UTF-8,
     * so the declared UnsupportedEncodingException does not occur.
     */
    public HttpResponse calculateCost(String sessionToken, String from, String to) throws Exceptions.ServiceException, UnsupportedEncodingException {
        return get(API.CALCULATE_COST
                + URLEncoder.encode(sessionToken, "UTF-8")
                + "/" + URLEncoder.encode(from, "UTF-8")
                + "/" + URLEncoder.encode(to, "UTF-8"), Quick.map("Content-Type", "text/json; charset=utf-8"), null, "UTF-8");
    }

    /**
     * Posts form-encoded fields, with the shopper id sent as "shopperReference".
     */
    public HttpResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId, String environment) {
        return post(API.RETRIEVE_CREDIT_CARDS,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                Quick.map("merchantAccount", merchantAccount,
                        "shopperReference", shopperId,
                        "environment", environment),
                "UTF-8");
    }

    /**
     * amount goes out as whole-number text, e.g. 1500 gives "1500", and the encrypted card string
     * as "cardData".
     */
    public HttpResponse processPaymentEncrypted(String currency,
                                                int amount,
                                                String merchantAccount,
                                                String reference,
                                                String cardData,
                                                String shopperEmail,
                                                String shopperId,
                                                String environment,
                                                boolean isRecurring) {
        Map<String, String> params = Quick.map("currency", currency,
                "value", Integer.toString(amount),
                "merchantAccount", merchantAccount,
                "reference", reference,
                "shopperEmail", shopperEmail,
                "shopperReference", shopperId,
                "cardData", cardData,
                "environment", environment);
        // "contract" is sent as "ONECLICK" only for recurring payments; otherwise the key is
        // absent.
        if (isRecurring) params.put("contract", "ONECLICK");
        return post(API.PAY_TRIP,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                params, "UTF-8");
    }

    /**
     * amount is a double rendered by Double.toString, so 15.0 is sent as "15.0" and 15.5 as
     * "15.5"; the stored card is chosen by "selectedRecurringDetailReference" and confirmed with
     * "cardCvc", and "action" is always "Payment.authorise".
     */
    public HttpResponse processPaymentRecurring(String currency,
                                                double amount,
                                                String merchantAccount,
                                                String reference,
                                                String shopperEmail,
                                                String shopperId,
                                                String recurringReference,
                                                String cvc,
                                                String environment) {

        Map<String, String> params = Quick.map("action", "Payment.authorise",
                "currency", currency,
                "value", Double.toString(amount),
                "merchantAccount", merchantAccount,
                "reference", reference,
                "cardCvc", cvc,
                "shopperEmail", shopperEmail,
                "shopperReference", shopperId,
                "selectedRecurringDetailReference", recurringReference,
                "environment", environment);
        return post(API.PAY_TRIP_RECURRING,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                params, "UTF-8");
    }

    /**
     * History and scheduled lists use the same page-plus-token parameters and differ only in URL.
     */
    public HttpResponse getOperationHistory(String sessionToken, String page) {
        return get(API.DRIVER_HISTORY, Quick.map("Content-Type", "text/json; charset=utf-8"),
                Quick.map("page", page,
                        "token", sessionToken),
                "UTF-8");
    }

    public HttpResponse getScheduledOperations(String sessionToken, String page) {
        return get(API.DRIVER_SCHEDULED, Quick.map("Content-Type", "text/json; charset=utf-8"),
                Quick.map("page", page,
                        "token", sessionToken),
                "UTF-8");
    }

    /**
     * Calls an outside distance service by fixed URL rather than an API path; each coordinate pair
     * is joined with a comma, e.g. (-34.6, -58.4) gives "-34.6,-58.4", with mode fixed to driving
     * and language to "es-ES".
     */
    public HttpResponse getWaitTime(double fromLat, double fromLng, double toLat, double toLng) {
        return get("http://www.ridepartner.example/google/", Quick.map("Content-Type", "text/json; charset=utf-8"),
                Quick.map("service", "distance",
                        "origins", String.valueOf(fromLat) + "," + String.valueOf(fromLng),
                        "destinations", String.valueOf(toLat) + "," + String.valueOf(toLng),
                        "mode", "driving",
                        "language", "es-ES"),
                "UTF-8");
    }

    /**
     * Goes through get but with the form-urlencoded Content-Type that the post calls use.
     */
    public HttpResponse getCreditCardList(String sessionToken) {
        return get(API.CREDIT_CARD_LIST,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                Quick.map("token", sessionToken),
                "UTF-8");
    }

    /**
     * Card fields come from the CreditCard getters and only the key set is logged;
     * API.ADD_CREDIT_CARD has the same value as API.PAY_TRIP, so this posts to the trip payment
     * URL.
     */
    public HttpResponse addCreditCard(String sessionToken, CreditCard creditCard) {
        Map params = Quick.map("card_token", creditCard.getCardToken(),
                "card_type", creditCard.getCardType(),
                "card_number", creditCard.getCardNumber(),
                "card_holder", creditCard.getCardHolder(),
                "token", sessionToken);
        Log.d("ADD CREDIT CARD", " >>> "+params.keySet().toString());
        return post(API.ADD_CREDIT_CARD,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                params,
                "UTF-8");
    }

    /**
     * The card is identified only by its id, turned into text with String.valueOf.
     */
    public HttpResponse deleteCreditCard(String sessionToken, CreditCard creditCard) {
        Map params = Quick.map(
                "token", sessionToken,
                "id", String.valueOf(creditCard.getId()));
        Log.d("DELETE CREDIT CARD", " >>> "+params.keySet().toString());
        return post(API.DELETE_CREDIT_CARD,
                Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                params,
                "UTF-8");

    }

    /**
     * Builds every URL from the HOST and HOST_SOCKET_HTTP bases inherited from CommonSettings.API;
     * the package-private prefixes group paths by area and the public constants are the full URLs
     * used above.
     */
    public static class API extends CommonSettings.API {
        static final String USER = HOST + "usersApi/";
        static final String TAXI = HOST + "taxiApi/";
        static final String OPERATION = HOST + "operationApi/";
        static final String TRIP = HOST + "tripApi/";
        /**
         * ADD_CREDIT_CARD is PAYMENT itself, and PAY_TRIP has the same value, while the card list
         * and delete URLs append "/list" and "/delete".
         */
        static final String PAYMENT = HOST_SOCKET_HTTP + "payment";

        public static final String LOGIN = USER + "login/";
        public static final String SIGNUP = USER + "createUserMinimal/";
        public static final String LOGOUT = USER + "logout/";
        public static final String FORGOTPASSWORD = USER + "forgotPasswordChangePass/";
        public static final String ISAVAILABLE = USER + "isAvailable/";
        public static final String GET_MILES = OPERATION + "getMilles/";
        public static final String DRIVERPHOTO = TAXI + "displayDriverLogoByEmail/";
        public static final String CALIFICATETRIP = OPERATION + "calificateTrip/";
        public static final String CREATE_TRIP_OPERATION = OPERATION + "createTrip/";
        public static final String PROGRAMMED_TRIP_OPERATION = OPERATION + "programmedTrip/";
        public static final String USERPHOTO = USER + "getPhoto/";
        public static final String UPLOAD_PHOTO = USER + "uploadPhoto/";
        public static final String GET_INFO_FOR_TRANSACTION = TAXI + "getInfoForTransaction/";
        public static final String CREATE_TRIP_WITH_TRIP = OPERATION + "createTripWithFavorite/";
        /**
         * Same value as ISAVAILABLE.
         */
        public static final String EMAIL_AVAILABLE = USER + "isAvailable/";
        public static final String EDIT_SETTINGS = USER + "editSettings/";
        public static final String CHANGE_PASSWORD = USER + "changePassword/";
        public static final String CONFIRM_AMOUNT = OPERATION + "confirmAmount/";
        public static final String PAY_TRIP = HOST_SOCKET_HTTP + "payment";
        public static final String PAY_TRIP_RECURRING = HOST_SOCKET_HTTP + "paymentRecurring";
        public static final String RETRIEVE_CREDIT_CARDS = HOST_SOCKET_HTTP + "recurringDetails";
        /**
         * Ends with a slash because calculateCost appends the encoded token, origin and
         * destination as further path segments.
         */
        public static final String CALCULATE_COST = HOST_SOCKET_HTTP + "costCalculator/";
        public static final String DRIVER_HISTORY = TRIP + "getOperationHistory/";
        public static final String DRIVER_SCHEDULED = TRIP + "getOperationScheduled/";

        public static final String CREDIT_CARD_LIST = PAYMENT + "/list";
        public static final String ADD_CREDIT_CARD = PAYMENT;
        public static final String DELETE_CREDIT_CARD = PAYMENT + "/delete";
    }
}
