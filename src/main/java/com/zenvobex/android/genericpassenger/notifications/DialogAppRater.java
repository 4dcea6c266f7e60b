/*
 * Dialog fragment that asks the passenger to rate the app in the store. isRater reads two boolean
 * flags from the app_rater preferences and stays true until either flag is set. Rate sets RATED
 * and opens the store page, never sets NEVER, and later sets neither. Each of the three buttons
 * then starts MainActivity and finishes the host activity, so the dialog belongs on a screen that
 * should close afterwards.
 */
package com.zenvobex.android.genericpassenger.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.MainActivity;

/**
 * Asks the passenger to rate the app in the store: rate now, later or never. Once rated or
 * refused it is not offered again. Every answer returns to MainActivity.
 */
public class DialogAppRater extends DialogFragment {

    /**
     * isRater and remember share this file name and these keys. Renaming any of them loses the
     * stored answers, and the prompt shows again.
     */
    private static final String PREFS = "app_rater";
    private static final String RATED = "rated";
    private static final String NEVER = "never";

    public static boolean isRater(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return !prefs.getBoolean(RATED, false) && !prefs.getBoolean(NEVER, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is not cancelable, so back or a tap outside cannot dismiss it. The passenger
        // must pick one of the three buttons, and each ends in goToMain.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_rater_title)
                .setMessage(R.string.app_rater_message)
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so it stays set even when
                        // the intent below fails.
                        remember(RATED);
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        goToMain();
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToMain();
                    }
                })
                .setNegativeButton(R.string.app_rater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remember(NEVER);
                        goToMain();
                    }
                })
                .create();
    }

    /**
     * Sets one flag to true. Nothing in this class ever resets it, so isRater answers false from
     * then on.
     */
    private void remember(String key) {
        getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }

    private void goToMain() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
