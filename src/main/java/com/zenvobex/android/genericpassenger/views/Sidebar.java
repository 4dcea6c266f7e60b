/*
 * Builds a navigation drawer panel that shows the user's name, email and picture above a list of
 * destinations, one row per Item constant. Every constructor inflates the layout and wires the
 * ListView to a SidebarAdapter. init then attaches an ActionBarDrawerToggle and a SidebarListener
 * for the given activity. A row click maps its position back to an Item, and SidebarListener
 * closes the drawer before starting the matching activity. The view must sit directly inside a
 * DrawerLayout, and init must run before the methods that forward to the toggle.
 */
package com.zenvobex.android.genericpassenger.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.HistoryActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.NetPayActivity;
import com.zenvobex.android.genericpassenger.activity.MileageProgramActivity;
import com.zenvobex.android.genericpassenger.activity.ScheduledActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.global.Global;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;

import me.android.tools.reflect.Inject;

public class Sidebar extends LinearLayout implements AdapterView.OnItemClickListener
{
	/**
	 * Each constant pairs a string resource for the row label with a drawable for its icon;
	 * declaration order is the row order, which onItemClick relies on to map a position back to a
	 * constant.
	 */
	public static enum Item
	{
		HISTORY(R.string.sherlock_menu_name_list_trip, R.drawable.misviajes),
		SCHEDULED(R.string.sherlock_menu_name_list_programmed_trip, R.drawable.scheduled_trips),
		PROFILE(R.string.sherlock_menu_name_settings, R.drawable.action_about),
        NET_PAY(R.string.credit_cards,R.mipmap.ic_credit_card_grey600_24dp),
        MILEAGE(R.string.sherlock__profile_mileage_program, R.drawable.ic_mileage);

		public int textId, iconId;
		private Item(final int textId, final int iconId)
		{
			this.textId = textId;
			this.iconId = iconId;
		}
	}

	public static class SidebarAdapter extends ArrayAdapter<Item>
	{
		static final int ITEM_VIEW = 1;
		static final int DIVIDER_VIEW = 0;
		static final int VIEW_TYPES = 2;

		public SidebarAdapter(final Context context)
		{
			// Resource id 0 is passed because getView builds every row itself instead of inflating
			// a layout resource; the items are the enum constants in declaration order.
			super(context, 0, Item.values());
		}

		@Override public View getView(final int position, View cv, final ViewGroup parent)
		{
			final Item item = getItem(position);
			if(getItemViewType(position) == DIVIDER_VIEW)
			{
				if(cv == null) cv = new SidebarDivider(getContext());
			}
			else
			{
				SidebarItemView siv;

				// A recycled view is cast straight to SidebarItemView, which holds because
				// getItemViewType reports the same row type for every position.
				if(cv != null) siv = (SidebarItemView)(cv);
				else siv = new SidebarItemView(getContext());
				
				siv.load(item);
				cv = siv;
			}
			return cv;
		}
		
		@Override public int getViewTypeCount() { return VIEW_TYPES; }
		@Override public int getItemViewType(final int position) { return ITEM_VIEW; }
	}

	public static class SidebarItemView extends LinearLayout
	{
		@Inject.Content public ImageView icon;
		@Inject.Content public TextView text;
		@Inject.Content public LinearLayout layout_2;

		public SidebarItemView(final Context context)
		{
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.sidebar_item, this, true);
			// The annotated fields are not assigned anywhere else, so they rely on Inject.into
			// running after the layout has been inflated into this view.
			Inject.into(this);
		}
		
