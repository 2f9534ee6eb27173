/*
 * Binds each Trip's start date, distance and global score into list_item_trips rows, formatting
 * through UtilsDate and UtilsView.
 */
package com.dalnetix.drivesmart.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.util.UtilsDate;
import com.dalnetix.drivesmart.util.UtilsView;

import java.util.List;

/**
 * Rows of a trips list: date, distance and global score.
 */
public class TripsListAdapter extends ArrayAdapter<Trip> {

	public TripsListAdapter(Context context, List<Trip> trips) {
		super(context, R.layout.list_item_trips, trips);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// One layout only, so a recycled row can be refilled directly.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item_trips, parent, false);
		// The distance goes through formatDistance, so 8400 m shows as "8.4" in
		// my_account_num_kms; the score is rounded to a whole number, 87.6 showing as "88".
		Trip trip = getItem(position);
		((TextView) row.findViewById(R.id.txtDate)).setText(UtilsDate.formatLong(trip.getStartDate()));
		((TextView) row.findViewById(R.id.txtDistance)).setText(UtilsView.formatDistance(trip.getTotalDistance(), R.string.my_account_num_kms));
		((TextView) row.findViewById(R.id.txtScoreGlobal)).setText(String.format("%.0f", trip.getScoreGlobal()));
		return row;
	}
}
