/*
 * Redraws the session screen from DrivingService's static recording flag and the activity's
 * service, and keeps no session state of its own. While resumed, a runnable that posts itself
 * again refreshes the screen once a second, and pausing stops it. Start checks location services
 * first, then either starts the service through MainActivity or offers the system location
 * settings. Finish stops the service and chooses between the score screen and an alert.
 */
package com.dalnetix.drivesmart.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.DrivingService;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.UtilsAlgorithm;

/**
 * The live session: start, the recording state, the elapsed time and the GPS state, and finish.
 * The view is built from the driving service's state, so it can be re-created at any time (for
 * example on rotation). Finishing opens the score screen with the new trip (id 0); a trip too short
 * or too low shows UtilsAlgorithm.checkValidTrip's message instead and nothing is saved.
 */
public class SessionFragment extends SlideMenuFragment implements View.OnClickListener {

	/**
	 * Created with no looper argument, so it posts to the thread that builds the fragment, where
	 * the views may be touched.
	 */
	private final Handler handler = new Handler();

	private View btnStart;
	private View btnFinish;
	private View imgRecording;
	private TextView txtRecording;
	private TextView txtTime;
	private ImageView imgGps;

	/**
	 * Refreshes, then posts itself again for one second later, so it ticks until onPause removes
	 * it; onResume starts exactly one such chain.
	 */
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			updateUI();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.new_session_driving_session);

		View view = inflater.inflate(R.layout.fragment_session, null);
		btnStart = view.findViewById(R.id.btnStart);
		btnFinish = view.findViewById(R.id.btnFinish);
		imgRecording = view.findViewById(R.id.imgRecording);
		txtRecording = (TextView) view.findViewById(R.id.txtRecording);
		txtTime = (TextView) view.findViewById(R.id.txtTime);
		imgGps = (ImageView) view.findViewById(R.id.imgGps);
		btnStart.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted rather than called, so the first refresh runs just after onResume returns.
		handler.post(updater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without this the chain would keep posting itself and touching the views after the screen
		// is gone.
		handler.removeCallbacks(updater);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnStart) {
			if (UtilsAlgorithm.checkLocationServicesEnabled()) {
				((MainActivity) getActivity()).startDrivingServiceDirectly();
				// Refreshes at once instead of waiting up to a second for the next tick.
				updateUI();
			} else {
				showEnableGpsDialog();
			}
		} else if (v.getId() == R.id.btnFinish) {
			finishSession();
		}
	}

	private void finishSession() {
		MainActivity activity = (MainActivity) getActivity();
		// The trip is discarded for the listener (MainActivity.saveTrip would save and send it):
		// the score screen saves it, or asks the user to log in and save it.
		Trip trip = activity.getDrivingService().stopDriving(false, true);
		// 0 means the trip is valid; any other value is the string id of the message to show.
		int messageId = UtilsAlgorithm.checkValidTrip(activity, trip);
		if (messageId == 0) {
			ScoreFragment f = new ScoreFragment();
			f.setTrip(trip);
			switchFragment(f);
		} else {
			new AlertDialog.Builder(activity)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK returns to the home screen, since nothing was saved and there is no score
					// to show.
					switchToHome();
				}
			}).show();
		}
	}

	private void updateUI() {
		// Read from the class, not from the instance, so this works while getDrivingService
		// returns null.
		boolean recording = DrivingService.isRecording;
		btnStart.setVisibility(recording ? View.GONE : View.VISIBLE);
		btnFinish.setVisibility(recording ? View.VISIBLE : View.GONE);
		imgRecording.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
		txtRecording.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);

		DrivingService service = ((MainActivity) getActivity()).getDrivingService();
		// Time shows only while recording and a service exists. getTime is taken as milliseconds
		// and cut to whole seconds: 3725500 ms gives 3725 s.
		long seconds = (recording && service != null) ? service.getTime() / 1000 : 0;
		// Hours are not wrapped: 3725 s shows 01:02:05 and 90000 s shows 25:00:00.
		txtTime.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));

		// Checked on every tick, so turning location off during a session shows gps_off within a
		// second.
		imgGps.setImageResource(UtilsAlgorithm.checkLocationServicesEnabled() ? R.drawable.gps : R.drawable.gps_off);
	}

	private void showEnableGpsDialog() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.new_session_enable_gps_title)
		.setMessage(R.string.new_session_enable_gps_message)
		.setNegativeButton(R.string.general_cancel_button, null)
		.setPositiveButton(R.string.new_session_enable_gps_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On return, onResume restarts the updater, which refreshes the GPS icon; the user
				// must still press start again.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}).show();
	}
}
