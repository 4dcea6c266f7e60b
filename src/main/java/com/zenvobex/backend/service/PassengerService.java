/*
 * Declares the passenger service on top of UserService: session persistence, credentials and
 * settings, trip creation and rating, photos, payments and credit cards. Many operations match a
 * PassengerRequestMaker method but take no session token argument. Each operation that takes an
 * Async.Observer returns the observer's type argument, with void returns paired with
 * Async.Observer<Void>.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;

import com.zenvobex.android.genericpassenger.fragment.CreditCard;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.technorides.common.users.Session;
import com.technorides.common.users.UserService;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

public interface PassengerService extends UserService {
    /**
     * These three take no arguments or observer, so whatever they save, restore or clear must
     * already be reachable by the implementation.
     */
    public void restoreSession();
    public void saveSession();
    public void clearSession();

    /**
     * Returns a Session, as signup and forgotPassword also do.
     */
    public Session checkMail(String email, String rtaxi, Async.Observer<Session> onCompleted);
    public UserProtocol.MilesResponse getMiles(Async.Observer<UserProtocol.MilesResponse> observer);
    public Session signup(UserProtocol.SignUpRequest info, Async.Observer<Session> onCompleted );
    /**
     * Carries the same opId and rating as PassengerRequestMaker.calificateTrip, minus the token.
     */
    public void calificateUser(Long opId, Integer rating, Async.Observer<Void> observer);
    /**
     * opId is a primitive long while confirmAmount is a boxed Integer, the same split as in
     * PassengerRequestMaker.confirmAmount.
     */
    public void confirmAmount(long opId, Integer confirmAmount, Async.Observer<Void> observer);
    /**
     * Overloaded; the variant without payment_reference leaves that value to the implementation,
     * while programmedTrip always requires one.
     */
    public UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest trip, String payment_reference, Async.Observer<UserProtocol.IdResponse> observer);
    public UserProtocol.IdResponse createTrip(UserProtocol.TripCustomerRequest trip, Async.Observer<UserProtocol.IdResponse> observer);
    public UserProtocol.IdResponse programmedTrip(UserProtocol.TripCustomerRequest trip, String payment_reference, Async.Observer<UserProtocol.IdResponse> observer);
    public Credentials credentials();
    public void setCredentials(Credentials credentials);
    public void setSettings(UserSettings settings);
    public UserSettings settings();
    public RTaxiLocation rTaxiLocation();
    public void setRegistration(String registration);
    /**
     * Takes a whole Credentials object, unlike PassengerRequestMaker.login, which sends a
     * UserProtocol.LoginRequest as JSON.
     */
    public UserProtocol.SessionIDResponse login(Credentials credentials, Async.Observer<UserProtocol.SessionIDResponse> observer);
    public Bitmap getDriverPhoto(String email, Async.Observer<Bitmap> observer);
    /**
     * mTripId is a primitive long, like the tripId parameter of
     * PassengerRequestMaker.createTripWithOtherTrip.
     */
    public void createTripWithOtherTrip(long mTripId, Async.Observer<Void> observer);
    public void editSettings(String firstName, String lastName, String phone, Async.Observer<Void> observer);
    public Bitmap getPhoto(Async.Observer<Bitmap> observer);
    public void uploadPhoto(Bitmap bitmap, Async.Observer<Void> observer);
    public UserProtocol.DriverStatusInfoResponse getInfoForTransaction(Long mTripId, Async.Observer<UserProtocol.DriverStatusInfoResponse> observer);
    public Session forgotPassword(String email, String rtaxi, Async.Observer<Session> observer);
    /**
     * A boxed Boolean, so null is a possible argument.
     */
    public void setShowNotification(Boolean showNotification);
    public UserProtocol.AddressGoogleResponse geocodeGoogle(String lat, String lng, Async.Observer<UserProtocol.AddressGoogleResponse> observer);
    /**
     * from and to are plain strings; PassengerRequestMaker.calculateCost URL-encodes each one as a
     * path segment.
     */
    public Double calculateCost(String from, String to, Async.Observer<Double> observer);

    /**
     * price is an int here and a double in processPaymentRecurring, following the request maker's
     * two amount formats; neither signature takes the environment value that the request maker
     * sends.
     */
    public UserProtocol.PaymentResponse processPaymentEncrypted(String currency,
                                                                int price,
                                                                String merchantAccount,
                                                                String referenceCode,
                                                                String adyenString,
                                                                String userEmail,
                                                                String userId,
                                                                boolean isRecurring,
                                                                Async.Observer<UserProtocol.PaymentResponse> observer);

    public UserProtocol.PaymentResponse processPaymentRecurring(String currency,
                                                                double price,
                                                                String merchantAccount,
                                                                String referenceCode,
                                                                String userEmail,
                                                                String userId,
                                                                String shopperCard,
                                                                String shopperCVV,
                                                                Async.Observer<UserProtocol.PaymentResponse> observer);

    /**
     * Has no environment argument either, unlike PassengerRequestMaker.retrieveRecurringDetails.
     */
    public UserProtocol.RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount,
                                                                           String shopperEmail,
                                                                           String userId,
                                                                           Async.Observer<UserProtocol.RecurringPaymentsResponse> observer);

    /**
     * page is a String; these and the wait-time and card calls return a raw JSONObject instead of
     * a UserProtocol type.
     */
    public JSONObject getOperationHistory(String page, Async.Observer<JSONObject> observer);
    public JSONObject getScheduledOperations(String page, Async.Observer<JSONObject> observer);

    public JSONObject getWaitTime(double fromLat, double fromLng, double toLat, double toLng, Async.Observer<JSONObject> observer);

    public JSONObject getCreditCardList(Async.Observer<JSONObject> observer);
    public JSONObject addCreditCard(CreditCard creditCard, Async.Observer<JSONObject> observer);
    public JSONObject deleteCreditCard(CreditCard creditCard, Async.Observer<JSONObject> observer);
}
