package com.zenvobex.android.genericpassenger.activity;

/**
 * Geocodes a typed address and hands the results to the activity's AddressDisplayer.
 */
public interface LocationSearchController {
    void onAddressSearched(String address);
}
