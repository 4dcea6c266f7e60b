package com.zenvobex.android.genericpassenger.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.backend.service.PassengerService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Clase base para los fragmentos.
 */
public class BaseFragment extends Fragment {

    public ActionBar actionBar;
    public PassengerService pS;
    public UserFragmentActivity userFragmentActivity;
    private PaymentDialog paymentDialog;

    /* respuesta pasarela de pagos. */
    public  static HashMap<Integer, Integer> response = new HashMap<>();
    static {
        response.put(0, R.string.transaction_approved);
        response.put(5, R.string.declined_general);
        response.put(6, R.string.invalid_credit_card);
        response.put(12, R.string.transaction_invalid);
        response.put(13, R.string.invalid_amount);
        response.put(51, R.string.not_sufficient_funds);
        response.put(54, R.string.expired_card);
        response.put(57, R.string.transaction_not_permitted_to_cardholder);
        response.put(65, R.string.insufficient_permissions);
        response.put(68, R.string.response_received_too_late_time_out);
        response.put(75, R.string.number_tries_exceeded);
        response.put(84, R.string.transaction_invalid);
        response.put(94, R.string.duplicate_transmission);
        response.put(95, R.string.card_type_not_supported);
    }

    /* tipo de tarjetas */
    private static final HashMap<CardCompanyType, Integer> imagesCreditCard;

    static {
        imagesCreditCard = new HashMap<>();
        imagesCreditCard.put(CardCompanyType.Visa, R.mipmap.ic_visa);
        imagesCreditCard.put(CardCompanyType.MasterCard, R.mipmap.ic_master_card);
        imagesCreditCard.put(CardCompanyType.AmericanExpress, R.mipmap.ic_american_express);
        imagesCreditCard.put(CardCompanyType.DinersClub, R.mipmap.ic_diners);
        imagesCreditCard.put(CardCompanyType.Carnet, R.mipmap.ic_carnet);
        imagesCreditCard.put(CardCompanyType.Unknown, R.mipmap.ic_credit_cards);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The hosting activity must be a UserFragmentActivity, or the cast throws
        // ClassCastException.
        userFragmentActivity = (UserFragmentActivity) getActivity();
        actionBar = userFragmentActivity.getSupportActionBar();

        setupActionBar();

        pS = userFragmentActivity.getPS();
    }

    private void setupActionBar() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button behaves like the system Back button. The super result is still
            // returned afterwards.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Metodo que obtiene el mensaje de respuesta de la pasarela de pagos.
     *
     * @param code respuesta de la pasarela de pagos.
     * @return Mensaje.
     */
    public String getMessage(int code) {
        // Returned when the code is not in the response table.
        String message = "Error passenger";

        for (Map.Entry<Integer, Integer> entry : response.entrySet()) {
            // Comparing an Integer with an int unboxes the Integer, so this is a numeric
            // comparison. Keys are unique, so at most one entry matches.
            if (entry.getKey() == code) {
                message = getString(entry.getValue());
            }
        }

        return message;
    }

    /**
     * Convierte la data HashMap a string para ser enviada al servidor.
     *
     * @param params parametros a codificar
     * @return String.
     */
    protected String parseDataToString(HashMap<String, String> params) throws
            UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Example: {a=1, b=x y} becomes "a=1&b=x+y", because URLEncoder turns a space into "+".
        // Pair order follows HashMap iteration. UTF-8 is always available on Java, so the declared
        // exception is not expected in practice.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Conecta socket.
     */
    protected void connectSocket() {
        userFragmentActivity.connectSocket();
    }

    /**
     * Listener de tarjeta de credito.
     *
     * @param jsonObject respuesta del pago
     */
    public void onCreditCardPaymentCompleted(JSONObject jsonObject) {
    }

    /**
     * Metodo que obtiene el id del drawable
     *
     * @param cardType tipo de la tarjeta
     * @return int del id del drawable, 0 si no existe
     */
    public static int getImageCreditCardType(String cardType) {
        // Returns 0 when cardType matches no enum name. Callers swap in a default icon in that
        // case.
        int image = 0;
        for (Map.Entry<CardCompanyType, Integer> entry : imagesCreditCard.entrySet()) {
            if (entry.getKey().toString().equals(cardType)) {
                image = entry.getValue();
                break;
            }
        }

        return image;
    }

    /**
     * Muestra el dialogo.
     *
     * @param message mensaje a mostrar
     */
    protected void showPaymentDialog(String message) {
        // Each call replaces the stored dialog, so later completion calls go to the most recent
        // one.
        paymentDialog = PaymentDialog.getInstance(message);
        // The dialog cannot be cancelled, so it stays up until processCompleted gives a result.
        paymentDialog.setCancelable(false);
        paymentDialog.show(getActivity().getSupportFragmentManager(), "PaymentDialog");
    }

    /**
     * Notifica en el dialogo que el proceso se completo.
     *
     * @param message mensaje a mostrar
     * @param status  resultado del proceso
     */
    protected void showProcessPaymentCompleted(String message, boolean status, PaymentDialog.OnPaymentDialogListener onPaymentDialogListener) {
        // Does nothing if showPaymentDialog was never called, for example when a request fails
        // before onExecute.
        if (paymentDialog != null) {
            paymentDialog.processCompleted(message, status, onPaymentDialogListener);
        }
    }

    /**
     * Metodo encargado de regresar al punto de fragmento anterior.
     */
    protected void onBack() {
        getActivity().onBackPressed();
    }
}
