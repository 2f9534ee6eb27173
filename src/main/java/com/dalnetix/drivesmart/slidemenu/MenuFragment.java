/*
 * Shows the host activity's visible menu items in a list and reports taps back to it.
 * onActivityCreated requires a SlideMenuActivity host, copies that host's non-hidden items into
 * items, binds an adapter to that list and marks the first entry selected. refresh refills the
 * same list and notifies the adapter. List positions therefore count only visible items, not the
 * activity's full list.
 */
package com.dalnetix.drivesmart.slidemenu;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalnetix.drivesmart.gu.R;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends ListFragment {
	private static final String TAG = MenuFragment.class.getSimpleName();

	private SlideMenuActivity sideMenuActivity;
	private List<MenuItem> items;
	private MenuListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so no layout params from container are applied.
		return inflater.inflate(R.layout.slide_menu_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast below and fetchMenuItems both need a SlideMenuActivity host; any other host
		// fails here with this exception.
		if (!(getActivity() instanceof SlideMenuActivity)) {
			throw new RuntimeException(String.format("Activity %s must implement interface SideMenuActivity", 
					getActivity().getClass().getSimpleName()));
		}
		
		sideMenuActivity = (SlideMenuActivity) getActivity();
		
		fetchMenuItems();
		
		adapter = new MenuListAdapter(getActivity(), items);
		setListAdapter(adapter);
		
		// If every menu item is hidden, items is empty and this throws IndexOutOfBoundsException.
		highlightItemAtPosition(0);
	}

	private void fetchMenuItems() {
		// After the first call the list object is cleared and refilled in place rather than
		// replaced.
		if (items == null) {
			items = new ArrayList<MenuItem>();
		}
		else {
			items.clear();
		}
		
		for (MenuItem menuItem : sideMenuActivity.getMenuItems()) {
			if (!menuItem.isHidden()) {
				items.add(menuItem);
			}
		}
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {			
		sideMenuActivity.onMenuItemClicked(items.get(position));
	}
	
	public void highlightItemAtPosition(int position) {
		highlightItem(items.get(position));
	}

	public void highlightItem(MenuItem item) {
		// Exceptions, such as a null item or a call made before items and adapter are set, are
		// only printed.
		try {
			for (MenuItem menuItem : items) {
				menuItem.setSelected(false);
			}
			
			item.setSelected(true);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refresh() {
		fetchMenuItems();
		adapter.notifyDataSetChanged();
	}

}
