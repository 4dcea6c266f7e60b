/*
 * Second rating screen: it shows a bad- or good-experience layout chosen by the experience extra,
 * turns the checked radio button into a score and sends it with pS.calificateUser for the trip in
 * mOpId. onCreate must run first, because it sets exp, mOpId and options, which sendRating and
 * calificate read. On success the screen either shows a DialogAppRater, for good experiences when
 * DialogAppRater.isRater allows it, or returns to MainActivity. On error it returns to
 * MainActivity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.notifications.DialogAppRater;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class CalificationStep2Activity extends UserFragmentActivity {

    private Integer exp;
    private RadioGroup options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassengerMessageHandler.instance().setActivity(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sherlock__calification);
        }


        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // getInt returns 0 when the extra is absent, so a missing value selects the
        // good-experience layout.
        exp = b.getInt("experience");
        mOpId = b.getLong("opId");
        if(exp == 1) {
            setContentView(R.layout.bad_experience);
        }else{
            setContentView(R.layout.good_experience);
        }
        options = (RadioGroup)findViewById(R.id.options);

        Inject.into(this);


    }



    public void sendRating(View view)
    {

        int radioButtonId = options.getCheckedRadioButtonId();

        // The buttons map to 1–4. With none checked, getCheckedRadioButtonId returns -1 and
        // nothing is sent.
        if(radioButtonId == R.id.radio1) calificate(1);
        else if(radioButtonId == R.id.radio2) calificate(2);
        else if(radioButtonId == R.id.radio3) calificate(3);
        else if(radioButtonId == R.id.radio4) calificate(4);


    }

    private void calificate(Integer calification){

        // Bad experiences send 1–4 and good ones 5–8, so both screens share one 1–8 range; for
        // example, radio3 on the good screen sends 7.
        if(exp == 1) {
            experienceReview(mOpId, calification);
        }else{
            experienceReview(mOpId, calification+4);
        }
    }

    public void experienceReview(Long opId,Integer calification) {
        //Pone a girar la ruedita de progreso.
        showSpinner();
        pS.calificateUser(opId, calification, new Async.Observer<Void>() {
            @Override
            public void onResult(Void result) {
                hideSpinner();

                // Only exp above 1 can show the rater. In that branch goToMyMain is not called, so
                // this activity stays open under the dialog.
                if(exp > 1 && DialogAppRater.isRater(getApplicationContext())) {
                    DialogAppRater dialogReview = new DialogAppRater();
                    dialogReview.show(getSupportFragmentManager(), dialogReview.getClass().getSimpleName());
                }else{
                    goToMyMain();
                }
                // The thanks message is shown in both branches.
                showMessage(getString(R.string.thanks_for_rating));

            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                // On failure no message is shown; the user is simply returned to MainActivity.
                goToMyMain();


            }
        });
    }

    public void goToMyMain() {
        Intent myIntent = new Intent(this, MainActivity.class);
        startActivity(myIntent);
        // finish() removes this screen so Back does not return to the rating form.
        finish();
    }
}
