/*
 * Builds a share screen around one object recovered from the base class's saved state. The
 * object's runtime type picks three things that must stay in step: the preview (only a Trip gets
 * ScoreFragment's score view), the message text and the share type reported to the server.
 * Pressing share sends that same message to a system chooser, then reports the share and only logs
 * the result.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsBadges;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Shares a trip's score, a badge, a record or, with no object, the app through Android's share
 * intent, and tells the server what was shared.
 */
public class ShareFragment extends SlideMenuFragment implements View.OnClickListener {

	private static final String TAG = ShareFragment.class.getSimpleName();

	/**
	 * Null, or any type other than Trip, Badge or Record, falls through to the app message and the
	 * app share type.
	 */
	private Object objectToShare;

	public void setObjectToShare(Serializable object) {
		saveObject(object);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.general_share_button);
		// Filled here, before getMessage and getShareType read it.
		objectToShare = recoverObject(savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_share, null);
		if (objectToShare instanceof Trip) {
			((FrameLayout) view.findViewById(R.id.content)).addView(ScoreFragment.createShareScoreView((Trip) objectToShare),
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		((TextView) view.findViewById(R.id.txtContent)).setText(getMessage());
		view.findViewById(R.id.btnShare).setOnClickListener(this);
		return view;
	}

	private String getMessage() {
		if (objectToShare instanceof Trip) {
			// %.0f rounds the global score to a whole number, so 87.6 becomes "88"; the format
			// uses the default locale.
			return getString(R.string.share_score_sms_message, String.format("%.0f", ((Trip) objectToShare).getScoreGlobal()));
		} else if (objectToShare instanceof Badge) {
			Badge badge = (Badge) objectToShare;
			// The badge's sharing image URL is added after a space, as plain text in the message.
			return getString(R.string.share_badge_sms_message, badge.getName()) + " " + UtilsBadges.getBadgeSharingImageUrl(badge);
		} else if (objectToShare instanceof Record) {
			return getString(R.string.share_record_sms_message, String.format("%.0f", ((Record) objectToShare).getRecordPunctuation()));
		}
		return getString(R.string.share_app_message);
	}

	private WebServices.ShareType getShareType() {
		if (objectToShare instanceof Badge) {
			return WebServices.ShareType.badge;
		} else if (objectToShare instanceof Trip || objectToShare instanceof Record) {
			return WebServices.ShareType.score;
		}
		return WebServices.ShareType.app;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getMessage());
		// Only text goes in the intent, and the chooser asks for the target app each time.
		startActivity(Intent.createChooser(intent, getString(R.string.general_share_button)));

		// Reported as soon as the chooser opens, whether or not the user finishes sharing.
		WebServices.contentShared(getShareType(), new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
				Log.d(TAG, "Content shared: " + error);
			}
		});
	}
}
