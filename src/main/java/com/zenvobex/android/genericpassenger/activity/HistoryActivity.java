/*
 * Shows the passenger's trip history as a list fetched page by page from the operation history
 * service, extended when the user scrolls to the end. Every onResume clears the list and starts
 * again at page 1. The loadingItems flag blocks overlapping requests, and page advances only after
 * a page parses. Tapping a row opens HistoryDetailActivity for a result; if it answers with
 * RESEND_TRIP_RESULT_CODE, this screen sets GO_TO_SPLASH_ON_RESTART and finishes.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.google.gson.Gson;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends UserFragmentActivity {
    /**
     * Serves both as the request code for the detail screen and as the result code that screen
     * returns to ask for this one to close.
     */
    public static int RESEND_TRIP_RESULT_CODE = 1000;
	/**
	 * Next page number to request; starts at 1, is reset to 1 on every reload and grows by one per
	 * successfully parsed page.
	 */
	protected int				page = 1;
	/**
	 * True while a page request is in flight, so scroll events during it do not fire a second
	 * request.
	 */
	protected boolean			loadingItems = false;
	
	@Inject.Content public ListView	list;
	@Inject.Content public TextView	emptyList;

	protected ArrayAdapter<HistoryItem> adapter;

	protected Sidebar sidebar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);

        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.sherlock__profile_menu_list));

        setupList();

        sidebar = getSidebar();
    }

    private void setupList() {
        final ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        // getView reads from items, the same list handed to ArrayAdapter as its backing list, so
        // adapter.add and adapter.clear change what it sees.
        adapter = new ArrayAdapter<HistoryItem>(this, R.layout.history_item, R.id.history_item_title, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view fills the title from the item's toString(); that text is
                // overwritten below.
                View view = super.getView(position, convertView, parent);

                TextView title = (TextView) view.findViewById(R.id.history_item_title);
                TextView subtitle = (TextView) view.findViewById(R.id.history_item_subtitle);
                ImageView image = (ImageView) view.findViewById(R.id.history_item_image);

                HistoryItem item = items.get(position);

                // Title is the origin street plus the street number when one exists, e.g. "Main"
                // and "12" give "Main 12"; a null or empty number gives "Main" alone.
                StringBuilder txtTitle = new StringBuilder(item.getPlaceFrom().getStreet());

                if (item.getPlaceFrom().getStreetNumber() != null && !item.getPlaceFrom().getStreetNumber().isEmpty()) {
                    txtTitle.append(" ").append(item.getPlaceFrom().getStreetNumber());
                }

                title.setText(txtTitle);
                subtitle.setText(item.getCreatedDate());

                int typeDrawable;

                // Corporate and scheduled trips get their own icon; every other type falls back to
                // the regular one.
                switch (item.getType()) {
                    case CORPORATE:
                        typeDrawable = R.drawable.ic_history_corporate;
                        break;
                    case SCHEDULED:
                        typeDrawable = R.drawable.ic_history_scheduled;
                        break;
                    default:
                        typeDrawable = R.drawable.ic_history_regular;
                        break;
                }

                image.setImageResource(typeDrawable);

                return view;
            }
        };

        list.setAdapter(adapter);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public int lastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (lastFirstVisibleItem < firstVisibleItem) {
                    // End of list is reached when the visible window covers the last row, e.g.
                    // first visible 10 plus 8 visible against 18 total.
                    boolean eof = firstVisibleItem + visibleItemCount >= totalItemCount;

                    if (eof) {
                        //Scrolling down "end of list"
                        getHistoryItems();
                    }
                }
                // The upward branch detects the start of the list but takes no action.
                if (lastFirstVisibleItem >= firstVisibleItem) {
                    boolean sof = firstVisibleItem == 0;

                    if (sof && page != 1) {
                        //Scrolling up "start of list"
                    }
                }
            }
        });
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                final HistoryItem item = adapter.getItem(position);
                Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                // The item travels as an intent extra, so HistoryItem must be a type that putExtra
                // accepts, such as Serializable or Parcelable.
                intent.putExtra("historyItem", item);
	            startActivityForResult(intent, RESEND_TRIP_RESULT_CODE);

        }
        });

    }

    protected void reloadHistoryItems() {
        adapter.clear();
        page = 1;
        getHistoryItems();
    }

    protected void getHistoryItems() {
        if (!loadingItems) {
            showSpinner();
            loadingItems = true;

            pS.getOperationHistory(String.valueOf(page), new Async.Observer<JSONObject>() {
                public void onResult(JSONObject response) {
                        try
                        {
                            JSONArray history = response.getJSONArray("rows");

                            // Each entry of the "rows" array is converted through its JSON text
                            // into a HistoryItem and appended to the adapter.
                            for(int i = 0; i <= history.length()-1; i++){
                                JSONObject item = (JSONObject)history.get(i);
                                adapter.add(new Gson().fromJson(item.toString(), HistoryItem.class));
                            }
                            // The empty label reflects all loaded pages, not just this response,
                            // so an empty later page keeps earlier rows visible.
                            emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

                            loadingItems = false;
                            page++;
                        }catch (Exception e) {
                            emptyList.setVisibility(View.VISIBLE);
                            loadingItems = false;
                            Mint.logException(e);
                            e.printStackTrace();
                        }

                        hideSpinner();
                }
                public void onError(Throwable error) {
                    emptyList.setVisibility(View.VISIBLE);
                    loadingItems = false;
                    Log.i("RESULT","NOK");
                    hideSpinner();
                }

            });
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes an open sidebar first and only leaves the screen once the sidebar is hidden.
        if (sidebar.isVisible()) {
            sidebar.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESEND_TRIP_RESULT_CODE) {
            // Only the detail screen's resend answer finishes this screen; any other result leaves
            // it open.
            if (resultCode == RESEND_TRIP_RESULT_CODE) {

                GO_TO_SPLASH_ON_RESTART = true;
                finish();

            }
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when the screen is first shown, so the first page is loaded here rather than
        // in onCreate. Returning from the detail screen refetches the list from page 1.
        reloadHistoryItems();
    }
}
