/*
 * Developer screen whose buttons each trigger one action through onClick: change server URL and
 * app id, drop or spoil the token, spoil the password, fake or clear a friend request
 * notification, and mail the trip files. The mail flow copies private trip files to a temporary
 * folder, opens a chooser for the copies, and deletes them when the REQUEST_CODE_SEND_EMAIL result
 * arrives. The notification buttons change both the system notification and the count kept by
 * Application.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.io.File;
import java.util.ArrayList;

/**
 * Developer build tools: server URL and app id, token and password breakers, a fake friend
 * request notification, and sending the recorded trip files by e-mail.
 */
public class DeveloperFragment extends SlideMenuFragment implements Constants, View.OnClickListener {

	/**
	 * Temporary folder for the copies; sendTripData fills it and onActivityResult empties it.
	 */
	private static final String TRIP_DATA_DIR = "trip_data";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.sidemenu_developer);

		View view = inflater.inflate(R.layout.fragment_developer, null);
		view.findViewById(R.id.btnEnvironment).setOnClickListener(this);
		view.findViewById(R.id.btnDeleteToken).setOnClickListener(this);
		view.findViewById(R.id.btnInvalidateToken).setOnClickListener(this);
		view.findViewById(R.id.btnInvalidatePassword).setOnClickListener(this);
		view.findViewById(R.id.btnAddNotification).setOnClickListener(this);
		view.findViewById(R.id.btnRemoveNotification).setOnClickListener(this);
		View sendTripData = view.findViewById(R.id.buttonSendTripData);
		sendTripData.setOnClickListener(this);
		// The button is wired above but only shown when Config.ENABLE_SEND_DATA is set.
		sendTripData.setVisibility(Config.ENABLE_SEND_DATA ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnEnvironment) {
			openEnvironmentDialog();
		}
		else if (v.getId() == R.id.btnDeleteToken) {
			WebServiceRequest.userLoggedOut();
		}
		else if (v.getId() == R.id.btnInvalidateToken) {
			// The key WebServiceRequest keeps its token under; the next request gets a token error
			// and logs in again.
			getActivity().getSharedPreferences("WebServicesPrefs", Context.MODE_PRIVATE).edit()
					.putString("token", "invalid").commit();
		}
		else if (v.getId() == R.id.btnInvalidatePassword) {
			LoginManager.passwordChanged("invalid");
		}
		else if (v.getId() == R.id.btnAddNotification) {
			// userId -1 and the same string as title and message; NOTIFICATION_SHARE_FRIENDS is
			// the id the remove button cancels.
			UtilsNotification.sendNotification(getActivity(), NOTIFICATION_SHARE_FRIENDS, R.string.friend_push_notification_title,
					getString(R.string.friend_push_notification_title), -1);
			Notifications notifications = Application.getNotifications();
			// Raises the friend request count by one and writes the changed object back through
			// setNotifications.
			notifications.setNewFriendRequests(notifications.getNewFriendRequests() + 1);
			Application.setNotifications(notifications);
		}
		else if (v.getId() == R.id.btnRemoveNotification) {
			UtilsNotification.removeNotification(getActivity(), NOTIFICATION_SHARE_FRIENDS);
			Notifications notifications = Application.getNotifications();
			// Cleared to 0, not decremented, matching the cancel of the single notification above.
			notifications.setNewFriendRequests(0);
			Application.setNotifications(notifications);
		}
		else if (v.getId() == R.id.buttonSendTripData) {
			sendTripData();
		}
	}

	private void openEnvironmentDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_environment_layout, null);
		final EditText editEnvironment = (EditText) view.findViewById(R.id.edit_environment);
		final EditText editAppId = (EditText) view.findViewById(R.id.edit_appid);
		// The fields start with the values in use, so OK without edits keeps them.
		editEnvironment.setText(Config.SERVER_URL);
		editAppId.setText(Config.APP_ID);

		// These two buttons only fill the field; nothing changes until OK is pressed.
		view.findViewById(R.id.btn_prod).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editEnvironment.setText(Config.SERVER_URL_PROD);
			}
		});
		view.findViewById(R.id.btn_int).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editEnvironment.setText(Config.SERVER_URL_INT);
			}
		});

		// There is no cancel button; closing the dialog another way leaves Config unchanged.
		new AlertDialog.Builder(getActivity())
				.setView(view)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Config's static fields change for the running process, and WebServices
						// is initialized again with the new URL.
						Config.SERVER_URL = editEnvironment.getText().toString();
						Config.APP_ID = editAppId.getText().toString();
						WebServices.initialize(Application.getContext(), Config.SERVER_URL);
					}
				}).show();
	}

	/**
	 * Copies the recorded trip files to the public folder, where a mail app can attach them.
	 */
	private void sendTripData() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty and the mail without attachments.
		File[] files = FileUtil.getTripsDir().listFiles();
		if (files != null) {
			for (File file : files) {
				// Each file is copied into TRIP_DATA_DIR and attached as a file uri of the copy,
				// not of the private file.
				uris.add(Uri.fromFile(FileUtil.tempFileFromPrivateFile(TRIP_DATA_DIR, file)));
			}
		}

		// SEND_MULTIPLE with EXTRA_STREAM as a list carries all files in one mail.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Config.SEND_DATA_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// The request code lets onActivityResult below remove the copies.
		getActivity().startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_SEND_EMAIL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SEND_EMAIL) {
			// The copies are deleted whatever resultCode says, so a cancelled mail also removes
			// them.
			FileUtil.deleteTempFiles(TRIP_DATA_DIR);
		}
	}
}
