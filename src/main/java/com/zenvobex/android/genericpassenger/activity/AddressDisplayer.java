package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;

import java.util.ArrayList;

/**
 * A screen that lists the addresses a search found.
 */
public interface AddressDisplayer {
    void showPossibleAddresses(ArrayList<Address> addresses);
}
