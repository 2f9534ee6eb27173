/*
 * Shows another user's profile in the fragment_profile layout. showProfile fetches the data,
 * builds a new fragment and passes it a FriendProfile through setFriendProfile, which stores it
 * with saveObject. onCreateView reads it back with recoverObject, so setFriendProfile must be
 * called before the fragment is shown. The totals are drawn by ProfileFragment.showTotals, which
 * the user's own profile also uses.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.FriendProfile;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import org.json.JSONObject;

/**
 * Another user's profile: the name and totals the server gave, in the profile layout without the
 * parts that belong to the logged user.
 */
public class FriendProfileFragment extends SlideMenuFragment {

	public void setFriendProfile(FriendProfile friend) {
		// Stored through SlideMenuFragment's saveObject. onCreateView reads it back with
		// recoverObject, passing the saved state.
		saveObject(friend);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FriendProfile friend = (FriendProfile) recoverObject(savedInstanceState);
		getActivity().setTitle(friend.getName());

		View view = inflater.inflate(R.layout.fragment_profile, null);
		// Hides the parts that act on the logged user's own data: picture change, password change,
		// chart, sessions and the more-sessions link. Only the name and totals remain.
		view.findViewById(R.id.btnChangePicture).setVisibility(View.GONE);
		view.findViewById(R.id.changePassword).setVisibility(View.GONE);
		view.findViewById(R.id.scoreEvolution).setVisibility(View.GONE);
		view.findViewById(R.id.sessionsdata).setVisibility(View.GONE);
		view.findViewById(R.id.moreSessions).setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.txtFullName)).setText(friend.getName());
		ProfileFragment.showTotals(view, friend.getNumSessions(), friend.getTotalDistance(), friend.getNumBadges(), friend.getNumFriends());
		return view;
	}

	/**
	 * Fetches a user's profile and shows it from the given screen (the friends lists).
	 */
	static void showProfile(final SlideMenuFragment from, String userId) {
		// The caller's activity hosts the dialog. The callback hides it first in both branches.
		WebServicesUtil.showConnectingDialog(from.getActivity());
		WebServices.getFriendProfile(userId, new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				WebServicesUtil.hideConnectingDialog();
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					FriendProfileFragment f = new FriendProfileFragment();
					f.setFriendProfile(UtilsJSON.getFriendProfileFromJSON(json));
					// The switch is made from the calling screen, because the new fragment is not
					// attached yet.
					from.switchFragment(f);
				} else {
					WebServicesUtil.showAlertWithDefaultErrorMessage(from.getActivity(), error);
				}
			}
		});
	}
}
