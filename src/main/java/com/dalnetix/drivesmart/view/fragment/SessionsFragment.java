/*
 * Shows the locally stored trips as a list, opening a score screen when a trip is tapped and
 * offering deletion on a long press. onCreateView loads the trips from Persistence and builds the
 * adapter from them, and updateUI refreshes the view after the list changes. Deleting a trip is a
 * chain of steps. A server delete runs first, and only on success does the local delete run,
 * followed by a fetch of the user's experience points. A connecting dialog opens at the start and
 * is closed by whichever callback ends the chain.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnetix.drivesmart.ad4Push.Ad4PushManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.zentatix.ZentaTixCTagManager;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.view.TripsListAdapter;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import java.util.List;

import org.json.JSONObject;

public class SessionsFragment extends SlideMenuFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = SessionsFragment.class.getSimpleName();

	/**
	 * Positions from list clicks are looked up directly in this list. Removing a trip must be
	 * followed by updateUI so the view stays in step.
	 */
	private List<Trip> trips;
	private ListView listView;
	private TripsListAdapter listAdapter;
	private TextView tv_no_sessions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.my_sessions_title_bar);
		//track view
		AdTracker.trackEvent("sessions_list", "list of past sessions");
		//Tag Commander
		ZentaTixCTagManager.sharedTCDemoTagManager().clickEvent("Trips" + "::::" + "Trips_list", "Viajes" + "::::" + "Lista_viajes", "sessions_list");
		//Ad4
		Ad4PushManager.getAd4PushManager().addState("Historic of trip");
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_sessions, null);
		listView = (ListView) view.findViewById(R.id.listView);
		tv_no_sessions = (TextView) view.findViewById(R.id.tv_no_sessions);
		trips = Persistence.getTripsByDate();
		listAdapter = new TripsListAdapter(getActivity(), trips);

		// updateUI chooses between the empty-state text and the list, so the first screen is
		// correct before any user action.
		updateUI();
		return view;
	}

	/**
	 * This menu needs to be logged
	 */
	@Override
	protected boolean needsLogin() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter position is used as-is as the index into trips.
		Trip trip = trips.get(position);
		ScoreFragment f = new ScoreFragment();
		f.setTrip(trip);
		switchFragment(f);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Declared final so the dialog's button listener, which runs later, can capture the trip
		// that was long-pressed now.
		final Trip trip = trips.get(position);

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.my_sessions_delete_trip_title)
				.setMessage(R.string.my_sessions_delete_trip_message)
				.setNegativeButton(R.string.general_cancel_button, null)
				.setPositiveButton(R.string.general_delete_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteTrip(trip);
					}
				}).show();

		// Returning true consumes the long press, so Android does not also deliver a normal item
		// click for it.
		return true;
	}

	private void updateUI() {

		// With no trips only the empty message is shown. The adapter and both click listeners are
		// attached only in the non-empty branch.
		if (trips.isEmpty()) {
			tv_no_sessions.setVisibility(View.VISIBLE);
			listAdapter.notifyDataSetChanged();
		}
		else {
			tv_no_sessions.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}

	}

	private void deleteTrip(final Trip trip) {

		// The dialog stays up across both network requests. Each way the chain can end must call
		// hideConnectingDialog.
		WebServicesUtil.showConnectingDialog(getActivity());
		
		WebServices.deleteTrip(trip, new WebServiceRequest.WebServicesCallback() {
			
			@Override
			public void onWebServiceResponse(WebServices.RequestType request, WebServices.ServiceError error, byte[] byteResponse, JSONObject jsonResponse) {
				// On success the dialog is left showing, because updateUserExperiencePoints hides
				// it when its own request returns. On any error the trip stays both in the
				// database and in the list.
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					//delete trip from database
					deleteTripFromDatabase(trip);
					updateUserExperiencePoints();
				}
				else {
					WebServicesUtil.hideConnectingDialog();
					Toast.makeText(getActivity(), R.string.alert_dialog_trip_not_deleted, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void updateUserExperiencePoints () {

		WebServices.getUserExperience(new WebServiceRequest.WebServicesCallback() {

			@Override
			public void onWebServiceResponse(WebServices.RequestType request, WebServices.ServiceError error, byte[] byteResponse, JSONObject jsonResponse) {

				if (error == WebServices.ServiceError.ServiceErrorNone) {

					// Points from the response replace those in the stored profile. On error the
					// stored profile is left unchanged.
					UserPoints userPoints = UtilsJSON.getUserPointsFromJSON(jsonResponse);
					UserProfile userProfile = Persistence.getUserProfile();
					userProfile.setUserPoints(userPoints);
					Persistence.saveUserProfile(userProfile);

				}

				// Runs on both success and error, closing the dialog opened in deleteTrip.
				WebServicesUtil.hideConnectingDialog();
			}
		});

	}
	
	private void deleteTripFromDatabase(final Trip trip) {
		// Delete trip
		Persistence.deleteTrip(trip);
		trips.remove(trip);
		updateUI();
		Toast.makeText(getActivity(), R.string.my_sessions_delete_trip_deleted, Toast.LENGTH_SHORT).show();
	}

}
