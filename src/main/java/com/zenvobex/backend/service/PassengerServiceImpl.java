/*
 * Runs each passenger call by building the request through PassengerRequestMaker and then reading
 * the HTTP answer through one of four helpers. bytes returns the raw content, json a
 * status-checked object, parse a Gson-mapped type and image a picture. The session token,
 * credentials and settings live in fields shared by all calls and are mirrored in shared
 * preferences. login fills them and saves them, restoreSession reloads them and clearSession wipes
 * both copies. Calls that need authentication read the token from the current session, so login or
 * restoreSession must come first; otherwise the request carries a null token.
 */
package com.zenvobex.backend.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zenvobex.android.genericpassenger.fragment.CreditCard;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ivory.Exceptions;
import com.technorides.common.application.CommonSettings;
import com.technorides.common.users.Session;
import com.technorides.common.users.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.android.tools.reflect.Async;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger service over PassengerRequestMaker. Every call blocks and returns its result (the
 * Async proxy runs it in the background and hands the result to the observer, which is ignored
 * here). It keeps the session token, credentials and settings, and supplies the token to each
 * request that takes one.
 */
public class PassengerServiceImpl implements PassengerService {

    /** The payment gateway's environment that the payment calls name. */
    static final String ENVIRONMENT = "LIVE";

    /**
     * Preference keys for the saved session; clearSession removes all four, and PICTURE holds a
     * Base64 PNG rather than JSON.
     */
    private static final String TOKEN = "session_token";
    private static final String CREDENTIALS = "session_credentials";
    private static final String SETTINGS = "session_settings";
    private static final String PICTURE = "session_picture";

    /**
     * getInstance rebuilds this whenever the application context it holds differs.
     */
    private static PassengerServiceImpl sInstance;

