/*
 * Fills one list_item_route row per RouteItem, asking RouteViewHelper for the pin and title from
 * the warning level and type and UtilsView for the distance.
 */
package com.dalnetix.drivesmart.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.RouteItem;
import com.dalnetix.drivesmart.util.RouteViewHelper;
import com.dalnetix.drivesmart.util.UtilsView;

import java.util.List;

/**
 * Rows of a route's events: the level's pin, the event's title and where on the route it happened.
 */
public class RouteListAdapter extends ArrayAdapter<RouteItem> {

	public RouteListAdapter(Context context, List<RouteItem> items) {
		super(context, R.layout.list_item_route, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is a single layout, so any recycled row fits and is refilled.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item_route, parent, false);
		// The distance is given in metres and shows as kilometres with one decimal through
		// route_km_num, so 2500 gives "2.5".
		RouteItem item = getItem(position);
		((ImageView) row.findViewById(R.id.imgPin)).setImageResource(RouteViewHelper.getEventPin(item.getWarningLevel()));
		((TextView) row.findViewById(R.id.txtTitle)).setText(RouteViewHelper.getEventTitle(item.getWarningLevel(), item.getWarningType()));
		((TextView) row.findViewById(R.id.txtDistance)).setText(UtilsView.formatDistance(item.getDistance(), R.string.route_km_num));
		return row;
	}
}
