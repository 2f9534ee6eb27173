/*
 * Holds an empty FrameLayout created in onCreateView and fills it in onResume with one of two
 * layouts, chosen by LoginManager.isUserLogged. The content is rebuilt on each resume, so
 * returning from login, sign-up or a trip shows current data without any other refresh code. Both
 * layouts carry btnStart, which is wired after inflation on whichever one is shown. The tutorial
 * check runs in onActivityCreated.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.CreateAccountActivity;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.tutorials.TutorialManagement;
import com.dalnetix.drivesmart.util.UtilsDate;

import java.util.List;

/**
 * The first screen. Not logged in: welcome with log in and sign up. Logged in: level, experience
 * points and the last trip. Both offer the start-driving entry. The content is rebuilt on every
 * resume, so it follows a login or a new trip.
 */
public class HomeFragment extends SlideMenuFragment implements View.OnClickListener {

	/**
	 * The only view returned to the framework; the real layouts are inflated into it.
	 */
	private FrameLayout content;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.home_title_bar);
		content = new FrameLayout(getActivity());
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TutorialManagement.getInstance(getActivity()).launchTutotialIfNecessary();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the previous layout first. Otherwise both layouts would stack, and findViewById
		// could return a button from the old one.
		content.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		if (LoginManager.isUserLogged()) {
			// With attachToRoot true, inflate adds the layout to content and returns content
			// itself, so lookups on view search the new layout.
			View view = inflater.inflate(R.layout.fragment_home_logged, content, true);
			showUserPoints(view);
			showLastTrip(view);
		}
		else {
			View view = inflater.inflate(R.layout.fragment_home_not_logged, content, true);
			view.findViewById(R.id.btnLogIn).setOnClickListener(this);
			view.findViewById(R.id.btnSignUp).setOnClickListener(this);
		}
		// Looked up on content so it works for either layout, which relies on both layouts
		// containing btnStart.
		content.findViewById(R.id.btnStart).setOnClickListener(this);
	}

	/**
	 * Shows the level, the points and the points left to the next level, clamped at zero. For
	 * example, 950 of 1000 gives 50 and 1020 of 1000 gives 0.
	 */
	private void showUserPoints(View view) {
		UserPoints points = Persistence.getUserProfile().getUserPoints();
		// A missing points object is replaced by a new one, so the texts show its defaults.
		if (points == null) {
			points = new UserPoints();
		}
		((TextView) view.findViewById(R.id.tv_level)).setText(String.valueOf(points.getLevel()));
		((TextView) view.findViewById(R.id.tv_points_text)).setText(String.valueOf(points.getPoints()));
		((TextView) view.findViewById(R.id.tv_reach_level)).setText(
				getString(R.string.home_points_to_next_level, Math.max(0, points.getNextLevelPoints() - points.getPoints())));
	}

	private void showLastTrip(View view) {
		TextView txtLastTrip = (TextView) view.findViewById(R.id.txt_last_trip);
		List<Trip> trips = Persistence.getTripsByDate();
		// With no trips the line is hidden. Otherwise it shows the first trip from getTripsByDate,
		// the same list ProfileFragment treats as newest first.
		if (trips.isEmpty()) {
			txtLastTrip.setVisibility(View.GONE);
		}
		else {
			Trip last = trips.get(0);
			// The global score is rounded to a whole number, so 87.5 shows as 88 and 87.4 as 87.
			txtLastTrip.setText(UtilsDate.formatLong(last.getStartDate()) + "  " + Math.round(last.getScoreGlobal()));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLogIn) {
			LoginManager.checkLogin(new LoginManager.LoginCallback() {
				@Override
				public void onLogged() {
					// onResume shows the logged-in content.
				}
			});
		}
		else if (v.getId() == R.id.btnSignUp) {
			startActivity(new Intent(getActivity(), CreateAccountActivity.class));
		}
		else if (v.getId() == R.id.btnStart) {
			switchFragment(new SessionFragment());
		}
	}
}
