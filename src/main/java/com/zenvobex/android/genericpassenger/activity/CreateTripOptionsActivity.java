/*
 * Lets the passenger pick trip options on nine checkbox rows, loading their state from the shared
 * Trip on creation and writing it back when the create button or back is pressed. Each row's
 * layout, image and text are bound to toggle its checkbox. Messaging is kept exclusive: choosing
 * it clears the other eight options, and the others cannot be checked while it is on. For one
 * specific rtaxiId some rows are hidden and two labels are replaced. Both exits return to
 * CreateTripActivity, which reads the options from the same Trip.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import me.android.tools.reflect.Inject;

public class CreateTripOptionsActivity extends UserFragmentActivity {
	
	public static boolean	running = false; 
	
	/**
	 * Shared Trip taken in loadData; saveData writes the checkbox states back into this same
	 * object.
	 */
	private Trip trip;
	
	@Inject.Content public CheckBox messaging;
	@Inject.Content public CheckBox pet;
	@Inject.Content public CheckBox airConditioning;
	@Inject.Content public CheckBox smoker;
	@Inject.Content public CheckBox specialAssistant;
	@Inject.Content public CheckBox luggage;
	@Inject.Content public CheckBox airport;
	@Inject.Content public CheckBox invoice;
	@Inject.Content public CheckBox vip;
	
	@Inject.Content public RelativeLayout layoutMessaging;
	@Inject.Content public RelativeLayout layoutPet;
	@Inject.Content public RelativeLayout layoutAirConditioning;
	@Inject.Content public RelativeLayout layoutSmoker;
	@Inject.Content public RelativeLayout layoutSpecialAssistant;
	@Inject.Content public RelativeLayout layoutLuggage;
	@Inject.Content public RelativeLayout layoutAirport;
    @Inject.Content public RelativeLayout layoutInvoice;
    @Inject.Content public RelativeLayout layoutVIP;

	@Inject.Content public ImageView imageMessaging;
	@Inject.Content public ImageView imagePet;
	@Inject.Content public ImageView imageAirConditioning;
	@Inject.Content public ImageView imageSmoker;
	@Inject.Content public ImageView imageSpecialAssistant;
	@Inject.Content public ImageView imageLuggage;
	@Inject.Content public ImageView imageAirport;
	@Inject.Content public ImageView imageInvoice;
    @Inject.Content public ImageView imageVIP;

	@Inject.Content public TextView textMessaging;
	@Inject.Content public TextView textPet;
	@Inject.Content public TextView textAirConditioning;
	@Inject.Content public TextView textSmoker;
	@Inject.Content public TextView textSpecialAssistant;
	@Inject.Content public TextView textLuggage;
	@Inject.Content public TextView textAirport;
	@Inject.Content public TextView textInvoice;
    @Inject.Content public TextView textVIP;
	
	@Inject.Content public Button 	 create;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_trip_options);
        
		// Only the messaging row is bound with the exclusive flag; the other eight use the
		// four-argument overload, which passes false.
		bindField(messaging, layoutMessaging, imageMessaging, textMessaging, true);
		bindField(pet, layoutPet, imagePet, textPet);
		bindField(airConditioning, layoutAirConditioning, imageAirConditioning, textAirConditioning);
		bindField(smoker, layoutSmoker, imageSmoker, textSmoker);
		bindField(specialAssistant, layoutSpecialAssistant, imageSpecialAssistant, textSpecialAssistant);
		bindField(luggage, layoutLuggage, imageLuggage, textLuggage);
		bindField(airport, layoutAirport, imageAirport, textAirport);
		bindField(invoice, layoutInvoice, imageInvoice, textInvoice);
		bindField(vip, layoutVIP, imageVIP, textVIP);

        // For one fixed rtaxiId value the rows are trimmed. When is_cc is set, six rows are hidden
        // (air conditioning, smoker, special assistant, pet, invoice, VIP); otherwise four are
        // hidden, leaving pet and invoice visible. The luggage and invoice labels are replaced in
        // both cases.
        if (pS.credentials().rtaxiId.equals("114658")) {
            if (pS.credentials().is_cc) {
                layoutAirConditioning.setVisibility(View.GONE);
                layoutSmoker.setVisibility(View.GONE);
                layoutSpecialAssistant.setVisibility(View.GONE);
                layoutPet.setVisibility(View.GONE);
                layoutInvoice.setVisibility(View.GONE);
                layoutVIP.setVisibility(View.GONE);
            } else {
                layoutAirConditioning.setVisibility(View.GONE);
                layoutSmoker.setVisibility(View.GONE);
                layoutSpecialAssistant.setVisibility(View.GONE);
                layoutVIP.setVisibility(View.GONE);
            }

            textLuggage.setText(getResources().getString(R.string.vans));
            textInvoice.setText(getResources().getString(R.string.invoice_2));
        }

        Inject.into(this);
        
		CreateTripOptionsActivity.running = true;
		

		// Runs after the rows are bound, so the initial checked states come from the Trip rather
		// than from the layout defaults.
		loadData();
	}
	
	/**
	 * Row taps (layout, image, text) must toggle the checkbox themselves, whereas a tap on the
	 * checkbox has already flipped it before its listener runs. The row listener therefore toggles
	 * and then applies the rules, while the checkbox listener only applies the rules.
	 */
	protected void bindField(final CheckBox checkBox, final RelativeLayout layout, final ImageView imageView, final TextView textView, Boolean isMessaging) {
        View.OnClickListener onClickListener;

        if (isMessaging) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling messaging either way clears the other eight options, e.g. turning
                    // it off also leaves pet unchecked.
                    checkBox.setChecked(!checkBox.isChecked());
                    pet.setChecked(false);
                    airConditioning.setChecked(false);
                    smoker.setChecked(false);
                    specialAssistant.setChecked(false);
                    luggage.setChecked(false);
                    airport.setChecked(false);
                    invoice.setChecked(false);
                    vip.setChecked(false);
                }
            };
        } else {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While messaging is on, a row tap shows a notice and keeps this option
                    // unchecked instead of toggling it.
                    if (messaging.isChecked()) {
                        showMessage(R.string.invalid_option_for_messaging);
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            };
        }

        View.OnClickListener onClickListenerCheckBox;

        if (isMessaging) {
            onClickListenerCheckBox = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pet.setChecked(false);
                    airConditioning.setChecked(false);
                    smoker.setChecked(false);
                    specialAssistant.setChecked(false);
                    luggage.setChecked(false);
                    airport.setChecked(false);
                    invoice.setChecked(false);
                    vip.setChecked(false);
                }
            };
        } else {
            onClickListenerCheckBox = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already turned itself on by the time this runs, so setting
                    // it to false undoes the tap while messaging is on.
                    if (messaging.isChecked()) {
                        showMessage(R.string.invalid_option_for_messaging);
                        checkBox.setChecked(false);
                    }
                }
            };
        }

        checkBox.setOnClickListener(onClickListenerCheckBox);
        layout.setOnClickListener(onClickListener);
        imageView.setOnClickListener(onClickListener);
        textView.setOnClickListener(onClickListener);
	}

    protected void bindField(final CheckBox checkBox, final RelativeLayout layout, final ImageView imageView, final TextView textView) {
        bindField(checkBox, layout, imageView, textView, false);
    }

	protected void saveData() {
	    // Argument order must match Trip.setOptions: messaging, pet, air conditioning, smoker,
	    // special assistant, luggage, airport, invoice, VIP. CreateTripActivityController uses the
	    // same order when restoring a stored trip.
	    trip.setOptions(
	    		messaging.isChecked(),
	    		pet.isChecked(),
	    		airConditioning.isChecked(), 
	    		smoker.isChecked(),
	    		specialAssistant.isChecked(),
	    		luggage.isChecked(),
	    		airport.isChecked(),
	    		invoice.isChecked(),
                vip.isChecked()
	    		);
    }

    protected void saveDataAndBack(Boolean second_step) {
		// With FLAG_ACTIVITY_CLEAR_TOP, if CreateTripActivity is already in the task, the
		// activities above it are closed. The options are written into the shared Trip right
		// after, and this screen then finishes.
		Intent backToCreateTrip = new Intent(this, CreateTripActivity.class);
		backToCreateTrip.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backToCreateTrip);
		saveData();
		this.finish();
    }

    protected void saveDataAndBack() {
        saveDataAndBack(false);
    }

    protected void loadData() {
		trip = Trip.getInstance();

		messaging.setChecked(trip.getMessaging());
	    pet.setChecked(trip.getPet());
	    airConditioning.setChecked(trip.getAirConditioning());
	    smoker.setChecked(trip.getSmoker());
	    specialAssistant.setChecked(trip.getSpecialAssistant());
	    luggage.setChecked(trip.getLuggage());
	    airport.setChecked(trip.getAirport());
	    invoice.setChecked(trip.getInvoice());
        vip.setChecked(trip.getVIP());
		
    }
      
    @Override
	protected void onResume() {
		super.onResume();
	}
    
    @Inject.Listener public void create_OnClick(View v) {
    	saveDataAndBack();

    }

    /**
     * Back saves the options just as the create button does, instead of discarding the changes.
     */
    @Override
    public void onBackPressed() {
    	saveDataAndBack();
    }
    
}
