/*
 * Builds the logged user's profile from Persistence. Name and picture come from showUser, the
 * totals from the static showTotals that FriendProfileFragment also uses, then a chart of up to
 * six recent trips and rows for the last three. Changes to the picture, profile data and password
 * are each sent to the server first. Local state changes only when the response has no error, and
 * showUser then redraws the name and picture. The picture choice returns through onActivityResult,
 * which relies on the activity forwarding the result to this fragment.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.GraphicActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsLogin;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.dalnetix.drivesmart.util.UtilsView;
import com.dalnetix.drivesmart.view.TripsListAdapter;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.dalnetix.drivesmart.webservices.WebServicesUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The logged user's profile from stored data: picture, name, totals, the score evolution of the
 * last trips and the last sessions. The picture, the profile data (right button) and the password
 * can be changed here; each change goes to the server first.
 */
public class ProfileFragment extends SlideMenuFragment implements View.OnClickListener {

	/**
	 * The number of recent trips drawn in the chart.
	 */
	private static final int TRIPS_IN_GRAPH = 6;
	/**
	 * The number of session rows shown here; the rest are reached through moreSessions.
	 */
	private static final int LAST_SESSIONS = 3;

	private ImageView imgAvatar;
	private TextView txtFullName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.my_account_title_bar);

		View view = inflater.inflate(R.layout.fragment_profile, null);
		imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
		txtFullName = (TextView) view.findViewById(R.id.txtFullName);
		view.findViewById(R.id.btnChangePicture).setOnClickListener(this);
		view.findViewById(R.id.changePassword).setOnClickListener(this);
		view.findViewById(R.id.scoreEvolution).setOnClickListener(this);
		view.findViewById(R.id.moreSessions).setOnClickListener(this);

		showUser();

		// Read once and used for the totals, the chart and the rows.
		List<Trip> trips = Persistence.getTripsByDate();
		// Distance is summed over all stored trips. For example, trips of 12.5 and 30 pass 42.5 to
		// showTotals.
		double distance = 0;
		for (Trip trip : trips) {
			distance += trip.getTotalDistance();
		}
		// The friends count is whatever Application last stored, as FriendsFragment sets it after
		// loading.
		showTotals(view, trips.size(), distance, Persistence.getUserBadges().size(), Application.getNotifications().getTotalFriends());

		// The chart shows the last trips from the oldest to the newest.
		List<Trip> graphTrips = new ArrayList<>(trips.subList(0, Math.min(TRIPS_IN_GRAPH, trips.size())));
		// subList is copied into a new list, so reversing leaves trips untouched. With ten trips
		// the chart gets the first six in reverse, the oldest of those first; with two trips it
		// gets both.
		Collections.reverse(graphTrips);
		GraphicActivity.initGraph(graphTrips, (ViewGroup) view.findViewById(R.id.graphic), getActivity());

		LinearLayout sessions = (LinearLayout) view.findViewById(R.id.sessionsdata);
		// Given the whole list so that row positions match indexes in trips. It is used only to
		// build the first rows.
		TripsListAdapter adapter = new TripsListAdapter(getActivity(), trips);
		for (int i = 0; i < Math.min(LAST_SESSIONS, trips.size()); i++) {
			final Trip trip = trips.get(i);
			// Each row is built without a recycled view and added to a plain LinearLayout, not a
			// list view.
			View row = adapter.getView(i, null, sessions);
			// Each row opens ScoreFragment with its own trip, captured per iteration.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScoreFragment f = new ScoreFragment();
					f.setTrip(trip);
					switchFragment(f);
				}
			});
			sessions.addView(row);
		}
		return view;
	}

	@Override
	protected boolean needsLogin() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the edit button on the right, which calls onRightButtonClicked when pressed.
		enableRightButton(R.string.general_edit_button);
	}

	private void showUser() {
		UserProfile user = Persistence.getUserProfile();
		txtFullName.setText(user.getFirstName() + " " + user.getLastName());
		Bitmap image = FileUtil.getUserImageBitmap();
		// Without a stored picture, the layout's default image stays.
		if (image != null) {
			imgAvatar.setImageBitmap(image);
		}
	}

	/**
	 * Fills the totals of a profile layout; FriendProfileFragment uses it with the friend's totals.
	 */
	static void showTotals(View view, int sessions, double distance, int badges, int friends) {
		// Counts of exactly one use the singular strings. Any other count, including 0, uses the
		// number format, so 0 badges goes through my_account_num_badges.
		Resources res = view.getResources();
		((TextView) view.findViewById(R.id.txtSession)).setText(sessions == 1 ? res.getString(R.string.my_account_one_session) : res.getString(R.string.my_account_num_sessions, sessions));
		((TextView) view.findViewById(R.id.txtDistance)).setText(UtilsView.formatDistance(distance, R.string.my_account_num_kms));
		((TextView) view.findViewById(R.id.txtNumBadges)).setText(badges == 1 ? res.getString(R.string.my_account_one_badge) : res.getString(R.string.my_account_num_badges, badges));
		((TextView) view.findViewById(R.id.txtFriends)).setText(friends == 1 ? res.getString(R.string.my_account_one_friend) : res.getString(R.string.my_account_num_friends, friends));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnChangePicture) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Limits the picker to images of any type.
			intent.setType("image/*");
			// Started from the activity: MainActivity hands the result to the current fragment.
			getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.my_account_change_photo_select_source)), Constants.REQUEST_CODE_SELECT_PICTURE);
		} else if (id == R.id.changePassword) {
			showChangePassword();
		} else if (id == R.id.scoreEvolution) {
			startActivity(new Intent(getActivity(), GraphicActivity.class));
		} else if (id == R.id.moreSessions) {
			switchFragment(new SessionsFragment());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled picks are ignored.
		if (requestCode == Constants.REQUEST_CODE_SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
			// A null bitmap means nothing is uploaded. The picture is confirmed with
			// confirmSaveUserImage and shown by showUser only after the server accepts it.
			Bitmap image = FileUtil.saveTempUserImage(data.getData(), false);
			if (image != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Encoded as PNG, which is lossless, so the quality value of 100 has no effect.
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				WebServicesUtil.showConnectingDialog(getActivity());
				WebServices.uploadImage(out.toByteArray(), new WebServiceRequest.WebServicesCallback() {
					@Override
					public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
						WebServicesUtil.hideConnectingDialog();
						if (error == WebServices.ServiceError.ServiceErrorNone) {
							FileUtil.confirmSaveUserImage();
							showUser();
						} else {
							WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
						}
					}
				});
			}
		}
	}

	@Override
	protected void onRightButtonClicked() {
		final UserProfile user = Persistence.getUserProfile();
		final View form = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_profile, null);
		final EditText firstName = (EditText) form.findViewById(R.id.txtFirstName);
		final EditText lastName = (EditText) form.findViewById(R.id.txtLastName);
		final EditText phone = (EditText) form.findViewById(R.id.txtPhone);
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());
		phone.setText(user.getPhone());

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.my_account_profile_edit)
		.setView(form)
		.setNegativeButton(R.string.general_cancel_button, null)
		.setPositiveButton(R.string.general_save_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The values are set on user before the call because updateAccount is given that
				// object. It is saved with saveUserProfile only on success.
				user.setFirstName(firstName.getText().toString());
				user.setLastName(lastName.getText().toString());
				user.setPhone(phone.getText().toString());
				WebServicesUtil.showConnectingDialog(getActivity());
				WebServices.updateAccount(user, new WebServiceRequest.WebServicesCallback() {
					@Override
					public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
						WebServicesUtil.hideConnectingDialog();
						if (error == WebServices.ServiceError.ServiceErrorNone) {
							Persistence.saveUserProfile(user);
							showUser();
						} else {
							WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
						}
					}
				});
			}
		}).show();
	}

	private void showChangePassword() {
		final View form = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_change_password, null);
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.my_account_change_password)
		.setView(form)
		.setNegativeButton(R.string.general_cancel_button, null)
		.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Fields are read when OK is pressed. The dialog closes on that press, so any
				// error appears as a separate alert and the form is gone.
				String oldPassword = ((EditText) form.findViewById(R.id.txtOldPassword)).getText().toString();
				final String newPassword = ((EditText) form.findViewById(R.id.txtNewPassword)).getText().toString();
				String confirm = ((EditText) form.findViewById(R.id.txtConfirmPassword)).getText().toString();
				// Checks run in order: any empty field, then a mismatch, then the format. The
				// first one that fails shows its alert, and nothing is sent.
				if (oldPassword.isEmpty() || newPassword.isEmpty() || confirm.isEmpty()) {
					UtilsNotification.showAlertError(getActivity(), R.string.change_password_error_all_fields_required, R.string.general_ok);
				} else if (!newPassword.equals(confirm)) {
					UtilsNotification.showAlertError(getActivity(), R.string.change_password_error_passwords_dont_match, R.string.general_ok);
				} else if (UtilsLogin.isCorrectPassword(newPassword, true) != 0) {
					UtilsNotification.showAlertError(getActivity(), R.string.change_password_error_passwords_format, R.string.general_ok);
				} else {
					WebServicesUtil.showConnectingDialog(getActivity());
					// Sends the old and new passwords together with the stored user name.
					WebServices.changePassword(oldPassword, newPassword, LoginManager.getUserName(), new WebServiceRequest.WebServicesCallback() {
						@Override
						public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
							WebServicesUtil.hideConnectingDialog();
							if (error == WebServices.ServiceError.ServiceErrorNone) {
								// LoginManager is given newPassword only after the server accepts
								// the change.
								LoginManager.passwordChanged(newPassword);
								Toast.makeText(getActivity(), R.string.change_password_succesfull_message, Toast.LENGTH_SHORT).show();
							} else {
								WebServicesUtil.showAlertWithDefaultErrorMessage(getActivity(), error);
							}
						}
					});
				}
			}
		}).show();
	}
}
