/*
 * Lets the passenger pick one address from a list and passes it back to MainActivity. The list
 * starts from the addresses extra of the launching intent. A later non-search intent's extras
 * replace it, and so do results the ChooseAddressActivityController pushes through
 * showPossibleAddresses after a search query arrives in onNewIntent. Tapping a row writes the
 * address into the Trip.getInstance() object as destination or origin, chosen by
 * is_choosing_destination, then starts MainActivity with the address and closes this screen. The
 * controller is created in onCreate, and it is removed as a location listener in onDestroy.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressActivity extends UserFragmentActivity
        implements AddressDisplayer {
    /**
     * Set only in onCreate, not in onNewIntent. It decides whether a pick fills the trip's
     * destination or origin, and it is passed on as second_step.
     */
    private boolean mIsChoosingDestination;
    ArrayList<Address> mAddresses ;

    /**
     * mController is assigned in onCreate, so this cast is only usable after onCreate has run.
     */
    private ChooseAddressActivityController getMyController(){
        return (ChooseAddressActivityController) mController;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.address_chooser);



        final Bundle extras = getIntent().getExtras();



        mIsChoosingDestination = extras
                .getBoolean("is_choosing_destination");

        mAddresses =
                getAddresses(extras);

        showAddresses();

        // Created after the list is shown. Its constructor starts GPS updates when location
        // permission is granted.
        mController = new ChooseAddressActivityController(this,pS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller has listened to GPS since onCreate.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(getMyController());
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // setIntent makes getIntent return the new intent, so the extras read next come from it
        // rather than from the original launch intent.
        setIntent(intent);

        Bundle extras = getIntent().getExtras();
        // A search intent carries a query and no list: the controller geocodes it and replies
        // through showPossibleAddresses. Any other intent replaces the list with its own addresses
        // extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getExtras().getString(SearchManager.QUERY);
            getMyController().onAddressSearched(query);
        }else{


            mAddresses =
                    getAddresses(extras);


            showAddresses();
        }
    }

    private ArrayList<Address> getAddresses(final Bundle extras) {
        // getSerializable returns null when the addresses extra is absent.
        return (ArrayList<Address>) extras
                .getSerializable("addresses");
    }

    private void showAddresses(){
        final ListView listview = (ListView) findViewById(R.id.listview);
        // A new adapter and a new click listener are set on each call, so a replaced mAddresses
        // shows at once.
        final StableArrayAdapter adapter = new StableArrayAdapter(this, mAddresses);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // mAddresses is read at click time. It matches the adapter because every list
                // change rebuilds both together.
                Address item = mAddresses.get(position);
                // The trip is updated before MainActivity starts, so it already holds the chosen
                // address by then.
                saveTripData(item);
                Intent myIntent = new Intent(ChooseAddressActivity.this, MainActivity.class);
                myIntent.putExtra("address",item);
                myIntent.putExtra("second_step", mIsChoosingDestination);
                myIntent.setAction("show");
                ChooseAddressActivity.this.startActivity(myIntent);
                ChooseAddressActivity.this.finish();
            }

        });
    }

    private class StableArrayAdapter extends ArrayAdapter<Address> {
        private Context mContext;
        public StableArrayAdapter(Context context, List<Address> objects) {
            super(context,R.layout.address_adapter,  objects);
            mContext=context;
        }

        @Override
        public boolean hasStableIds() {
            // ArrayAdapter uses positions as ids, which hold only while the list is not changed in
            // place; showAddresses swaps in a whole new adapter instead.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.address_adapter, parent, false);
            TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);

            TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
            Address address = getItem(position);
            firstLine.setText(address.getAddressLine(0));
            // Joins locality, country name and country code with ", " and skips nulls, as in
            // "Lyon, France, FR". With a null locality the text starts with the separator: ",
            // France, FR".
            String addressString = "";
            if ( address.getLocality() != null){
                addressString += address.getLocality();
            }

            if ( address.getCountryName() != null){
                addressString += ", "+address.getCountryName() ;
            }

            if ( address.getCountryCode() != null){
                addressString += ", "+address.getCountryCode();
            }

            secondLine.setText(addressString);

            return rowView;
        }
    } ;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_action_bar, menu);
        // Must come after inflate, since it looks up action_search in the inflated menu.
        initAddressSearcher(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initAddressSearcher(Menu menu) {
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // Binds the search view to this activity's searchable configuration, so submitted queries
        // arrive as ACTION_SEARCH intents, which onNewIntent handles.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
    }

    @Override
    public void showPossibleAddresses(ArrayList<Address> addresses){
        mAddresses=addresses;
        showAddresses();
    }


    public void saveTripData(Address address) {
        Trip trip = Trip.getInstance();

        TripAddress mTripAddress;
        if(mIsChoosingDestination){
            mTripAddress = trip.getAddressTo();
        }else{
            mTripAddress = trip.getAddressFrom();
        }

        mTripAddress.setStreet(address.getAddressLine(0));
        // The whole first address line is stored as the street, so the number is left empty.
        mTripAddress.setStreetNumber("");
        mTripAddress.setCityCode(address.getAdminArea());
        mTripAddress.setCountryCode(address.getCountryCode());
        mTripAddress.setCountryName(address.getCountryName());
        mTripAddress.setLatitude(address.getLatitude());
        mTripAddress.setLongitude(address.getLongitude());
        // The Address object itself is kept alongside the fields copied from it.
        mTripAddress.setAddress(address);
    }

}
