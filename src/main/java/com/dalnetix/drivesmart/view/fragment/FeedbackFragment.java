/*
 * Shows the feedback screen, and its one button opens SendFeedbackFragment. The fragment listens
 * for the click itself, so onClick needs no id check.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;

/**
 * The feedback entry of the menu: the question and the button that leads to SendFeedbackFragment.
 */
public class FeedbackFragment extends SlideMenuFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.sidemenu_feedback);

		// Inflated with no parent, so the XML root's layout params are not resolved against the
		// container. The returned view is attached by the framework.
		View view = inflater.inflate(R.layout.fragment_feedback, null);
		view.findViewById(R.id.btnProvideFeedback).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only btnProvideFeedback is registered with this listener, so every click here switches
		// screens.
		switchFragment(new SendFeedbackFragment());
	}
}