    private final Context mContext;
    private final PassengerRequestMaker mMaker = new PassengerRequestMaker();
    // The picture is kept apart from the credentials' JSON, as an encoded image.
    private final Gson mGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        // Skipping the Bitmap class keeps Credentials.picture out of both toJson and fromJson, so
        // restoreSession must set the picture afterwards from PICTURE.
        public boolean shouldSkipClass(Class<?> c) {
            return c == Bitmap.class;
        }
    }).create();

    /**
     * Null when logged out or before restoreSession; token() then yields null.
     */
    private Session mSession;
    private Credentials mCredentials;
    /**
     * Not null after construction, restoreSession or clearSession, unless setSettings is given
     * null.
     */
    private UserSettings mSettings = new UserSettings();
    /**
     * Set only by login and never saved, so after a restart it stays null until the next login.
     */
    private RTaxiLocation mRTaxiLocation;
    /**
     * createTripWithOtherTrip falls back to Global when this is null.
     */
    private String mRegistration;
    private Boolean mShowNotification = true;

    private PassengerServiceImpl(Context context) {
        mContext = context;
    }

    /**
     * One instance per application (a new application, as in a new process, starts a new one).
     */
    public static synchronized PassengerServiceImpl getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The check compares application contexts, so every activity of the same app gets the same
        // instance. Only a different application context replaces it, and the new instance has no
        // session until restoreSession or login.
        if (sInstance == null || sInstance.mContext != app) sInstance = new PassengerServiceImpl(app);
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
    }

    private String token() {
        return mSession == null ? null : mSession.token;
    }

    private static byte[] bytes(HttpResponse response) {
        // A missing response becomes a ServiceException with the message "no response"; read
        // errors are wrapped the same way.
        if (response == null) throw new Exceptions.ServiceException("no response", null);
        try {
            HttpEntity entity = response.getEntity();
            // A response with no entity gives an empty array; json then fails to parse it, and
            // image returns null for it.
            return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            throw new Exceptions.ServiceException(e.toString(), e);
        }
    }

    /**
     * The answer as a JSON object; a non-zero numeric "status" becomes ResponseStatusException.
     */
    private static JSONObject json(HttpResponse response) {
        JSONObject json;
        try {
            // The body is decoded as UTF-8; text that is not a JSON object becomes a
            // ServiceException.
            json = new JSONObject(new String(bytes(response), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Exceptions.ServiceException(e.toString(), e);
        }
        // optInt falls back to 0 when status is missing or not numeric. So {"status": "OK"}
        // passes, while {"status": 3} throws ResponseStatusException with 3.
        int status = json.optInt("status", 0);
        if (status != 0) throw new Exceptions.ResponseStatusException(status);
        return json;
    }

    private <T> T parse(HttpResponse response, Class<T> type) {
        // Going through json first makes the status check apply before Gson maps the object; the
        // object is turned back into text for Gson.
        return mGson.fromJson(json(response).toString(), type);
    }

    private static Bitmap image(HttpResponse response) {
        // The bytes are read first, so a null response throws before the status line is touched.
        byte[] data = bytes(response);
        int code = response.getStatusLine().getStatusCode();
        // Example: a 404 or an empty 200 body gives null; data that BitmapFactory cannot decode
        // also gives null.
        if (code < 200 || code >= 300 || data.length == 0) return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    public Session session() {
        return mSession;
    }

    @Override
    public UserInfo userInfo() {
        return mCredentials;
    }

    @Override
    public void restoreSession() {
        SharedPreferences prefs = prefs();
        // No saved token means no session; a token by itself is enough to rebuild one.
        String token = prefs.getString(TOKEN, null);
        mSession = token == null ? null : new Session(token);
        // Gson returns null for a null string, so missing credentials stay null and missing
        // settings fall back to a fresh UserSettings.
        mCredentials = mGson.fromJson(prefs.getString(CREDENTIALS, null), Credentials.class);
        UserSettings settings = mGson.fromJson(prefs.getString(SETTINGS, null), UserSettings.class);
        mSettings = settings == null ? new UserSettings() : settings;
        String picture = prefs.getString(PICTURE, null);
        // The picture is attached only when credentials exist; it is decoded with the same NO_WRAP
        // flag that saveSession uses.
        if (mCredentials != null && picture != null) {
            byte[] data = Base64.decode(picture, Base64.NO_WRAP);
            mCredentials.picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    @Override
    public void saveSession() {
        // A null token is stored with putString(null), which SharedPreferences treats as removing
        // the key; a null credentials value is stored the same way.
        SharedPreferences.Editor editor = prefs().edit()
                .putString(TOKEN, token())
                .putString(CREDENTIALS, mCredentials == null ? null : mGson.toJson(mCredentials))
                .putString(SETTINGS, mGson.toJson(mSettings));
        if (mCredentials != null && mCredentials.picture != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the bytes are kept as a Base64
            // string.
            mCredentials.picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            editor.putString(PICTURE, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } else {
            // Without a picture any old one is removed, so a stale image is not restored for other
            // credentials.
            editor.remove(PICTURE);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void clearSession() {
        // Preferences and fields are reset together; settings become empty rather than null.
        prefs().edit().remove(TOKEN).remove(CREDENTIALS).remove(SETTINGS).remove(PICTURE).apply();
        mSession = null;
        mCredentials = null;
        mSettings = new UserSettings();
    }

    @Override
    public Session checkMail(String email, String rtaxi, Async.Observer<Session> onCompleted) {
        // Needs no token; the observer is not used here, as in every other method of this class.
        return parse(mMaker.isAvailable(email, rtaxi), UserProtocol.SessionResponse.class).toSession();
    }

    @Override
    public UserProtocol.MilesResponse getMiles(Async.Observer<UserProtocol.MilesResponse> observer) {
        // Sent with the current token, which is null when not logged in.
        return parse(mMaker.getMiles(token()), UserProtocol.MilesResponse.class);
    }

    /**
     * Creates the user, then logs in as it, so the service holds its session and credentials.
     */
    @Override
    public Session signup(UserProtocol.SignUpRequest info, Async.Observer<Session> onCompleted) {
        // A non-zero status throws here, before any login is tried; login gets a null observer
        // because it ignores it.
        json(mMaker.signup(info));
        login(new Credentials(info.email, info.password, info.rtaxi), null);
        // Returns the session that login just stored.
        return mSession;
    }

    @Override
    public void calificateUser(Long opId, Integer rating, Async.Observer<Void> observer) {
        // Only the status is checked; the rest of the answer is dropped.
        json(mMaker.calificateTrip(token(), opId, rating));
    }

    @Override
    public void confirmAmount(long opId, Integer confirmAmount, Async.Observer<Void> observer) {
        json(mMaker.confirmAmount(token(), opId, confirmAmount));
    }

    @Override
    public UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest trip, String payment_reference, Async.Observer<UserProtocol.IdResponse> observer) {
        return parse(mMaker.createTrip(token(), trip, payment_reference), UserProtocol.IdResponse.class);
    }

    @Override
    public UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest trip, Async.Observer<UserProtocol.IdResponse> observer) {
        // Same as the three-argument form with no payment reference.
        return createTrip(trip, null, observer);
    }

    @Override
    public UserProtocol.IdResponse programmedTrip(UserProtocol.TripCustomerRequest trip, String payment_reference, Async.Observer<UserProtocol.IdResponse> observer) {
        return parse(mMaker.programmedTrip(token(), trip, payment_reference), UserProtocol.IdResponse.class);
    }

    @Override
    public Credentials credentials() {
        return mCredentials;
    }

    @Override
    public void setCredentials(Credentials credentials) {
        // The setters change only memory; call saveSession to keep a change across restarts.
        mCredentials = credentials;
    }

    @Override
    public void setSettings(UserSettings settings) {
        mSettings = settings;
    }

    @Override
    public UserSettings settings() {
        return mSettings;
    }

    @Override
    public RTaxiLocation rTaxiLocation() {
        return mRTaxiLocation;
    }

    @Override
    public void setRegistration(String registration) {
        mRegistration = registration;
    }

    /**
     * Keeps every field of the answer in the credentials, with the password it logged in with,
     * and saves the session.
     */
    @Override
    public UserProtocol.SessionIDResponse login(Credentials credentials, Async.Observer<UserProtocol.SessionIDResponse> observer) {
        UserProtocol.LoginRequest request = new UserProtocol.LoginRequest();
        request.email = credentials.getEmail();
        request.password = credentials.getPassword();
        request.rtaxi = credentials.getRtaxi();
        // A non-zero status throws before any field changes, so a failed login keeps the previous
        // session.
        UserProtocol.SessionIDResponse r = parse(mMaker.login(request), UserProtocol.SessionIDResponse.class);

        // The email falls back to the typed one when the answer has none, and the password kept is
        // the typed one. Boolean.TRUE.equals turns missing flags into false.
        Credentials c = new Credentials(r.email != null ? r.email : request.email, request.password,
                request.rtaxi, r.id, r.rtaxiId, r.is_cc, Boolean.TRUE.equals(r.is_required_zone),
                r.lang, r.time_zone, r.admin_code, r.country_code, r.country, r.currency,
                Boolean.TRUE.equals(r.useAdminCode), r.had_driver_number, r.isFareCalculatorActive,
                Boolean.TRUE.equals(r.has_mobile_payment));
        c.setFirstName(r.firstName);
        c.setLastName(r.lastName);
        c.phone = r.phone;
        // The stored picture carries over only when the same email logs in again; otherwise the
        // new credentials start without one.
        if (mCredentials != null && c.email.equals(mCredentials.email)) c.picture = mCredentials.picture;
        // Settings are rebuilt from the answer, replacing any values set locally.
        UserSettings settings = new UserSettings();
        settings.setFirstName(r.firstName);
        settings.setLastName(r.lastName);
        settings.setPhone(r.phone);

        // All fields are assigned before saveSession, so the saved copy matches the new login.
        mSession = r.toSession();
        mCredentials = c;
        mSettings = settings;
        mRTaxiLocation = new RTaxiLocation(r.lat, r.lng);
        // UserFragmentActivity.getAppPhone reads the company's phone from here.
        if (r.companyPhone != null) prefs().edit().putString("app_phone", r.companyPhone).apply();
        saveSession();
        return r;
    }

    @Override
    public Bitmap getDriverPhoto(String email, Async.Observer<Bitmap> observer) {
        // Fetched by email with no token; a failed or empty answer gives null.
        return image(mMaker.getDriverPhoto(email));
    }

    @Override
    public void createTripWithOtherTrip(long mTripId, Async.Observer<Void> observer) {
        // A registration set through setRegistration takes precedence; otherwise the id comes from
        // Global.getRegistrationId.
        String key = mRegistration != null ? mRegistration : Global.getRegistrationId(mContext);
        json(mMaker.createTripWithOtherTrip(token(), key, mTripId));
    }

    @Override
    public void editSettings(String firstName, String lastName, String phone, Async.Observer<Void> observer) {
        // Changes the profile on the server only; mSettings is left as it is, so callers update it
        // with setSettings.
        json(mMaker.editSettings(firstName, lastName, phone, token()));
    }

    @Override
    public Bitmap getPhoto(Async.Observer<Bitmap> observer) {
        // Returns null when the answer is not 2xx or is empty.
        return image(mMaker.getPhoto(token()));
    }

    @Override
    public void uploadPhoto(Bitmap bitmap, Async.Observer<Void> observer) {
        // Only the status of the upload is checked; Credentials.picture is not updated here.
        json(mMaker.uploadPhoto(token(), bitmap));
    }

    @Override
    public UserProtocol.DriverStatusInfoResponse getInfoForTransaction(Long mTripId, Async.Observer<UserProtocol.DriverStatusInfoResponse> observer) {
        return parse(mMaker.getInfoForTransaction(token(), mTripId), UserProtocol.DriverStatusInfoResponse.class);
    }

    @Override
    public Session forgotPassword(String email, String rtaxi, Async.Observer<Session> observer) {
        // Needs no token, like checkMail, and maps the answer to a session the same way.
        return parse(mMaker.forgotPassword(email, rtaxi), UserProtocol.SessionResponse.class).toSession();
    }

    @Override
    public void setShowNotification(Boolean showNotification) {
        mShowNotification = showNotification;
    }

    @Override
    public UserProtocol.AddressGoogleResponse geocodeGoogle(String lat, String lng, Async.Observer<UserProtocol.AddressGoogleResponse> observer) {
        try {
            // The status-checked object is passed on as text; a JSONException raised in this block
            // becomes a ServiceException.
            return new UserProtocol.AddressGoogleResponse(json(mMaker.geocodeGoogle(lat, lng)).toString());
        } catch (JSONException e) {
            throw new Exceptions.ServiceException(e.toString(), e);
        }
    }

    /**
     * The answer's "cost", or null when it has none.
     */
    @Override
    public Double calculateCost(String from, String to, Async.Observer<Double> observer) {
        JSONObject answer;
        try {
            // An IOException raised here is rethrown as a ServiceException.
            answer = json(mMaker.calculateCost(token(), from, to));
        } catch (IOException e) {
            throw new Exceptions.ServiceException(e.toString(), e);
        }
        // Example: {"cost": 12.5} gives 12.5 and an answer with no cost key gives null; a cost
        // that is not a number gives NaN.
        return answer.has("cost") ? answer.optDouble("cost") : null;
    }

    @Override
    public UserProtocol.PaymentResponse processPaymentEncrypted(String currency, int price, String merchantAccount,
                                                                String referenceCode, String adyenString, String userEmail,
                                                                String userId, boolean isRecurring,
                                                                Async.Observer<UserProtocol.PaymentResponse> observer) {
        // The environment is always LIVE; price is an int here but a double in
        // processPaymentRecurring.
        return parse(mMaker.processPaymentEncrypted(currency, price, merchantAccount, referenceCode, adyenString,
                userEmail, userId, ENVIRONMENT, isRecurring), UserProtocol.PaymentResponse.class);
    }

    @Override
    public UserProtocol.PaymentResponse processPaymentRecurring(String currency, double price, String merchantAccount,
                                                                String referenceCode, String userEmail, String userId,
                                                                String shopperCard, String shopperCVV,
                                                                Async.Observer<UserProtocol.PaymentResponse> observer) {
        // The card number and CVV are passed to the request maker and are not kept by this class.
        return parse(mMaker.processPaymentRecurring(currency, price, merchantAccount, referenceCode, userEmail,
                userId, shopperCard, shopperCVV, ENVIRONMENT), UserProtocol.PaymentResponse.class);
    }

    @Override
    public UserProtocol.RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail,
                                                                           String userId,
                                                                           Async.Observer<UserProtocol.RecurringPaymentsResponse> observer) {
        // Needs no token; the answer is mapped to RecurringPaymentsResponse after the status
        // check.
        return parse(mMaker.retrieveRecurringDetails(merchantAccount, shopperEmail, userId, ENVIRONMENT),
                UserProtocol.RecurringPaymentsResponse.class);
    }

    @Override
    public JSONObject getOperationHistory(String page, Async.Observer<JSONObject> observer) {
        // The page is passed as given; the whole status-checked object is returned for the caller
        // to read.
        return json(mMaker.getOperationHistory(token(), page));
    }

    @Override
    public JSONObject getScheduledOperations(String page, Async.Observer<JSONObject> observer) {
        return json(mMaker.getScheduledOperations(token(), page));
    }

    @Override
    public JSONObject getWaitTime(double fromLat, double fromLng, double toLat, double toLng, Async.Observer<JSONObject> observer) {
        // Needs no token; only the four coordinates are sent.
        return json(mMaker.getWaitTime(fromLat, fromLng, toLat, toLng));
    }

    @Override
    public JSONObject getCreditCardList(Async.Observer<JSONObject> observer) {
        // The card calls send the current token and return the raw status-checked object.
        return json(mMaker.getCreditCardList(token()));
    }

    @Override
    public JSONObject addCreditCard(CreditCard creditCard, Async.Observer<JSONObject> observer) {
        return json(mMaker.addCreditCard(token(), creditCard));
    }

    @Override
    public JSONObject deleteCreditCard(CreditCard creditCard, Async.Observer<JSONObject> observer) {
        return json(mMaker.deleteCreditCard(token(), creditCard));
    }
}
