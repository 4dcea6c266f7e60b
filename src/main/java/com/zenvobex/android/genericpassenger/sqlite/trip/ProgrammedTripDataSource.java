package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;

/**
 * The trips booked for later, kept until the passenger takes them into the trip store.
 */
public class ProgrammedTripDataSource extends TripDataSource {

    public ProgrammedTripDataSource(Context context) {
        super(context, TripDbHelper.TABLE_PROGRAMMED_TRIP);
    }

    /**
     * The programmed trip that comes first, or null.
     */
    public TripDto getNextProgrammedTrip() {
        return first(mDb.query(TripDbHelper.TABLE_PROGRAMMED_TRIP, null, null, null, null, null, "programmed_date", "1"));
    }
}
