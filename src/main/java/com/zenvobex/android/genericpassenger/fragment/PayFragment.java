/*
 * Lets the passenger pay a finished trip in cash or with a saved card. The trip JSON given to
 * newInstance fills the amount, distance and time views and supplies the operation id, which is
 * used to look up the car number in the local trip store. pS.getCreditCardList fills a spinner
 * whose first row is a synthetic "add new card" entry. Choosing a card or tapping the cash row
 * sets paymentMethod. Pay builds a key/value body and sends it with NetPayService. On ResponseCode
 * 0 the payment is reported over the passenger socket, retrying after a delay while it is
 * disconnected. The inherited onCreditCardPaymentCompleted callback shows the success dialog, and
 * its OK button hands the operation id back to the host activity.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.NetPayActivity;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
        PaymentDialog.OnPaymentDialogListener {
    // field to Identify and Validating payment method
    public static final String METHOD_CASH = "Cash";
    public static final String METHOD_CREDIT_CARD = "CreditCard";

    public static final String TAG = "PAY FRAGMENT";

    private View view;

    // Text Views
    private TextView tvAmount;
    private TextView tvDistance;
    private TextView tvTime;

    // Adapters
    private CreditCardAdapter adapter;

    // Credit Card Layout
    private LinearLayout lyCreditCard;
    private Spinner spCreditCard;
    private RadioButton rBtnCreditCard;
    private LinearLayout lyAddCreditCard;
    private CreditCard creditCard;

    // Cash Layout
    private LinearLayout lyCash;
    private RadioButton rBtnCash;
    private Button btnPay;

    /**
     * Raw trip JSON from the arguments; setupView reads it directly, so the fragment must be
     * created through newInstance.
     */
    private String data;
    /**
     * Taken from "opid" when present, otherwise "id"; it stays 0 when loading fails before it is
     * set.
     */
    private long operationId;
    private OnPayFragmentListener listener;
    private TripDataSource dataSource;
    private double amount;

    /**
     * "UNKNOWN" matches neither constant. getTransactionParams treats any value other than
     * METHOD_CREDIT_CARD as cash, but onClick refuses to pay until a radio button is checked.
     */
    private String paymentMethod = "UNKNOWN";
    /**
     * The car number from the local trip row; payMeansNetPay shows an error instead of paying
     * while it is null.
     */
    private String driverNumber;

    public static PayFragment newInstance(String data) {
        PayFragment payFragment = new PayFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NetPayActivity.DATA, data);
        payFragment.setArguments(bundle);
        return payFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            data = getArguments().getString(NetPayActivity.DATA);
            // dataSource is created only when arguments exist, and getDriverNumber needs it, so a
            // fragment built without arguments cannot load a trip.
            dataSource = new TripDataSource(getActivity());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.fragment_pay, container, false);
        setupView();
        return this.view;
    }

    private void setupView() {
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
        tvDistance = (TextView) view.findViewById(R.id.tvDistance);
        tvTime = (TextView) view.findViewById(R.id.tvTime);

        // Cash Layout
        lyCash = (LinearLayout) view.findViewById(R.id.lyCash);
        lyCash.setOnClickListener(this);
        rBtnCash = (RadioButton) view.findViewById(R.id.rBtnCash);

        // Add Credit Card Layout
        lyAddCreditCard = (LinearLayout) view.findViewById(R.id.lyAddCreditCard);
        lyAddCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewCreditCardClick();
                }
            }
        });

        // Credit Card Layout
        lyCreditCard = (LinearLayout) view.findViewById(R.id.lyCreditCard);
        spCreditCard = (Spinner) view.findViewById(R.id.spCreditCard);
        rBtnCreditCard = (RadioButton) view.findViewById(R.id.rBtnCreditCard);
        rBtnCreditCard.setOnCheckedChangeListener(this);

        btnPay = (Button) view.findViewById(R.id.btnPay);
        btnPay.setOnClickListener(this);
        // With an empty string, loadData is skipped, operationId stays 0 and driverNumber stays
        // null, so any Pay attempt stops at the error toast.
        if (!data.isEmpty()) {
            loadData();
        }
        setupCreditCardAvailable();
    }

    /**
     * For example, {"opid":42,"amount":"125,50","DISTANCE":"7.3","TIME":"18"} gives operationId 42
     * and amount 125.5, and shows "125.5", "7.3 km" and "18". The finally block always writes the
     * views, so a JSONException shows whatever defaults were still in place, such as 0.0 for the
     * amount.
     */
    private void loadData() {
        operationId = 0;
        amount = 0.0;
        String distance = "0.0";
        String time = "0";
        try {
            JSONObject jsonObject = new JSONObject(data);
            Log.d(TAG, " >>>> " + jsonObject);
            // "opid" takes priority over "id"; if neither key exists, getLong throws and the rest
            // of the parse is skipped.
            operationId = jsonObject.has("opid") ? jsonObject.getLong("opid") : jsonObject.getLong("id");
            // This must follow the operationId assignment because the lookup is keyed by it.
            driverNumber = getDriverNumber();
            // Commas are turned into dots so a decimal comma such as "125,50" parses as 125.5.
            amount = Double.parseDouble(jsonObject.getString("amount").replace(",", "."));
            if (jsonObject.has("DISTANCE")) {
                distance = jsonObject.getString("DISTANCE");
            }
            if (jsonObject.has("TIME")) {
                time = jsonObject.getString("TIME");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            tvAmount.setText(String.valueOf(amount));
            if (!distance.isEmpty()) {
                tvDistance.setText(distance + " km");
            }
            if (!time.isEmpty()) {
                tvTime.setText(time);
            }
        }
    }

    public String getDriverNumber() {
        // The store is opened only for this single query and closed before the car number is read
        // from the returned row.
        dataSource.open();
        TripDto trip = dataSource.getTripDtoById(String.valueOf(operationId));
        dataSource.close();
        return trip.getCarNumber();
    }

    private void setupCreditCardAvailable() {
        pS.getCreditCardList(new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                Log.d(TAG, "RESPONSE >>> " +result.toString());
                try {
                    JSONArray jsonArray = result.getJSONArray("data");
                    // A non-empty card list shows the spinner; an empty list or a missing "data"
                    // key shows the add-card row instead.
                    if (jsonArray.length() > 0) {
                        hideAddCreditCard();
                        adapter = new CreditCardAdapter(getContext(), false);
                        Gson gson = new Gson();
                        CreditCard[] res = gson.fromJson(jsonArray.toString(), CreditCard[].class);
                        if (res.length > 0) {
                            // First entry is a placeholder that opens the "add new credit card" flow
                            ArrayList<CreditCard> list = new ArrayList<>();
                            // This entry sits at position 0 so real cards start at position 1.
                            // onItemSelected recognises it by the card number "123" and opens the
                            // add-card flow.
                            list.add(new CreditCard().setCardNumber("123")
                                    .setCardHolder(getString(R.string.add_new_credit_card))
                                    .setCardType(CardCompanyType.Unknown.toString()));
                            list.addAll(Arrays.asList(res));
                            adapter.addAll(list);
                        }
                        spCreditCard.setAdapter(adapter);
                        spCreditCard.setOnItemSelectedListener(PayFragment.this);
                        // Selecting position 1 makes the first real card the default; the
                        // resulting onItemSelected call sets creditCard and checks the card radio
                        // button.
                        spCreditCard.setSelection(1, true);
                    } else {
                        showAddCreditCard();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAddCreditCard();
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Pay is accepted only once one of the two radio buttons is checked; tapping the cash row
        // switches the method to cash.
        if (v.getId() == btnPay.getId()) {
            if (!rBtnCash.isChecked() && !rBtnCreditCard.isChecked()) {
                Global.showToastMessage(getString(R.string.select_method_payment));
            } else {
                payMeansNetPay();
            }
        } else if (v.getId() == lyCash.getId()){
            paymentMethod = METHOD_CASH;
            rBtnCash.setChecked(true);
            rBtnCreditCard.setChecked(false);
        }
    }

    public void payMeansNetPay() {
        // A card payment without a selected card, or any payment without a car number, stops here
        // with a toast and sends nothing.
        if ((paymentMethod.equals(METHOD_CREDIT_CARD) && creditCard == null) || driverNumber == null) {
            Global.showToastMessage("Error");
        } else {
            try {
                // The request body is built from the current method, selected card and amount; an
                // encoding failure is only logged and nothing is sent.
                String params = parseDataToString(getTransactionParams(creditCard, String.valueOf(amount)));
                new NetPayService(new NetPayService.OnNetPayServiceListener() {
                    @Override
                    public void onExecute() {
                        // onExecute runs on the main thread before the request starts, so the
                        // progress dialog is shown before any network work.
                        showPaymentDialog(getString(R.string.processing_payment));
                    }

                    @Override
                    public void onResult(JSONObject jsonObject) {
                        Log.d(TAG, "ON RESULT >>> " + jsonObject.toString());
                        try {
                            // org.json's getInt parses the header's string value, so "0" becomes
                            // 0. A non-200 reply, which has no ResponseCode, throws here and shows
                            // the generic payment error.
                            int code = jsonObject.getInt("ResponseCode");
                            String orderId ;
                            // Card payments use the AuthCode header as the order id and cash
                            // payments use OrderId; if the expected header is missing, the
                            // JSONException path shows the payment error.
                            if (paymentMethod.equals(METHOD_CREDIT_CARD)) {
                                orderId = jsonObject.getString("AuthCode");
                            } else {
                                orderId = jsonObject.getString("OrderId");
                            }
                            if (code == 0) {
                                notifyPaymentCompleted(orderId);
                            } else {
                                // A non-zero code shows a failure dialog with the text from
                                // getMessage(code), and this fragment is passed so the dialog's
                                // retry reaches onRetryingClick.
                                showProcessPaymentCompleted(getMessage(code), false, PayFragment.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProcessPaymentCompleted(getString(R.string.payment_error), false, PayFragment.this);
                        }
                    }

                    @Override
                    public void onFailed() {
                        showProcessPaymentCompleted(getString(R.string.payment_error), false, PayFragment.this);
                    }
                }).execute(params);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyPaymentCompleted(final String orderId) {
        // The card id is sent only for card payments, and 0L is sent for cash.
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender
                    .getInstance(pS)
                    .notifyCreditCardPaymentCompleted(
                            operationId,
                            paymentMethod,
                            amount,
                            orderId,
                            paymentMethod.equals(METHOD_CREDIT_CARD) ? creditCard.getId() : 0L);
        } else {
            // While the socket is down, the fragment reconnects and calls itself again after
            // RECONNECT_TIMER. This repeats until a send happens, and the order id is carried into
            // each attempt.
            connectSocket();
            // The payment is reported once the socket is back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPaymentCompleted(orderId);
                }
            }, PassengerMessageHandler.RECONNECT_TIMER);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the card button becoming checked is handled here; switching back to cash is done by
        // the cash row in onClick, which unchecks this button.
        if (rBtnCreditCard.getId() == buttonView.getId() && isChecked) {
            paymentMethod = METHOD_CREDIT_CARD;
            rBtnCreditCard.setChecked(true);
            rBtnCash.setChecked(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Sets creditCard to the selected row, which may be the placeholder. In that case the
        // selection is moved back to position 1, which fires this method again with a real card,
        // and the host is asked to open the add-card flow.
        creditCard = adapter.getItem(position);
        if (creditCard != null) {
            rBtnCreditCard.setChecked(true);
            rBtnCash.setChecked(false);
            if (creditCard.getCardNumber().equals("123") && listener != null) {
                spCreditCard.setSelection(1);
                listener.onNewCreditCardClick();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * For example, cash with total "150.0" sends ResourceName "Cash" and no token. A card payment
     * sends ResourceName "Auth" and the card's token, or an empty string when the token is null.
     * The store, user and password values come from NetPayService's driver constants.
     */
    private HashMap<String, String> getTransactionParams(CreditCard card, String total) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ContentType", "Transaction");
        params.put("Mode", NetPayService.MODE_DEVELOPMENT);
        params.put("StoreId", NetPayService.DRIVER_STORE_ID);
        params.put("UserName", NetPayService.DRIVER_USER_NAME);
        params.put("Password", NetPayService.DRIVER_PASSWORD);
        if (paymentMethod.equals(METHOD_CREDIT_CARD)) {
            params.put("ResourceName", "Auth");
            params.put("CardToken", card.getCardToken() != null ? card.getCardToken() : "");
        } else {
            params.put("ResourceName", "Cash");
        }
        params.put("Total", total);
        params.put("TerminalId", "YOUR_TERMINAL_ID");
        return params;
    }

    /**
     * The add-card row and the card picker are never shown together; each toggle sets both views.
     */
    private void showAddCreditCard() {
        lyAddCreditCard.setVisibility(View.VISIBLE);
        lyCreditCard.setVisibility(View.GONE);
    }

    private void hideAddCreditCard() {
        lyAddCreditCard.setVisibility(View.GONE);
        lyCreditCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreditCardPaymentCompleted(JSONObject jsonObject) {
        super.onCreditCardPaymentCompleted(jsonObject);
        // The success dialog is given this fragment as its listener, so its OK button reaches
        // onOKClick.
        showProcessPaymentCompleted(getString(R.string.payment_authorised), true, this);
    }

    @Override
    public void onOKClick() {
        if (listener != null) {
            // The host receives the operation id only after the success dialog is confirmed.
            listener.onPaymentCompleted(operationId);
        }
    }

    @Override
    public void onRetryingClick() {
        // A retry rebuilds the request from the current selection, so a method or card changed
        // since the failure is used.
        payMeansNetPay();
    }

    public interface OnPayFragmentListener {
        void onNewCreditCardClick();
        void onPaymentCompleted(long operationId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnPayFragmentListener fails at attach time with a
            // message naming the activity.
            listener = (OnPayFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPayFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means later spinner selections and OK clicks do not call into a
        // detached activity.
        listener = null;
    }
}
