package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvobex.android.genericpassenger.R;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * First rating step. An amount above 0 is confirmed first through showAmountConfirmationAlert;
 * then the passenger says whether the trip went well or badly, and CalificationStep2Activity asks
 * for the detail.
 */
public class QualificationActivity extends UserFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qualification);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sherlock__calification);
        }

        Bundle extras = getIntent().getExtras();
        mOpId = extras.getLong(OPERATION_ID);
        double amount = extras.getDouble(AMOUNT);
        if (amount > 0) {
            showAmountConfirmationAlert(amount, mOpId);
        }
    }

    /**
     * Each resume asks for the operation, which answers SETAMOUNT until the amount is confirmed, so
     * only the new price awaited after a rejection (its spinner showing) opens the confirmation again.
     */
    @Override
    public void handleSetAmount(JSONObject jsonObject) {
        if (isShowingSpinner()) {
            super.handleSetAmount(jsonObject);
        }
    }

    @Inject.Listener
    public void good_OnClick(View v) {
        rate(2);
    }

    @Inject.Listener
    public void bad_OnClick(View v) {
        rate(1);
    }

    /**
     * experience is 1 for a bad trip and 2 for a good one.
     */
    private void rate(int experience) {
        Intent intent = new Intent(this, CalificationStep2Activity.class);
        intent.putExtra("experience", experience);
        intent.putExtra("opId", mOpId.longValue());
        startActivity(intent);
        finish();
    }
}
