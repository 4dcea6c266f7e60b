package com.zenvobex.android.genericpassenger.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragmento para registrar tarjeta de credito.
 */
public class AddCreditCardFragment extends BaseFragment implements View.OnClickListener,
        PaymentDialog.OnPaymentDialogListener {

    public static String TAG = "ADD CREDIT CARD FRAGMENT";
    private View view;

    private ImageView ivCompanyImage;
    private TextView tvCardNumber;

    private EditText etCardNumber;
    private EditText etCardHolder;
    private EditText etExpDate;
    private EditText etCVC;

    private ImageButton iBtnHelp;
    private Button btnAddCard;

    private boolean prompt;

    /**
     * Crea una nueva instancia del fragmento.
     *
     * @param prompt si al terminar se regresa al fragmento anterior
     * @return nueva instancia
     */
    public static AddCreditCardFragment getInstance(boolean prompt) {
        // The flag goes into the arguments Bundle rather than a field, so it survives when the
        // system recreates the fragment.
        AddCreditCardFragment addCreditCardFragment = new AddCreditCardFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("prompt", prompt);

        addCreditCardFragment.setArguments(extra);

        return addCreditCardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first: BaseFragment.onCreate assigns actionBar, which is read just below.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.add_card_button_string));
        }

        if (getArguments() != null) {
            prompt = getArguments().getBoolean("prompt");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_add_credit_card, container, false);

        // setupCard must run before setupView. The watchers registered there write to
        // ivCompanyImage and tvCardNumber, which setupCard assigns.
        setupCard();
        setupView();

        return view;
    }

    /**
     * Configura la tarjeta.
     */
    private void setupCard() {
        // If loading the font throws, it is only logged and the remaining preview lookups in this
        // block are skipped.
        try {
            Typeface kredit3D = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/kredit3d.ttf");

            ivCompanyImage = (ImageView) view.findViewById(R.id.ivCompanyImage);

            tvCardNumber = (TextView) view.findViewById(R.id.tvCardNumber);
            tvCardNumber.setTypeface(kredit3D);

            TextView label1 = (TextView) view.findViewById(R.id.label1);
            label1.setTypeface(kredit3D);

            TextView tvExpDate = (TextView) view.findViewById(R.id.tvExpDate);
            tvExpDate.setTypeface(kredit3D);

            TextView label2 = (TextView) view.findViewById(R.id.label2);
            label2.setTypeface(kredit3D);

            TextView tvCVC = (TextView) view.findViewById(R.id.tvCVC);
            tvCVC.setTypeface(kredit3D);

            TextView tvCardHolder = (TextView) view.findViewById(R.id.tvCardHolder);
            tvCardHolder.setTypeface(kredit3D);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configura las vistas.
     */
    private void setupView() {
        etCardNumber = (EditText) view.findViewById(R.id.cardNumber);
        etCardNumber.addTextChangedListener(cardNumberWatcher);

        etCardHolder = (EditText) view.findViewById(R.id.cardHolder);

        etExpDate = (EditText) view.findViewById(R.id.expDate);
        etExpDate.addTextChangedListener(expDateWatcher);

        etCVC = (EditText) view.findViewById(R.id.cvc);

        iBtnHelp = (ImageButton) view.findViewById(R.id.help);
        iBtnHelp.setOnClickListener(this);

        btnAddCard = (Button) view.findViewById(R.id.btnAddCard);
        btnAddCard.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The && chain stops at the first invalid field, so only that field gets an error and
        // focus. Example: with an empty card number, the holder, date and CVC are not checked.
        if (v.getId() == btnAddCard.getId()) {
            // registrar tarjeta.
            if (validateField(etCardNumber, 16, 19, getString(R.string.credit_card_empty)) &&
                    validateField(etCardHolder, 3, 50, getString(R.string.credit_card_name_empty)) &&
                    validExpDate() &&
                    validateField(etCVC, 3, 5, getString(R.string.credit_card_cvc_empty))) {
                // datos validos se procede a registrar en pasarela.
                register(getCreditCard());
            }
        }
    }

    /**
     * Metodo que valida los campos de texto.
     *
     * @param editText     view.
     * @param minLength    minimo tamaño
     * @param maxLength    tamaño maximo
     * @param messageError mensaje a mostrar en caso de error
     * @return true si el campo es valido
     */
    public boolean validateField(EditText editText, int minLength, int maxLength, String messageError) {
        // The length is measured after trim() but with inner characters kept, so separator spaces
        // in the card number count toward its 16–19 range.
        boolean valid = false;

        // Get the editText string
        String string = editText.getText().toString().trim();

        // Check for a valid editText.
        if (string.isEmpty()) {
            editText.setError(messageError);
            editText.requestFocus();
        } else if (string.length() >= minLength && string.length() <= maxLength) {
            editText.setError(null);
            valid = true;
        } else {
            // For a value of the wrong length, the error text is the field's hint plus the
            // "invalid" string. This needs the layout to give the field a hint.
            String dataInvalid = editText.getHint().toString() + ", " +
                    getString(R.string.invalid);
            editText.setError(dataInvalid);
            editText.requestFocus();
        }

        return valid;
    }

    /**
     * Metodo que informa si es valida o no la fecha de expiración.
     *
     * @return true si la fecha tiene el formato MM/YY
     */
    public boolean validExpDate() {
        boolean valid = false;

        // Get the editText string
        String string = etExpDate.getText().toString().trim();

        // Check for a valid editText.
        if (string.isEmpty()) {
            etExpDate.setError(getString(R.string.credit_card_exp_empty));
        } else {
            // Checks the format only: month 01–12, a slash, then any two-digit year. "13/25" and
            // "1/25" fail, and "12/99" passes.
            Pattern pattern = Pattern.compile("^(0[1-9]|1[012])/([0-9]{2}$)");
            Matcher matcher = pattern.matcher(string);

            if (matcher.matches()) {
                // correcto.
                etExpDate.setError(null);
                etExpDate.requestFocus();
                valid = true;
            } else {
                // incorrecto.
                String dataInvalid = etExpDate.getHint().toString() + ", " +
                        getString(R.string.invalid) + " " + "Ej. MM/YY";
                etExpDate.setError(dataInvalid);
                etExpDate.requestFocus();
            }

        }

        return valid;
    }

    /**
     * Metodo encargado de auto completar por formato el numero de la tarjeta.
     */
    private final OnTextChangeListener cardNumberWatcher = new OnTextChangeListener() {
        // This is the default separator
        private static final char space = ' ';

        // Changing the Editable inside afterTextChanged fires this watcher again. Each pass must
        // therefore leave text that a later pass does not change.
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() != 0) {
                // Remove spacing char
                int pos = 0;
                while (pos < s.length()) {
                    // Keeps a space only at indices 4, 9, 14…, where (pos + 1) % 5 == 0, and never
                    // as the last character. In "1234 " the trailing space is removed, while in
                    // "1234 5" it stays.
                    if (space == s.charAt(pos) && (((pos + 1) % 5) != 0 || pos + 1 == s.length())) {
                        s.delete(pos, pos + 1);
                    } else {
                        pos++;
                    }
                }
                // Insert char where needed.
                pos = 4;
                // Inserts separators before the digit found at index 4, 9, 14… . Input "12345"
                // gets spacing inserted before the "5".
                while (pos < s.length()) {
                    final char c = s.charAt(pos);
                    // Only if its a digit where there should be a space we insert a space
                    if ("0123456789".indexOf(c) >= 0) {
                        s.insert(pos, "  ");
                    }
                    pos += 5;
                }

                // se establece el tipo de tarjeta.
                CardCompanyType cardCompanyType = CardCompanyType.detect(etCardNumber.getText().toString()
                        .replace(" ", "").trim());
                int imageCard = BaseFragment.getImageCreditCardType(cardCompanyType.toString());
                Log.d(TAG, "TEST DETECT >> " + cardCompanyType.toString());

                // A result of 0 means no image is mapped for the type, so the generic grey card
                // icon is shown instead.
                ivCompanyImage.setImageResource(imageCard != 0 ?
                        imageCard : R.mipmap.ic_credit_card_grey600_24dp);
                ivCompanyImage.setTag(cardCompanyType.toString());

                // se cambia el numero de la tarjeta.
                tvCardNumber.setText(etCardNumber.getText());

            } else {
                // cambiamos el numero de la tarjeta.
                tvCardNumber.setText("XXXX XXXX XXXX XXXX");

                // An empty field, including one emptied by clearField, resets the card preview to
                // its placeholder.
                ivCompanyImage.setImageResource(R.mipmap.ic_credit_card_grey600_24dp);
            }
        }
    };

    /**
     * Metodo encargado de auto completar el campo Fecha expedicion de la tarjeta de credito.
     */
    private final OnTextChangeListener expDateWatcher = new OnTextChangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, " start " + start + " before " + before + " count " + count);
            // Fires only when the second character is typed (start 1, nothing deleted) and appends
            // the slash. Typing "1" then "2" gives "12/". The setText below re-enters with start 0
            // and before 2, so it does not loop. Deleting back to two characters leaves the slash
            // off.
            if (start == 1 && s.length() == 2 && before == 0) {
                etExpDate.setText(s.toString() + "/");
                etExpDate.setSelection(s.length() + 1);
            }
        }
    };

    /**
     * Metodo que obtiene datos de la tarjeta de credito.
     *
     * @return CreditCard
     */
    public CreditCard getCreditCard() {
        CreditCard creditCard = new CreditCard();
        // The card number is sent without separators. The holder, date and CVC are sent as typed,
        // untrimmed.
        creditCard.setCardNumber(etCardNumber.getText().toString().replace(" ", "").trim());
        creditCard.setCardHolder(etCardHolder.getText().toString());
        creditCard.setExpDate(etExpDate.getText().toString());
        creditCard.setCvc(etCVC.getText().toString());
        // The tag is null until the card number watcher has run once, and "UNKNOWN" is used in
        // that case.
        creditCard.setCardType(ivCompanyImage.getTag() == null ? "UNKNOWN" :
                (String) ivCompanyImage.getTag());

        return creditCard;
    }

    /**
     * Metodo que se encarga de registrar en la pasarela de pago y posterior a ello registrar de forma local.
     *
     * @param creditCard tarjeta a registrar
     */
    public void register(final CreditCard creditCard) {
        // Flow: onExecute shows the progress dialog, then onResult or onFailed completes it. On a
        // JSONException the exception is only logged and the dialog is not completed.
        try {
            String params = parseDataToString(getCustomerRegistrationParams(creditCard));
            new NetPayService(new NetPayService.OnNetPayServiceListener() {
                @Override
                public void onExecute() {
                    showPaymentDialog(getString(R.string.adding_credit_card));
                }

                @Override
                public void onResult(JSONObject jsonObject) {
                    try {
                        Log.d(TAG, "RESPONSE NET PAY >>> " + jsonObject.optString("ResponseCode"));
                        // A response missing either ResponseCode or CardToken is reported as a
                        // registration failure, whatever its code.
                        if (jsonObject.has("ResponseCode") && jsonObject.has("CardToken")) {
                            String token = jsonObject.getString("CardToken");
                            int code = jsonObject.getInt("ResponseCode");

                            if (code == 0) { // aprobado
                                // Only the masked number and the gateway token reach local
                                // storage.
                                creditCard.setCardNumber(hideCardNumber(creditCard.getCardNumber()));
                                creditCard.setCardToken(token);
                                Log.d(TAG, " TEST HIDE " + creditCard.getCardNumber());

                                addCreditCard(creditCard);
                            } else {
                                // A non-zero code is shown through the BaseFragment.response
                                // table, with a generic text for codes not in it.
                                showProcessPaymentCompleted(getMessage(code),
                                        false, AddCreditCardFragment.this);
                            }

                        } else {
                            showProcessPaymentCompleted(getString(R.string.failure_register),
                                    false, AddCreditCardFragment.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                    showProcessPaymentCompleted(getString(R.string.failure_register),
                            false, AddCreditCardFragment.this);
                }
            }).execute(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo que se encarga de generar parametros para enviar la data al servidor de la pasarela de pagos.
     *
     * @param creditCard tarjeta de credito
     * @return HashMap data.
     */
    private HashMap<String, String> getCustomerRegistrationParams(CreditCard creditCard) {
        // HashMap gives no fixed order, so the order of pairs in the encoded body can vary.
        HashMap<String, String> params = new HashMap<>();
        params.put("ResourceName", "CustomerRegistration");
        params.put("ContentType", "Config");
        params.put("Mode", "P");
        params.put("StoreId", "YOUR_STORE_ID");
        params.put("UserName", "CustomerRegistration");
        params.put("Password", "YOUR_PASSWORD");
        params.put("CardNumber", creditCard.getCardNumber());
        params.put("ExpDate", creditCard.getExpDate());
        params.put("CVV2", creditCard.getCvc());

        return params;
    }

    /**
     * Metodo que se encarga de agregar nueva tarjeta de credito de forma local.
     *
     * @param creditCard tarjeta de credito
     */
    private void addCreditCard(CreditCard creditCard) {
        pS.addCreditCard(creditCard, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                Log.d(TAG, "RESPONSE LOCAL >>> " + jsonObject);
                // muestro respuesta.
                showProcessPaymentCompleted(getString(R.string.credit_card_successfully_registered),
                        true,
                        AddCreditCardFragment.this);
            }

            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                // muestro respuesta.
                showProcessPaymentCompleted(getString(R.string.failure_register), false, AddCreditCardFragment.this);
            }
        });
    }

    /**
     * Metodo que oculta los numeros sensibles de la tarjeta, dejando visibles los ultimos cuatro.
     *
     * @param cardNumber numero de la tarjeta
     * @return numero oculto
     */
    private String hideCardNumber(String cardNumber) {
        // Needs at least four characters, or substring throws. Example: "4111111111111111" becomes
        // "XXXXXXXXXXXX1111". Only digits are replaced.
        String hide = cardNumber.substring(0, cardNumber.length() - 4).replaceAll("[0-9]", "X");
        String last = cardNumber.substring(cardNumber.length() - 4);

        return hide + last;
    }

    /**
     * Metodo que limpia el formulario de ingreso de tarjeta de credito.
     */
    private void clearField() {
        etCardHolder.getText().clear();
        // Clearing the number triggers cardNumberWatcher, which also resets the card preview.
        etCardNumber.getText().clear();
        etExpDate.getText().clear();
        etCVC.getText().clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onOKClick() {
        clearField();

        // When prompt is true, the fragment pops back after a confirmed dialog.
        if (prompt) {
            onBack();
        }
    }

    @Override
    public void onRetryingClick() {
        // The card is rebuilt from the current fields, so edits made after the failure are used.
        register(getCreditCard());
    }
}
