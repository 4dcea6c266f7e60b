/*
 * Binds CreditCard items to item_credit_card rows for both the spinner drop-down and the regular
 * view. getCustomView reuses rows through a ViewHolder kept in the view tag, picks the brand icon
 * with BaseFragment.getImageCreditCardType and groups the number with separateNumber. When
 * optionEnabled is set, each row's overflow button opens a popup whose delete item is passed to
 * the registered listener.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;

/**
 * Adapter para las tarjetas de crédito.
 */
public class CreditCardAdapter extends ArrayAdapter<CreditCard> {
    /**
     * Fixed at construction, so every row bound by one adapter takes the same branch in
     * getCustomView: either the overflow button with its popup, or a smaller card-number text.
     */
    private boolean optionEnabled = false;

    public CreditCardAdapter(Context context, boolean optionEnabled) {
        // Only the row layout is passed, so the adapter starts with an empty list and cards must
        // be added through the ArrayAdapter add methods.
        super(context, R.layout.item_credit_card);
        this.optionEnabled = optionEnabled;
    }

    /**
     * May stay null; showPopupMenu checks it before forwarding a delete.
     */
    private OnCreditCardAdapterListener onCreditCardAdapterListener;

    public void setOnCreditCardAdapterListener(OnCreditCardAdapterListener onCreditCardAdapterListener) {
        this.onCreditCardAdapterListener = onCreditCardAdapterListener;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public CreditCard getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same row layout as the collapsed view; parent is not used.
        return getCustomView(position, convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView);
    }

    private View getCustomView(int position, View view) {
        ViewHolder holder;
        // New rows are inflated and their child views cached in the tag. A recycled row reads its
        // holder back, so convertView must come from this adapter.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_credit_card, null);

            holder = new ViewHolder();

            holder.imageCreditCard = (ImageView) view.findViewById(R.id.imageCreditCard);
            holder.cardNumber = (TextView) view.findViewById(R.id.cardNumber);
            holder.cardHolder = (TextView) view.findViewById(R.id.cardHolder);
            holder.more = (ImageButton) view.findViewById(R.id.more);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final CreditCard creditCard = getItem(position);

        // recuperamos el recurso drawable.
        int imageCard = BaseFragment.getImageCreditCardType(creditCard.getCardType());

        // getImageCreditCardType returns 0 when the stored type matches no CardCompanyType name,
        // including a null type, so the generic card icon is used instead.
        holder.imageCreditCard.setImageResource(imageCard > 0 ? imageCard : R.mipmap.ic_credit_cards);
        holder.cardNumber.setText(separateNumber(creditCard.getCardNumber()));
        holder.cardHolder.setText(creditCard.getCardHolder());

        // "123" marca el elemento para agregar una nueva tarjeta.
        if (creditCard.getCardNumber().equals("123")) {
            // Runs after the brand icon is set, so the plus icon replaces it on the add-card
            // entry.
            holder.imageCreditCard.setImageResource(R.mipmap.ic_plus_grey600_24dp);
            holder.cardNumber.setVisibility(View.GONE);
        } else {
            holder.cardNumber.setVisibility(View.VISIBLE);
        }

        if (optionEnabled) {
            // visible más opciones.
            holder.more.setVisibility(View.VISIBLE);
            // click de más opciones.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click listener is replaced on every bind, so a recycled row always acts
                    // on the card it currently shows.
                    showPopupMenu(creditCard, view);
                }
            });
        } else {
            // invisibilidad y acomodo.
            holder.cardNumber.setTextSize(13f);
        }

        return view;
    }

    /**
     * Metodo que muestra un popup menú.
     *
     * @param creditCard tarjeta seleccionada
     * @param view       vista ancla del menú
     */
    public void showPopupMenu(final CreditCard creditCard, View view) {
        // creamos el popup.
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item is forwarded; returning true marks every menu click as
                // handled.
                if (item.getItemId() == R.id.delete) {
                    if (onCreditCardAdapterListener != null) {
                        onCreditCardAdapterListener.onDeleteCreditCard(creditCard);
                    }
                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Holds the row's child views so that rebinding a recycled row needs no findViewById calls.
     */
    public class ViewHolder {
        ImageView imageCreditCard;
        TextView cardNumber;
        TextView cardHolder;
        ImageButton more;
    }

    /**
     * Metodo que separa el numero de la tarjeta en grupos de cuatro.
     *
     * @param cardNumber numero de la tarjeta
     * @return numero separado
     */
    public String separateNumber(String cardNumber) {
        // A space goes before every fourth character, starting at index 0. For example,
        // "XXXXXXXXXXXX1234" becomes " XXXX XXXX XXXX 1234", with a leading space, and an empty
        // number gives "".
        char[] chars = cardNumber.toCharArray();
        String number = "";

        for (int i = 0; i < chars.length; i++) {
            if (i % 4 == 0) {
                number += " ";
            }

            number += chars[i];
        }

        return number;
    }


    /**
     * Implemented by the screen that owns the list to remove the chosen card.
     */
    public interface OnCreditCardAdapterListener {
        void onDeleteCreditCard(CreditCard creditCard);
    }
}
