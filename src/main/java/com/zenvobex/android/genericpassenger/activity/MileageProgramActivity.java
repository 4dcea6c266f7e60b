/*
 * Mileage program screen: it registers itself with the passenger message handler, shows the layout
 * and fills the mileage count. The count is fetched asynchronously, so the text first shows a
 * placeholder and is replaced when the response arrives.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;

public class MileageProgramActivity extends UserFragmentActivity {

    private String miles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared message handler is pointed at this screen for as long as it is the current
        // activity.
        PassengerMessageHandler.instance().setActivity(this);

        setContentView(R.layout.user_mileage);

        getSupportActionBar().setTitle(R.string.sherlock__profile_mileage_program);

        TextView mileageAmount = (TextView) findViewById(R.id.mileage_qty);
        // On a fresh create the miles field is still null, so this sets "0", and onResult later
        // overwrites the text.
        mileageAmount.setText(getUserMileage());
    }

    /**
     * getMiles is asynchronous. The return gives "0" until the answer comes; onResult then shows
     * the miles. Both callbacks store "0" when there is no value.
     */
    private String getUserMileage(){
        pS.getMiles(new Async.Observer<UserProtocol.MilesResponse>() {
            @Override
            public void onResult(UserProtocol.MilesResponse miles) {
                if(miles.miles != null){
                    MileageProgramActivity.this.miles = miles.miles;
                }
                else
                    MileageProgramActivity.this.miles = String.valueOf(0);
                ((TextView) findViewById(R.id.mileage_qty)).setText(MileageProgramActivity.this.miles);

            }

            @Override
            public void onError(Throwable ex) {
                // Only the field is set here; the TextView is not touched, so it keeps the "0"
                // already shown.
                MileageProgramActivity.this.miles = String.valueOf(0);
            }
        });

        return MileageProgramActivity.this.miles != null ? MileageProgramActivity.this.miles : "0";
    }
}
