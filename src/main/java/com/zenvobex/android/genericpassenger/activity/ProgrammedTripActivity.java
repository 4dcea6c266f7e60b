/*
 * Lets the passenger pick a date and a 24-hour time for a booked trip. OK builds one Calendar from
 * both pickers and stores it as the programmed date of the shared Trip singleton. OK and back both
 * reopen CreateTripActivity and then finish this screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.Calendar;

import me.android.tools.reflect.Inject;

/**
 * Picks the day and time of a booked trip. OK writes it into the shared Trip; OK and back both
 * return to CreateTripActivity.
 */
public class ProgrammedTripActivity extends UserFragmentActivity {

    @Inject.Content
    public DatePicker datePicker;
    @Inject.Content
    public TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programmed_trip);
        timePicker.setIs24HourView(true);
    }

    @Inject.Listener
    public void ok_OnClick(View v) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds that getInstance carries, so the stored date
        // holds only the chosen minute; for example, 14:30 becomes 14:30:00.000. DatePicker months
        // are 0-based like Calendar's, so getMonth passes straight through.
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        Trip.getInstance().setProgrammedDate(c.getTime());
        backToCreateTrip();
    }

    @Override
    public void onBackPressed() {
        backToCreateTrip();
    }

    private void backToCreateTrip() {
        Intent intent = new Intent(this, CreateTripActivity.class);
        // With CLEAR_TOP an existing CreateTripActivity in the back stack is brought forward and
        // the screens above it are dropped, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
