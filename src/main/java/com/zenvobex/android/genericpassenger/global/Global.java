/*
 * Static helpers used across the app. There is one process-wide Context, set by setContext and
 * read by showToastMessage and getOwnerEmail, and a push registration id kept in the
 * CommonSettings.NAME preferences. There are also a Play Services check and permission groups with
 * a check that a whole group is granted. setContext must run before the helpers that use the
 * stored context; until then showToastMessage does nothing.
 */
package com.zenvobex.android.genericpassenger.global;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.technorides.common.application.CommonSettings;

/**
 * App-wide helpers: the current context, the push registration id and runtime permissions.
 */
public class Global {

    /**
     * Preference key under which the registration id is stored, read and removed by the three
     * methods that take a Context.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Permission groups handed to hasPermission, where each array passes only if every entry in it
     * is granted.
     */
    public static final String[] permissionAccount = {Manifest.permission.GET_ACCOUNTS};
    public static final String[] permissionsPassenger = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    public static final String[] permissionCall = {Manifest.permission.CALL_PHONE};

    /**
     * Set by setContext. getOwnerEmail passes it to AccountManager.get without a null check, so
     * that method needs setContext to have run first.
     */
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    public static void showToastMessage(String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * The stored push registration id, or "" when there is none.
     */
    public static String getRegistrationId(Context c) {
        return c.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationID(Context c, String regId) {
        // apply() writes to disk in the background and returns at once, but reads from the same
        // preferences in this process already see the new value.
        c.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static void removeRegistrationId(Context c) {
        c.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE).edit().remove(PROPERTY_REG_ID).apply();
    }

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted. An empty array skips the loop and
            // returns true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The email of the device's first Google account (else of its first account), or "".
     */
    public static String getOwnerEmail() {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        // Falls back to accounts of any type only when there is no Google account. For example,
        // one Google account plus two others gives the Google account's name.
        if (accounts.length == 0) {
            accounts = manager.getAccounts();
        }
        return accounts.length > 0 ? accounts[0].name : "";
    }
}
