/*
 * Base activity that keeps at most one progress dialog and one alert dialog on screen, tracking
 * each in a field whose null value means nothing is showing. Spinner calls replace any spinner
 * already up, and alert calls dismiss the previous alert before showing a new one. The buttons
 * built by showInfo and showChoice go through AlertListener, which clears the tracked alert before
 * handing a fixed choice code to the caller's listener. It also supplies an executor and an Async
 * instance that run work on the UI thread, treats the action bar home button as back, and adds a
 * fade helper and toast shortcuts.
 */
package com.zenvobex.backend.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvobex.android.genericpassenger.R;
import com.splunk.mint.Mint;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public abstract class DTFragmentActivity extends ActionBarActivity {

    private ProgressDialog mSpinner;
    private AlertDialog mAlert;
    protected String mActivityTitle = "";

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise, so
     * callbacks through this executor may touch views.
     */
    private Executor mDumbExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runOnUiThread(runnable);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home button acts as back navigation, so subclasses that enable it get back
                // behaviour without overriding this method.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a simple progress dialog with the default app message.
     */
    protected void showSpinner() {
        showSpinner(null, getString(R.string.spinner_message));
    }

    /**
     * Shows a simple progress dialog with the given message.
     */
    public void showSpinner(String message) {
        showSpinner(null, message);
    }

    /**
     * Simple progress dialog with custom title and message
     */
    protected void showSpinner(String title, String message) {
        if (isShowingSpinner()) {
            //if the spinner is already being shown hide it
            hideSpinner();
        }
        // The last argument makes the dialog indeterminate; any earlier spinner is dismissed first
        // so its reference is not overwritten while it is still on screen.
        mSpinner = ProgressDialog.show(this, title, message, true); //show the spinner
    }

    public void hideSpinner() {
        if (isShowingSpinner()) {
            // If dismiss throws, the exception is only printed and mSpinner keeps its reference,
            // so isShowingSpinner still reports true.
            try {
                mSpinner.dismiss();
                mSpinner = null; //mark the spinner as hidden
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showInfo(String message) {
        showInfo(null, message);
    }

    public void showInfo(String title, String message) {
        showInfo(title, message, null);
    }

    public void showInfo(String title, String message, OnClickListener listener) {
        // The single OK button reports choice 1 to the listener, which may be null.
        showAlert(buildAlert(title, message, listener).setPositiveButton(getString(R.string.show_info_ok), new AlertListener(listener, 1)).create());
    }

    protected void showChoice(String message, String opt1, String opt2, OnClickListener listener) {
        showChoice(null, message, opt1, opt2, listener);
    }

    protected void showChoice(String title, String message, String opt1, String opt2, OnClickListener listener) {
        showAlert(
                buildAlert(title, message, listener)
                        .setPositiveButton(opt1, new AlertListener(listener, 1))
                        .setNegativeButton(opt2, new AlertListener(listener, 0))
                        .create()
        );
    }

    protected void showAlert(AlertDialog d) {
        try {
            // Nothing is shown once the activity is finishing, and any exception while showing is
            // reported to Mint instead of propagating.
            if (!isFinishing()) {
                hideAlert();
                mAlert = d;
                d.show();
            }
        } catch (Exception e) {
            Mint.logExceptionMessage("ShowAlert", "Show Alert failed", e);
        }
    }

    protected AlertDialog.Builder buildAlert(String title, String message, OnClickListener listener) {
        // Non-cancelable, so back presses and outside taps do not dismiss it; only its buttons
        // close it.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);
    }

    protected void hideAlert() {
        if (isShowingAlert()) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    protected boolean isShowingSpinner() {
        return mSpinner != null;
    }

    protected boolean isShowingAlert() {
        return mAlert != null;
    }

    /**
     * An Async Instance that executes the callback and complete code on the UI thread. Useful in activities.
     *
     * @return an Async instance with the UI thread as the executor.
     */
    public Async getAsync() {
        return new Async(getSyncdExecutor());
    }

    /**
     * Return the UI thread executor.
     *
     * @return an Executor that runs a runnable in the UI thread.
     */
    public Executor getSyncdExecutor() {
        return mDumbExecutor;
    }

    /*
    * Custom methods
    * */
    public void hideLinearLayout(boolean should_hide, LinearLayout linearLayout) {

        int[] animation_values;
        int visibility;

        if (should_hide) {

            animation_values = new int[2];

            animation_values[0] = 1;
            animation_values[1] = 0;

            visibility = View.INVISIBLE;
        } else {

            animation_values = new int[2];

            animation_values[0] = 0;
            animation_values[1] = 1;

            visibility = View.VISIBLE;
        }

        // Hiding fades alpha from 1 to 0 and showing fades it from 0 to 1, each over 500 ms.
        Animation animation = new AlphaAnimation(animation_values[0], animation_values[1]);

        animation.setDuration(500);

        linearLayout.startAnimation(animation);
        // Visibility changes right after the animation starts; INVISIBLE keeps the layout's space,
        // unlike GONE.
        linearLayout.setVisibility(visibility);
    }

    public void showMessage(int message, int lenght){
        // lenght is passed through as the Toast duration, for example Toast.LENGTH_SHORT, and the
        // application context is used rather than the activity.
        Toast toast = Toast.makeText(getApplicationContext(), message, lenght);
        toast.show();
    }

    public void showMessage(String message, int lenght){
        Toast toast = Toast.makeText(getApplicationContext(), message, lenght);
        toast.show();
    }

    public void showMessage(int message){

        // The overloads without a duration default to Toast.LENGTH_LONG.
        showMessage(message, Toast.LENGTH_LONG);
    }

    public void showMessage(String message){
        showMessage(message, Toast.LENGTH_LONG);
    }


    /**
     * Wrapper class for DialogInterface.OnClickListener to hide the alert.
     */
    public class AlertListener implements OnClickListener {

        final OnClickListener wrapped;
        /**
         * which holds the choice code fixed at construction; onClick forwards it in place of the
         * button code the dialog passes.
         */
        final int which;

        public AlertListener(OnClickListener wrapped, int which) {
            this.wrapped = wrapped;
            this.which = which;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // hideAlert() clears the tracked alert before the wrapped callback runs, so an alert
            // that the callback opens stays up.
            hideAlert();

            if (wrapped != null)
                wrapped.onClick(d, this.which);
        }
    }
}
