/*
 * Lets the logged user search other users, list them through FriendsListAdapter and act on each
 * row. The text search and the btnFacebook button both go through resultsCallback, which refills
 * the shared results list in place, so the adapter built in onCreateView keeps showing the same
 * list object. Row buttons carry their Person as the view tag and land in the final branch of
 * onClick. The invite buttons only start a chooser and change no state. onCreateView must run
 * before any callback, because adapter, editSearch and tvNoResult are set there.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Person;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsJSON;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.view.FriendsListAdapter;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds users by text or among the user's social-network contacts, sends or accepts friend
 * requests from the results, and invites people by e-mail, SMS or WhatsApp.
 */
public class FindFriendsFragment extends SlideMenuFragment implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

	/**
	 * Final and only cleared and refilled, because the adapter holds this exact list. A new list
	 * would leave the adapter showing stale rows.
	 */
	private final List<Person> results = new ArrayList<>();
	private FriendsListAdapter adapter;
	private EditText editSearch;
	private TextView tvNoResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.find_friends_title_bar);

		View view = inflater.inflate(R.layout.fragment_find_friends, null);
		editSearch = (EditText) view.findViewById(R.id.edit_search);
		editSearch.setOnEditorActionListener(this);
		tvNoResult = (TextView) view.findViewById(R.id.tv_no_result);
		view.findViewById(R.id.btnFacebook).setOnClickListener(this);
		view.findViewById(R.id.btnEmail).setOnClickListener(this);
		view.findViewById(R.id.btnSms).setOnClickListener(this);
		view.findViewById(R.id.btnWhatsApp).setOnClickListener(this);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		// This fragment is also handed to the adapter. In onClick, any click whose id matches none
		// of the four buttons is treated as a row button whose tag is a Person.
		adapter = new FriendsListAdapter(getActivity(), results, Persistence.getUserProfile().getUserId(), this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action starts a query. Returning false for other actions
		// leaves them to default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			UtilsView.hideKeyboard(getActivity(), editSearch);
			// The connecting dialog stays up until resultsCallback hides it, on success and on
			// error alike.
			WebServicesUtil.showConnectingDialog(getActivity());
			WebServices.searchFriendsRequest(editSearch.getText().toString(), resultsCallback());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnFacebook) {
			WebServicesUtil.showConnectingDialog(getActivity());
			// Sends the stored user name and password. The response goes through the same
			// resultsCallback as the text search, so either one replaces the whole list.
			WebServices.getFindFriendsList(LoginManager.getUserName(), LoginManager.getUserPassword(), resultsCallback());
		} else if (id == R.id.btnEmail) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.friends_invite_email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.friends_invite_email_message));
			invite(intent);
		} else if (id == R.id.btnSms) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", getString(R.string.friends_invite_sms_message));
			invite(intent);
		} else if (id == R.id.btnWhatsApp) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage("com.whatsapp");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.friends_invite_sms_message));
			invite(intent);
		} else {
			// The button of a result row: send a request, or accept the one this person sent.
			final Person person = (Person) v.getTag();
			// The flag is decided before the request and captured by the callback.
			// STATUS_REQUEST_RECEIVED means accept, and any other status sends a new request.
			// After success a received request becomes STATUS_FRIEND; anything else becomes
			// STATUS_REQUEST_SENT.
			final boolean accept = person.getStatus() == Person.STATUS_REQUEST_RECEIVED;
			WebServiceRequest.WebServicesCallback callback = new WebServiceRequest.WebServicesCallback() {
				@Override
				public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
					WebServicesUtil.hideConnectingDialog();
					if (error == WebServices.ServiceError.ServiceErrorNone) {
						// Changes the Person already held in results, so notifyDataSetChanged
						// redraws its row without a new search.
						person.setStatus(accept ? Person.STATUS_FRIEND : Person.STATUS_REQUEST_SENT);
						adapter.notifyDataSetChanged();
					} else {
						WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
					}
				}
			};
			WebServicesUtil.showConnectingDialog(getActivity());
			if (accept) {
				WebServices.acceptFriendRequest(person, callback);
			} else {
				WebServices.sendFriendRequest(person, callback);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes results directly, which matches the rows because the ListView has no
		// header views added here.
		FriendProfileFragment.showProfile(this, results.get(position).getUserId());
	}

	private void invite(Intent intent) {
		// Wrapped in a chooser titled friends_invite_title_page, so the user picks which app
		// handles the intent.
		startActivity(Intent.createChooser(intent, getString(R.string.friends_invite_title_page)));
	}

	private WebServiceRequest.WebServicesCallback resultsCallback() {
		return new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				WebServicesUtil.hideConnectingDialog();
				if (error == WebServices.ServiceError.ServiceErrorNone) {
					results.clear();
					results.addAll(UtilsJSON.getPersonsFromJSON(json));
					adapter.notifyDataSetChanged();
					// An empty response shows tv_no_result, and any result hides it again.
					tvNoResult.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
				} else {
					WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
				}
			}
		};
	}
}
