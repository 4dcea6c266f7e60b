/*
 * Payment screen that hosts one fragment at a time in netPayContent. If the launching intent has
 * extras, the DATA string is handed to a PayFragment; otherwise the credit-card list is shown. The
 * fragment listener callbacks swap in the add-card fragment or, after payment, move to the
 * qualification screen. Every fragment change is pushed on the back stack, and back presses pop it
 * until a single entry is left, then close the activity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.fragment.AddCreditCardFragment;
import com.zenvobex.android.genericpassenger.fragment.BaseFragment;
import com.zenvobex.android.genericpassenger.fragment.ListCreditCardFragment;
import com.zenvobex.android.genericpassenger.fragment.PayFragment;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;

import org.json.JSONObject;

public class NetPayActivity extends UserFragmentActivity implements ListCreditCardFragment.OnListCreditCardFragmentListener,
    PayFragment.OnPayFragmentListener {
  private TripDataSource dataSource = new TripDataSource(this);

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_net_pay);
    PassengerMessageHandler.instance().setActivity(this);
    // Any extras bundle, even one without DATA, selects the pay path, so PayFragment may receive a
    // null string.
    verifyExtra(getIntent().getExtras());
  }

  private void verifyExtra(Bundle extra) {
    if (extra != null) {
      String data = extra.getString(DATA);
      showFragment(PayFragment.newInstance(data));
    } else {
      showFragment(ListCreditCardFragment.getInstance());
    }
  }

  public void showFragment(Fragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.netPayContent, fragment);
    // Each entry is named by the fragment's simple class name, so repeated fragments share a name.
    ft.addToBackStack(fragment.getClass().getSimpleName());
    ft.commit();
  }

  public void popFragment() {
    getSupportFragmentManager().popBackStack();
  }

  @Override public void onBackPressed() {
    // Popping stops at one entry so the container is never left empty: with the list as the only
    // entry, back finishes the activity instead.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      popFragment();
    } else {
      finish();
    }
  }

  @Override public void onAddNewCreditCardClick() {
    showFragment(AddCreditCardFragment.getInstance(false));
  }

  @Override public void onNewCreditCardClick() {
    showFragment(AddCreditCardFragment.getInstance(true));
  }

  @Override public void onPaymentCompleted(long operationId) {
    // The completed operation id is passed through unchanged with -1 as the first argument.
    goToQualificationActivity(-1, operationId);
  }

  public void onCreditCardPaymentCompleted(JSONObject jsonObject) {
    try {
      // The payment result is forwarded to whichever fragment is showing; a fragment that is not a
      // BaseFragment throws a ClassCastException, which is caught and printed.
      Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.netPayContent);
      if (currentFragment != null) {
          ((BaseFragment) currentFragment).onCreditCardPaymentCompleted(jsonObject);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