		public void load(final Item item)
		{
            icon.setImageResource(item.iconId);
            text.setText(item.textId);

            // NET_PAY is recognised by comparing string resource ids, and only its row gets the
            // credit_card_sidebar id on its inner layout.
            if(item.textId == Item.NET_PAY.textId){

                layout_2.setId(R.id.credit_card_sidebar);
                Log.d("LOAD SIDEBAR net pay", " >>> " + Global.getContext().getString(item.textId));
            }
            else {
                Log.d("LOAD SIDEBAR", " >>> " + Global.getContext().getString(item.textId));
            }
		}
	}
	
	public static class SidebarDivider extends LinearLayout
	{
		public SidebarDivider(final Context context)
		{
			super(context);
			LayoutInflater.from(getContext()).inflate(R.layout.sidebar_divider, this, true);
		}
	}
	
	/**
	 * The listener for events in the sidebar.
	 */
	public static class SidebarListener
	{
		UserFragmentActivity activity;
		
		public SidebarListener(final UserFragmentActivity activity)
		{
			this.activity = activity;
		}
		
		private void startActivity(final Class<?> newActivity)
		{
			//Close the sidebar
			activity.getSidebar().hide();
			
				// Selecting the screen already showing only closes the drawer; otherwise the new
				// activity starts and the current one finishes, except MainActivity, which is left
				// running beneath it.
				if(activity.getClass() != newActivity)
				{
					activity.startActivity(new Intent(activity, newActivity));
					//finish the current activity unless it is the main one
					if(activity.getClass() != MainActivity.class) activity.finish();
				}
		}

		
		public void onSelection(final Item item)
		{
			switch(item)
			{
				case PROFILE:
					
					startActivity(SettingsActivity.class);
					break;
					
				case HISTORY:
					
					startActivity(HistoryActivity.class);
					break;
					
				case SCHEDULED:
					
					startActivity(ScheduledActivity.class);
					break;

                case NET_PAY:

                    startActivity(NetPayActivity.class);
					break;

                case MILEAGE:

                    startActivity(MileageProgramActivity.class);
					break;
					
			}
		}
	}
	
	@Inject.Content public TextView name, number;
	@Inject.Content public ListView navigation;
	@Inject.Content public ImageView picture;
	private SidebarListener listener;
	private ActionBarDrawerToggle toggle;

	public Sidebar(final Context context)
	{
		super(context);
		inflate();
	}
	public Sidebar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		inflate();
	}
	public Sidebar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		inflate();
	}
	
	public ActionBarDrawerToggle getToggle()
	{
		return toggle;
	}

	private void inflate()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.sidebar, this, true);
		Inject.into(this);
		navigation.setAdapter(new SidebarAdapter(getContext()));
		navigation.setOnItemClickListener(this);
	}
	
	public void init(final UserFragmentActivity activity)
	{
		// The toggle ties the action bar home button to the parent drawer, so the parent must
		// already be a DrawerLayout when init runs; registering it as the drawer listener keeps
		// the icon in step with drawer slides.
		toggle = new ActionBarDrawerToggle(activity, getDrawer(), R.string.drawer_open, R.string.drawer_close);
		getDrawer().setDrawerListener(toggle);
		
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);

		setListener(new SidebarListener(activity));
	}
	
	/**
	 * Call when onPostCreate() is called in the activity.
	 */
	public void syncState()
	{
		// toggle is null until init runs, so this method and the other toggle-forwarding methods
		// must only be called after init.
		toggle.syncState();
	}

	/**
	 * Call when onConfigurationChanged() is called in the activity.
	 * @param newConfig the new configuration
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		toggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Call when onOptionsItemSelected() is called in the activity. 
	 * 
	 * @param item the selected menu item
	 * @return true if the drawer toggle handled the item
	 */
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		return toggle.onOptionsItemSelected(item);
	}
	
	public void setCredentials(final Credentials creds, final UserSettings settings)
	{
		// Without a first name, the previous name text is kept; a missing last name gives the
		// first name with a trailing space, e.g. "Ana" and null give "Ana ".
		if(settings.firstName != null)
			name.setText(new StringBuilder(settings.firstName).append(" ").append(settings.lastName != null ? settings.lastName : ""));
		
		number.setText(creds.getEmail());
	}
	
	public void setPicture(final Bitmap bitmap)
	{
		picture.setImageBitmap(bitmap);
	}
	
	public SidebarListener getListener()
	{
		return listener;
	}

	public void setListener(final SidebarListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Return the parent drawer layout of this view.
	 * @return the parent of this view.
	 */
	public DrawerLayout getDrawer()
	{
		// The cast throws ClassCastException if the sidebar is not a direct child of a
		// DrawerLayout, and every drawer method below goes through it.
		return (DrawerLayout)getParent();
	}
	
	/**
	 * Open the sidebar.
	 */
	public void show()
	{
		getDrawer().openDrawer(Gravity.LEFT);
	}
	
	/**
	 * Close the sidebar.
	 */
	public void hide()
	{
		// closeDrawers closes every drawer in the layout, not only the left one that show opens.
		getDrawer().closeDrawers();
	}
	
	/**
	 * Determine if the sidebar is currently shown.
	 * @return true if the sidebar is showing, false otherwise.
	 */
	public boolean isVisible()
	{
		return getDrawer().isDrawerOpen(Gravity.LEFT);
	}
	
	/**
	 * Intercept selection events.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
	  // The position indexes Item.values() directly, which works because the adapter was built
	  // from the same array; clicks before a listener is set are ignored.
	  if (listener != null)
	    listener.onSelection(Item.values()[position]);
	}
}
