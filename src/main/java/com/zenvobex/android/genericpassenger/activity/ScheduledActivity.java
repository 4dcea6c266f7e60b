/*
 * Lists the passenger's scheduled trips page by page and opens a detail screen when one is tapped.
 * Each resume clears the list and starts again from page 0 through reloadHistoryItems.
 * getHistoryItems asks the service for the current page, turns each JSON row into a HistoryItem
 * with Gson, appends it to the adapter and then advances page. Scrolling to the bottom asks for
 * the next page, and the loadingItems flag keeps at most one request running, so repeated scroll
 * events do not fetch the same page twice.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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

public class ScheduledActivity extends UserFragmentActivity {

    @Inject.Content public ListView list;
    @Inject.Content public TextView emptyList;

    protected ArrayAdapter<HistoryItem> adapter;
    protected Sidebar sidebar;

    protected Menu menu;
    /**
     * True from the moment a page request is sent until its callback runs; getHistoryItems sends
     * nothing while it is set.
     */
    protected boolean loadingItems;
    /**
     * Zero-based page number, sent to the service as text. It advances only after a page has been
     * parsed, so a page that failed is asked for again on the next attempt.
     */
    protected int page;

    public ScheduledActivity() {
        this.loadingItems = false;
        this.page = 0;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so it is already false for anything the parent does while
        // creating the activity.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        getSupportActionBar().setTitle(getString(R.string.sherlock_menu_name_list_programmed_trip));

        final ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        // The adapter is backed by items, so rows added through adapter.add are the same objects
        // getView reads back with items.get(position).
        this.adapter = new ArrayAdapter<HistoryItem>(this,R.layout.history_item,R.id.history_item_title,items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView title = ((TextView) view.findViewById(R.id.history_item_title));
                TextView subtitle = (TextView) view.findViewById(R.id.history_item_subtitle);
                ImageView image = (ImageView)view.findViewById(R.id.history_item_image);

                HistoryItem item = items.get(position);
                title.setText(item.getPlaceFrom().getStreet());

                int typeDrawable;

                // Scheduled trips show when they will run; corporate and every other type show
                // when they were created, each with its own icon.
                switch (item.getType()){
                    case CORPORATE:
                        typeDrawable = R.drawable.ic_history_corporate;
                        subtitle.setText(item.getCreatedDate());
                        break;
                    case SCHEDULED:
                        typeDrawable = R.drawable.ic_history_scheduled;
                        subtitle.setText(item.getExecutionTime());
                        break;
                    default:
                        subtitle.setText(item.getCreatedDate());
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

            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the first visible row is past lastFirstVisibleItem and
                // the last visible row reaches the end; for example first 10, 8 visible and 18 in
                // total gives 10 + 8 >= 18. onScroll fires many times per gesture, and the
                // loadingItems guard turns the extra calls into no-ops.
                if (lastFirstVisibleItem < firstVisibleItem && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    getHistoryItems();
                }

                if (lastFirstVisibleItem >= firstVisibleItem && (firstVisibleItem == 0) && page != 1);
            }

        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem item = adapter.getItem(position);
                Intent intent = new Intent(ScheduledActivity.this, HistoryDetailActivity.class);
                // The tapped HistoryItem travels whole in the intent under the key historyItem.
                intent.putExtra("historyItem", item);
                startActivity(intent);
            }
        });

        this.sidebar = getSidebar();
    }

    /**
     * If a request is still running when this is called, the list is cleared and page reset, but
     * no new request starts; the running one then appends its rows to the emptied list and moves
     * page to 1.
     */
    protected void reloadHistoryItems() {
        this.adapter.clear();
        page = 0;
        getHistoryItems();
    }

    protected void getHistoryItems() {
        // Only one request is in flight at a time. The flag is cleared once the request has
        // answered, parsed or not.
        if(!loadingItems) {
            showSpinner();
            loadingItems = true;
            pS.getScheduledOperations(String.valueOf(page), new Async.Observer<JSONObject>() {

                @Override public void onError(Throwable error) {
                    // On failure the empty label is shown even when earlier pages are already on
                    // screen, and page stays where it was.
                    emptyList.setVisibility(View.VISIBLE);
                    loadingItems = false;
                    Log.i("RESULT","NOK");
                    hideSpinner();
                }

                @Override public void onResult(JSONObject result) {
                    try {
                        JSONArray rows = result.getJSONArray("rows");

                        // A response without a rows array, or a row Gson cannot map, throws into
                        // the catch below; rows added before the bad one stay in the list and page
                        // does not advance.
                        for (int i = 0; i <= rows.length()-1; i++) {
                            JSONObject row = (JSONObject) rows.get(i);
                            adapter.add(new Gson().fromJson(row.toString(), HistoryItem.class));
                        }

                        // The empty label shows only while no page has filled the list.
                        emptyList.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

                        loadingItems = false;
                        page++;

                    } catch (Exception e) {
                        emptyList.setVisibility(View.VISIBLE);
                        loadingItems = false;
                        Mint.logException(e);
                        e.printStackTrace();
                    }
                    hideSpinner();
                }
            });
        }
    }

    /**
     * The menu is inflated before super, so the parent's handling already sees these items.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        this.menu = menu;
        boolean res = super.onCreateOptionsMenu(menu);

        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        return res;
    }

    @Override public void onBackPressed() {
        // An open sidebar is closed first; only a second press leaves the screen.
        if(sidebar.isVisible()){
            sidebar.hide();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        reloadHistoryItems();
    }

}
