package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenvobex.backend.service.UserProtocol;

/**
 * The local trip store. Callers open it, read or write, and close it again.
 */
public class TripDataSource {

    private final Context mContext;
    private final String mTable;
    private TripDbHelper mHelper;
    protected SQLiteDatabase mDb;

    public TripDataSource(Context context) {
        this(context, TripDbHelper.TABLE_TRIP);
    }

    TripDataSource(Context context, String table) {
        // An activity may create this before it is attached, so the helper is made in open().
        mContext = context;
        mTable = table;
    }

    public void open() {
        if (mHelper == null) {
            mHelper = new TripDbHelper(mContext);
        }
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        if (mHelper != null) {
            mHelper.close();
        }
    }

    /**
     * Inserts the trip, replacing a stored trip with the same id.
     */
    public void createTrip(TripDto trip) {
        mDb.insertWithOnConflict(mTable, null, trip.values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the fields set in the trip into the stored trip with its id.
     */
    public void updateTripMessage(TripDto trip) {
        mDb.update(mTable, trip.values, "id = ?", new String[]{String.valueOf(trip.getId())});
    }

    public void updateStatus(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        mDb.update(mTable, values, "id = ?", new String[]{id});
    }

    public void deleteTrip(String id) {
        mDb.delete(mTable, "id = ?", new String[]{id});
    }

    public void removeAll() {
        mDb.delete(mTable, null, null);
    }

    /**
     * The stored trip with this id, or null.
     */
    public TripDto getTripDtoById(String id) {
        return first(mDb.query(mTable, null, "id = ?", new String[]{id}, null, null, null));
    }

    protected TripDto first(Cursor cursor) {
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return new TripDto(values);
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored trip with this id as the screens read it, or null.
     */
    public UserProtocol.TripResponse getTripById(String id) {
        TripDto dto = getTripDtoById(id);
        if (dto == null) {
            return null;
        }
        UserProtocol.TripResponse trip = new UserProtocol.TripResponse();
        trip.opid = String.valueOf(dto.getId());
        trip.status = dto.getStatus();
        trip.comments = dto.getComments();
        trip.creationDate = dto.getCreationDate();
        trip.placeFrom = dto.getPlaceFrom();
        String number = dto.getPlaceFromStreetNumber();
        if (number != null && number.length() > 0) {
            trip.placeFrom += " " + number;
        }
        trip.placeFromLat = dto.getPlaceFromLatitude();
        trip.placeFromLng = dto.getPlaceFromLongitude();
        trip.piso = dto.getPlaceFromFloor();
        trip.depto = dto.getPlaceFromApt();
        trip.placeTo = dto.getPlaceTo();
        trip.timeTravel = dto.getTimeTravel();
        // A trip has a driver once the driver's car number is stored.
        if (dto.getCarNumber() != null) {
            UserProtocol.TaxiResponse taxi = new UserProtocol.TaxiResponse();
            taxi.nombre = dto.getDriverName();
            taxi.email = dto.getDriverEmail();
            taxi.numeroMovil = dto.getCarNumber();
            taxi.modelo = dto.getModel();
            taxi.marca = dto.getCarBrand();
            taxi.patente = dto.getPlateNumber();
            taxi.empresa = dto.getCompanyName();
            taxi.companyPhone = dto.getCompanyPhone();
            trip.taxista = taxi;
        }
        return trip;
    }
}
