/*
 * Shows the user's saved credit cards in a list and lets them delete one after a confirmation
 * dialog. The list is loaded once per view creation from pS.getCreditCardList. The screen moves
 * between three states: loading, empty and list. The floating add button is hidden only while
 * loading. A delete request comes from the adapter through onDeleteCreditCard, goes to a
 * confirmation dialog and then to pS.deleteCreditCard, and the screen falls back to the empty
 * state once the last card is removed. Adding a card is handed to the host activity, which must
 * implement OnListCreditCardFragmentListener.
 */
package com.zenvobex.android.genericpassenger.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.global.Global;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCreditCardFragment extends BaseFragment implements CreditCardAdapter.OnCreditCardAdapterListener {
    public static String TAG = "LIST CREDIT CARD";

    private CreditCardAdapter adapter;
    private View view;
    private LinearLayout lyEmpty;
    private LinearLayout lyLoading;
    private ListView listCreditCard;
    private FloatingActionButton fab;
    private OnListCreditCardFragmentListener listener;

    public static ListCreditCardFragment getInstance() {
        return new ListCreditCardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // actionBar is inherited and may not exist yet when onCreate runs, so the title is set
        // only when it is non-null.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.credit_cards));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        this.view = inflater.inflate(R.layout.fragment_list_credit_card, container, false);
        // setupView looks up children of this.view, so it must run after inflation; it also starts
        // the network load.
        setupView();
        return this.view;
    }

    private void setupView() {
        lyEmpty = (LinearLayout) this.view.findViewById(R.id.lyEmpty);
        lyLoading = (LinearLayout) this.view.findViewById(R.id.lyLoading);
        listCreditCard = (ListView) this.view.findViewById(R.id.listCreditCard);
        // Each view creation builds a fresh adapter, so cards loaded for an earlier view are not
        // added twice.
        adapter = new CreditCardAdapter(getContext(), true);
        listCreditCard.setAdapter(adapter);
        // Registering this fragment routes the adapter's delete requests to onDeleteCreditCard.
        adapter.setOnCreditCardAdapterListener(this);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is null after onDetach, and then the click does nothing.
                if (listener != null) {
                    listener.onAddNewCreditCardClick();
                }
            }
        });
        getCreditCardList();
    }

    /**
     * The response must carry a "data" array. For example, {"data":[]} shows the empty state. A
     * two-element array is mapped by Gson into a CreditCard[2], appended to the adapter, and the
     * list is shown. A response with no "data" key throws JSONException and also ends in the empty
     * state.
     */
    private void getCreditCardList() {
        showLoading();
        pS.getCreditCardList(new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    Log.d(TAG, "RESPONSE >>> " +result.toString());
                    JSONArray jsonArray = result.getJSONArray("data");
                    if (jsonArray.length() == 0) {
                        showEmpty();
                    } else {
                        Gson gson = new Gson();
                        CreditCard[] res = gson.fromJson(jsonArray.toString(), CreditCard[].class);
                        List<CreditCard> list = Arrays.asList(res);
                        adapter.addAll(list);
                        showList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showEmpty();
                }
            }

            @Override
            public void onError(Throwable error) {
                // A failed request shows the empty state rather than a spinner, which leaves the
                // add button visible so the user can still add a card.
                showEmpty();
                Log.d(TAG, "RESPONSE >>> " + error.toString());
            }
        });
    }

    /**
     * The three show methods each set all four views, so any one call fully replaces the previous
     * state.
     */
    private void showLoading() {
        lyLoading.setVisibility(View.VISIBLE);
        lyEmpty.setVisibility(View.GONE);
        listCreditCard.setVisibility(View.GONE);
        // The add button is hidden while loading and shown again by both showList and showEmpty.
        fab.setVisibility(View.GONE);
    }

    private void showList() {
        lyLoading.setVisibility(View.GONE);
        lyEmpty.setVisibility(View.GONE);
        listCreditCard.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        lyLoading.setVisibility(View.GONE);
        lyEmpty.setVisibility(View.VISIBLE);
        listCreditCard.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeleteCreditCard(CreditCard card) {
        showMessage(card);
    }

    /**
     * The card is captured as final so the OK handler and the delete callback can reach it after
     * the dialog returns.
     */
    public void showMessage(final CreditCard creditCard) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(R.string.really_delete);
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toast appears before the request is sent; the row stays in the list until
                // the server confirms the delete.
                Global.showToastMessage(getString(R.string.removing));
                pS.deleteCreditCard(creditCard, new Async.Observer<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        Log.d(TAG, " RESULT >>> "+ result.toString());
                        // The card is removed only on success, and the empty state follows when
                        // the count drops to 0. For example, deleting the only card leaves
                        // getCount() at 0 and calls showEmpty.
                        adapter.remove(creditCard);
                        if (adapter.getCount() == 0) {
                            showEmpty();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.d(TAG, " ERROR >>> " + error.toString());
                        // On failure the list is left unchanged and only a generic error toast is
                        // shown.
                        Global.showToastMessage(getString(R.string.error_unexpected));
                    }
                });
            }
        });
        dialog.create().show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails fast here with a message naming
            // the activity, instead of failing later at the first click.
            listener = (OnListCreditCardFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListCreditCardListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps later clicks from calling into a detached activity.
        listener = null;
    }

    public interface OnListCreditCardFragmentListener {
        void onAddNewCreditCardClick();
    }
}
