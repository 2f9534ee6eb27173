/*
 * Turns a list of MenuItem into ListView rows with two layouts, header and item, keyed by
 * getItemViewType so the ListView only recycles a row into the same layout. Header rows are
 * disabled. Item rows are rebound from the item's state every time, because a recycled row still
 * shows the icon, counter and selection of its previous item.
 */
package com.dalnetix.drivesmart.slidemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;

import java.util.List;

/**
 * Rows of the slide menu: section headers (not clickable) and items with icon, title, the
 * notifications counter and the selected mark.
 */
public class MenuListAdapter extends BaseAdapter {

	/**
	 * These values must stay within 0..getViewTypeCount()-1, since ListView uses them as indexes
	 * into its recycler.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	private final LayoutInflater inflater;
	private final List<MenuItem> items;

	public MenuListAdapter(Context context, List<MenuItem> items) {
		this.inflater = LayoutInflater.from(context);
		// The list is kept as given, not copied; after changing it, call notifyDataSetChanged so
		// the count and rows match.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id no longer points to the same item once items are inserted or
		// removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).isHeader() ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each position, which keeps headers
		// from being clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isHeader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);

		if (item.isHeader()) {
			// Here convertView can only be a header row, because the view types keep the two
			// layouts apart.
			View row = convertView != null ? convertView : inflater.inflate(R.layout.slide_menu_list_header, parent, false);
			((TextView) row.findViewById(R.id.title)).setText(item.getTitleResourceId());
			return row;
		}

		View row = convertView != null ? convertView : inflater.inflate(R.layout.slide_menu_list_item, parent, false);

		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		if (item.getIconResourceId() != 0) {
			icon.setImageResource(item.getIconResourceId());
		} else {
			icon.setImageDrawable(null);
		}

		TextView title = (TextView) row.findViewById(R.id.title);
		// Server links have a title id of 0, so the link's name is shown instead.
		if (item.getAxaLink() != null) {
			title.setText(item.getAxaLink().getName());
		} else {
			title.setText(item.getTitleResourceId());
		}

		TextView notifications = (TextView) row.findViewById(R.id.notifications);
		if (item.getNotifications() > 0) {
			notifications.setText(String.valueOf(item.getNotifications()));
			notifications.setVisibility(View.VISIBLE);
		} else {
			notifications.setVisibility(View.GONE);
		}

		row.findViewById(R.id.selected_view).setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
		// Marks the row itself as selected too, for backgrounds that react to the selected state.
		row.setSelected(item.isSelected());

		return row;
	}
}
