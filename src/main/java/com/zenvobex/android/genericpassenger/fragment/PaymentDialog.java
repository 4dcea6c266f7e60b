/*
 * Shows a payment dialog that starts with a spinner and a message, then switches to a success or
 * failure state when the caller reports the outcome. The message given to getInstance travels
 * through the fragment arguments into the text view that onCreateDialog inflates, and setMessage
 * can replace it while waiting. processCompleted needs the views that onCreateDialog looks up, so
 * it must run after the dialog is created. It also stores the listener that onClick needs, so
 * button taps do nothing before it is called.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;

public class PaymentDialog extends DialogFragment implements View.OnClickListener {

    private String message;
    /**
     * Stays null until processCompleted sets it, and onClick ignores every tap while it is null.
     */
    private OnPaymentDialogListener onPaymentDialogListener;
    private TextView tvMessage;
    private ImageView ivStatus;
    private FrameLayout lyButtons;
    private LinearLayout lyStatusFailed;
    private Button btnOk, btnCancel, btnRetrying;
    private ProgressBar pbWaitingPayment;

    /**
     * The message is kept in the arguments bundle under "message" rather than in a field, so it is
     * still there when the system recreates the fragment.
     */
    public static PaymentDialog getInstance(String message) {

        PaymentDialog paymentDialog = new PaymentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        paymentDialog.setArguments(bundle);
        return paymentDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        // The root is null because the AlertDialog supplies the parent container through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_payment, null);
        ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
        pbWaitingPayment = (ProgressBar) view.findViewById(R.id.pbWaitingPayment);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // Arguments are null only when the fragment was built without getInstance, and then the
        // layout's own text stays.
        if (getArguments() != null) {
            message = getArguments().getString("message");
            tvMessage.setText(message);
        }

        lyButtons = (FrameLayout) view.findViewById(R.id.lyButtons);
        lyStatusFailed = (LinearLayout) view.findViewById(R.id.lyStatusFailed);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnRetrying = (Button) view.findViewById(R.id.btnRetrying);
        btnRetrying.setOnClickListener(this);
        dialog.setView(view);

        return dialog.create();
    }

    /**
     * Calls made before onCreateDialog has found tvMessage are dropped, not kept for later.
     */
    public void setMessage(String message) {

        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    /**
     * Throws if called before onCreateDialog, since the views are still null. On failure it shows
     * the error icon and the failed-status layout; on success it shows only the OK button and
     * leaves the status image as the layout sets it.
     */
    public void processCompleted(String message, boolean status, OnPaymentDialogListener listener) {

        this.onPaymentDialogListener = listener;
        pbWaitingPayment.setVisibility(View.GONE);
        lyButtons.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        ivStatus.setVisibility(View.VISIBLE);
        if (!status) {
            ivStatus.setImageResource(R.mipmap.ic_error);
            lyStatusFailed.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each button dismisses the dialog first. OK then calls onOKClick, retry calls
     * onRetryingClick, and cancel only dismisses.
     */
    @Override
    public void onClick(View v) {

        if (onPaymentDialogListener != null) {
            if (v.getId() == btnOk.getId()) {
                dismiss();
                onPaymentDialogListener.onOKClick();
            } else if (v.getId() == btnCancel.getId()) {
                dismiss();
            } else if (v.getId() == btnRetrying.getId()) {
                dismiss();
                onPaymentDialogListener.onRetryingClick();
            }
        }
    }

    public interface OnPaymentDialogListener {
        void onOKClick();
        void onRetryingClick();
    }
}
