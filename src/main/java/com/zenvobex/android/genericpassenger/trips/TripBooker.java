/*
 * Sends the shared Trip to the PassengerService, either as an immediate order or as a programmed
 * booking, and saves it locally on success. Both entry points show a spinner and build the same
 * TripCustomerRequest from the trip and the stored push registration id; programTrip also adds an
 * execution time taken from the programmed date. On a result, Booking turns the trip into a
 * PENDING TripDto keyed by the returned opId, hides the spinner, clears the Trip singleton and
 * runs the subclass's booked step. On an error it hides the spinner, shows the error and runs the
 * caller's onError.
 */
package com.zenvobex.android.genericpassenger.trips;

import android.content.Intent;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;

import java.util.Date;

import me.android.tools.reflect.Async;

/**
 * Books the shared Trip with the company, now or for a programmed date, and keeps the booked trip
 * in the local trip store.
 */
public class TripBooker {

    /**
     * The only field and it is final, so a single TripBooker keeps no state between bookings.
     */
    private final PassengerService pS;

    public TripBooker(PassengerService passengerService) {
        pS = passengerService;
    }

    /**
     * Orders the trip now. Once booked it is stored as PENDING and WaitingForDriver opens with its
     * opId. An error is shown and onError runs.
     */
    public void createTripOrder(final UserFragmentActivity activity, final Trip trip, String paymentReference,
                                final Runnable onError) {
        activity.showSpinner(activity.getString(R.string.spinner_message));
        pS.createTrip(request(activity, trip), paymentReference, new Booking(activity, trip, onError) {
            @Override
            void booked(TripDto dto) {
                // The data source is opened and closed around this one insert. createTrip replaces
                // any stored trip that has the same opId.
                TripDataSource dataSource = new TripDataSource(activity);
                dataSource.open();
                dataSource.createTrip(dto);
                dataSource.close();
                Intent intent = new Intent(activity, WaitingForDriver.class);
                // The opId goes out as a String extra, for example "1234", not as a long.
                intent.putExtra("opId", String.valueOf(dto.getId()));
                activity.startActivity(intent);
                // Finishing the booking screen removes it from the back stack once the order
                // exists.
                activity.finish();
            }
        });
    }

    /**
     * Books the trip for its programmed date, keeps it in the programmed-trip store, tells the user
     * and returns to MainActivity. An error is shown and onError runs.
     */
    public void programTrip(final UserFragmentActivity activity, final Trip trip, String paymentReference,
                            final Runnable onError) {
        activity.showSpinner(activity.getString(R.string.spinner_message));
        UserProtocol.TripCustomerRequest request = request(activity, trip);
        // Converted once and reused in booked, so the request and the local row carry the same
        // execution-time string.
        request.executionTime = Utils.convertDateToString(trip.getProgrammedDate());
        final String executionTime = request.executionTime;
        pS.programmedTrip(request, paymentReference, new Booking(activity, trip, onError) {
            @Override
            void booked(TripDto dto) {
                ProgrammedTripDataSource dataSource = new ProgrammedTripDataSource(activity);
                dataSource.open();
                // Booking builds the dto without a programmed date, so it is added here for this
                // store only. getNextProgrammedTrip orders rows by this column.
                dataSource.createTrip(dto.setProgrammedDate(executionTime));
                dataSource.close();
                activity.showMessage(R.string.programmed_trip_alert_toast);
                // Unlike an immediate order, no waiting screen opens; the passenger gets a message
                // and returns to MainActivity.
                activity.startMainActivity();
            }
        });
    }

    /**
     * Shared by both bookings. The addresses, options, comments and amount all come from the trip,
     * and the device carries the push id.
     */
    private UserProtocol.TripCustomerRequest request(UserFragmentActivity activity, Trip trip) {
        UserProtocol.TripCustomerRequest request = new UserProtocol.TripCustomerRequest();
        request.addressFrom = new AddressRequestInfo(trip.getAddressFrom());
        request.addressTo = new AddressRequestInfo(trip.getAddressTo());
        request.options = new OptionsRequestInfo(trip);
        request.comments = trip.getComments();
        request.amount = trip.getAmount();
        // An empty string when no push id has been stored, since that is getRegistrationId's
        // default.
        request.device = new DeviceRequestInfo(Global.getRegistrationId(activity));
        return request;
    }

    /**
     * The answer to a booking: the trip as the local store keeps it, or the error.
     */
    private abstract static class Booking implements Async.Observer<UserProtocol.IdResponse> {
        private final UserFragmentActivity mActivity;
        private final Trip mTrip;
        private final Runnable mOnError;

        Booking(UserFragmentActivity activity, Trip trip, Runnable onError) {
            mActivity = activity;
            mTrip = trip;
            mOnError = onError;
        }

        abstract void booked(TripDto dto);

        @Override
        public void onResult(UserProtocol.IdResponse result) {
            TripAddress from = mTrip.getAddressFrom();
            TripAddress to = mTrip.getAddressTo();
            // The server's opId becomes the row id, so a later insert with the same id replaces
            // this row.
            TripDto dto = new TripDto().setId(Long.valueOf(result.opId))
                    .setStatus("PENDING")
                    .setComments(mTrip.getComments())
                    .setCreationDate(Utils.convertDateToString(new Date()))
                    // The street field holds the whole address, as ChooseAddressActivity stores it.
                    .setPlaceFrom(from.fullAddress())
                    .setPlaceFromStreetNumber("")
                    .setPlaceFromFloor(from.getFloor())
                    .setPlaceFromApt(from.getApartment())
                    .setPlaceFromLatitude(String.valueOf(from.getLatitude()))
                    .setPlaceFromLongitude(String.valueOf(from.getLongitude()))
                    .setCityCode(from.getAddress().getAdminArea())
                    .setCountryCode(from.getAddress().getCountryCode())
                    .setCountryName(from.getAddress().getCountryName())
                    .setPlaceTo(to.fullAddress())
                    .setPlaceToStreetNumber("")
                    .setPlaceToLatitude(String.valueOf(to.getLatitude()))
                    .setPlaceToLongitude(String.valueOf(to.getLongitude()))
                    .setOptions(mTrip.getMessaging(), mTrip.getPet(), mTrip.getAirConditioning(), mTrip.getSmoker(),
                            mTrip.getSpecialAssistant(), mTrip.getLuggage(), mTrip.getAirport(), mTrip.getInvoice(),
                            mTrip.getVIP());
            // Trip.clear() runs after the dto has been built from mTrip and before booked, so
            // booked works only from the dto.
            mActivity.hideSpinner();
            Trip.clear();
            booked(dto);
        }

        @Override
        public void onError(Throwable error) {
            // Unlike onResult, this leaves the shared Trip untouched, so a retry starts from the
            // same choices.
            mActivity.hideSpinner();
            mActivity.showError(error);
            mOnError.run();
        }
    }
}
