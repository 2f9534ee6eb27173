/*
 * Shows one trip's route on a map screen. setTrip stores the trip through the base class's
 * saveObject, and onCreateView recovers it, also from the saved state after re-creation, then
 * hands it with the inflated view to RouteViewHelper. onDestroyView lets the helper tear down
 * before the base class does.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.RouteViewHelper;

/**
 * A trip's route on a full-screen map.
 */
public class RouteMapFragment extends SlideMenuFragment {

	/**
	 * Made in onCreateView; onDestroyView calls it without a null check, so the view must have
	 * been created first.
	 */
	private RouteViewHelper routeViewHelper;

	public void setTrip(Trip trip) {
		saveObject(trip);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.route_title_bar);
		// The trip comes from setTrip or, after the fragment is re-created, from
		// savedInstanceState; the cast needs a Trip to have been saved.
		Trip trip = (Trip) recoverObject(savedInstanceState);

		// The activity's inflater adds the map fragment to the activity, where RouteViewHelper
		// looks for it first and removes it again in onDestroyView.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map, null);
		routeViewHelper = new RouteViewHelper(trip, this, view, R.id.routeMap);
		return view;
	}

	@Override
	public void onDestroyView() {
		routeViewHelper.onDestroyView();
		super.onDestroyView();
	}
}
