/*
 * Builds one list of pending requests followed by a ranking by points. onCreateView makes a Person
 * for the user from stored profile data. loadFriends then fetches the friends, swaps in the
 * server's row for the user and chains to loadRequests; showFriends fills rows only after both
 * requests succeed. The connecting dialog opened in loadFriends is closed by loadRequests, or by
 * loadFriends itself when it fails. Accept and unfriend both use reloadCallback, which reruns the
 * whole chain, so rows follow the server after each change.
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

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.model.Person;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuActivity;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.view.FriendsListAdapter;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The friends screen: pending requests first (with accept), then the ranking of the friends and
 * the user by points. A tap opens a friend's profile, a long press unfriends after confirming, and
 * the right button leads to find friends. Loading updates the menu's request counter.
 */
public class FriendsFragment extends SlideMenuFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Final and refilled in place, because the adapter holds this list. Requests come first, then
	 * the ranking.
	 */
	private final List<Person> rows = new ArrayList<>();
	/**
	 * Holds only the other users and is replaced on each load.
	 */
	private List<Person> friends = new ArrayList<>();
	private FriendsListAdapter adapter;
	/**
	 * Starts as a local Person built from stored data, with 0 points when points are missing. It
	 * is replaced by the server's row when the friends list holds the same user id. Object
	 * identity matters, because onItemClick compares rows to it with !=.
	 */
	private Person me;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.friends_title_bar);

		UserProfile user = Persistence.getUserProfile();
		me = new Person();
		me.setUserId(user.getUserId());
		me.setName(user.getFirstName() + " " + user.getLastName());
		me.setPoints(user.getUserPoints() != null ? user.getUserPoints().getPoints() : 0);

		ListView listView = (ListView) inflater.inflate(R.layout.fragment_friends, null);
		adapter = new FriendsListAdapter(getActivity(), rows, me.getUserId(), this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		loadFriends();
		return listView;
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		enableRightButton(R.string.friends_add_friends, SlideMenuActivity.STYLE_BLUE);
	}

	@Override
	protected void onRightButtonClicked() {
		switchFragment(new FindFriendsFragment());
	}

	private void loadFriends() {
		WebServicesUtil.showConnectingDialog(getActivity());
		WebServices.getFriendsList(new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					friends = UtilsJSON.getPersonsFromJSON(json);
					// The list holds the user too: that row is the user's place in the ranking.
					for (Person person : friends) {
						// Matches on user id. me then points to the server's object, so the remove
						// below and the identity check in onItemClick both act on that element.
						if (person.getUserId().equals(me.getUserId())) {
							me = person;
						}
					}
					// Leaves only other users in friends. showFriends adds the user back once,
					// into the ranking.
					friends.remove(me);
					// The dialog stays open here; loadRequests closes it when its response
					// arrives.
					loadRequests();
				} else {
					WebServicesUtil.hideConnectingDialog();
					WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
				}
			}
		});
	}

	private void loadRequests() {
		WebServices.getNewFriendRequests(new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				WebServicesUtil.hideConnectingDialog();
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					List<Person> requests = UtilsJSON.getPersonsFromJSON(json);
					showFriends(requests);

					Notifications notifications = new Notifications();
					// totalFriends excludes the user, because me was removed from friends.
					// ProfileFragment reads this value through Application.getNotifications for
					// its friends total.
					notifications.setNewFriendRequests(requests.size());
					notifications.setTotalFriends(friends.size());
					Application.setNotifications(notifications);
				} else {
					WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
				}
			}
		});
	}

	private void showFriends(List<Person> requests) {
		// Copied so that adding the user and sorting leave friends unchanged.
		List<Person> ranking = new ArrayList<>(friends);
		ranking.add(me);
		Collections.sort(ranking, new Comparator<Person>() {
			@Override
			public int compare(Person a, Person b) {
				// Highest points first. For example, points 120, 80 and 200 sort to 200, 120, 80.
				return b.getPoints() - a.getPoints();
			}
		});
		for (Person request : requests) {
			// Statuses are set here on every load. me is not in friends, so its status is not set
			// by these loops.
			request.setStatus(Person.STATUS_REQUEST_RECEIVED);
		}
		for (Person friend : friends) {
			friend.setStatus(Person.STATUS_FRIEND);
		}
		rows.clear();
		rows.addAll(requests);
		rows.addAll(ranking);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The accept button of a request row.
	 */
	@Override
	public void onClick(View v) {
		Person person = (Person) v.getTag();
		WebServicesUtil.showConnectingDialog(getActivity());
		// On success reloadCallback reloads everything, so the accepted person moves from the
		// requests into the ranking.
		WebServices.acceptFriendRequest(person, reloadCallback());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Person person = rows.get(position);
		// The user's own row opens nothing. This works only because showFriends placed the me
		// object itself in rows.
		if (person != me) {
			FriendProfileFragment.showProfile(this, person.getUserId());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Person person = rows.get(position);
		// Only STATUS_FRIEND rows can be unfriended. Returning false leaves other long presses
		// unconsumed.
		if (person.getStatus() != Person.STATUS_FRIEND) {
			return false;
		}
		new AlertDialog.Builder(getActivity())
		.setTitle(person.getName())
		.setMessage(R.string.friends_unfriend_confirm_message)
		.setNegativeButton(R.string.general_cancel_button, null)
		.setPositiveButton(R.string.friends_button_unfriend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebServicesUtil.showConnectingDialog(getActivity());
				WebServices.unfriend(person, reloadCallback());
			}
		}).show();
		return true;
	}

	private WebServiceRequest.WebServicesCallback reloadCallback() {
		return new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					// The dialog opened by the caller stays up through loadFriends and
					// loadRequests, and loadRequests closes it.
					loadFriends();
				} else {
					WebServicesUtil.hideConnectingDialog();
					WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
				}
			}
		};
	}
}
