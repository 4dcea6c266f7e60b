/*
 * Opens the trips.db database at version 1 with two tables, trip and programmed_trip, built from
 * the same column list. Any upgrade drops both tables and rebuilds them, which loses every stored
 * trip.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local trip database: table trip (the passenger's trips) and table programmed_trip (trips
 * booked for later), both with the columns of TripDto.
 */
class TripDbHelper extends SQLiteOpenHelper {

    static final String TABLE_TRIP = "trip";
    static final String TABLE_PROGRAMMED_TRIP = "programmed_trip";

    TripDbHelper(Context context) {
        super(context, "trips.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the only typed column and is the primary key, which lets CONFLICT_REPLACE inserts
        // overwrite a trip by id. Each TripDto.COLUMNS entry becomes a TEXT column, so both tables
        // end up with the same shape.
        StringBuilder columns = new StringBuilder("id INTEGER PRIMARY KEY");
        for (String column : TripDto.COLUMNS) {
            columns.append(", ").append(column).append(" TEXT");
        }
        db.execSQL("CREATE TABLE " + TABLE_TRIP + " (" + columns + ")");
        db.execSQL("CREATE TABLE " + TABLE_PROGRAMMED_TRIP + " (" + columns + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIP);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAMMED_TRIP);
        onCreate(db);
    }
}
