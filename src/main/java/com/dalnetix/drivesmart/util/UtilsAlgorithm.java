/*
 * Small static helpers for the driving recorder: a GPS availability check, a mapping from an
 * acceleration magnitude to a warning level, a mapping from event codes to warning types, and a
 * check of whether a finished trip is long and good enough to score.
 */
package com.dalnetix.drivesmart.util;

import android.content.Context;
import android.location.LocationManager;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningLevel;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningType;
import com.dalnetix.drivesmart.recorder.eventRefinement.ScoreThresholds;

public class UtilsAlgorithm {


	/**
	 * Only the GPS provider is checked, so network location alone counts as disabled.
	 */
	public static boolean checkLocationServicesEnabled() {
		final Context context = Application.getContext();
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Without thresholds, the fixed constant table is used from High down to Low. A value below
	 * every entry keeps the initial Low, so Low is the floor in both branches.
	 */
	public static WarningLevel checkLevelForAcceleration (double totalF, ScoreThresholds newAlgorithm) {

		WarningLevel warningLevel = WarningLevel.WarningLevelLow;
		if ( newAlgorithm == null) {
			if (totalF >= Constants.WARNING_LEVEL_THRESHOLD_ARRAY[Constants.WARNING_LEVEL_HIGH_INDEX]) {
				warningLevel = WarningLevel.WarningLevelHigh;
			} else if (totalF >= Constants.WARNING_LEVEL_THRESHOLD_ARRAY[Constants.WARNING_LEVEL_MEDIUM_INDEX]) {
				warningLevel = WarningLevel.WarningLevelMedium;
			} else if (totalF >= Constants.WARNING_LEVEL_THRESHOLD_ARRAY[Constants.WARNING_LEVEL_LOW_INDEX]) {
				warningLevel = WarningLevel.WarningLevelLow;
			}
		} else {
			// With thresholds, a value below the 50-point one is Low, a value equal to or above
			// the 70-point one is High, and anything between is Medium.
			if (  totalF < newAlgorithm.getThreshold50Points().doubleValue()) {

				warningLevel = WarningLevel.WarningLevelLow;
			} else if ( totalF   >= newAlgorithm.getThreshold70Points().doubleValue()) {
				warningLevel = WarningLevel.WarningLevelHigh;
			} else {
				warningLevel = WarningLevel.WarningLevelMedium;
			}

		}



		return warningLevel;
	}


	/**
	 * Left and right turns both map to Turn; any unrecognised code falls to None.
	 */
	public static WarningType getWarningTypeByNewAlgorithm (int type)
	{
		WarningType wariningType;
		switch (type) {
			case Constants.EVENT_TYPE_ACCELERATION:
				wariningType = (WarningType.WarningTypeAcceleration);
				break;
			case Constants.EVENT_TYPE_TURNING_LEFT:
				wariningType = (WarningType.WarningTypeTurn);
				break;
			case Constants.EVENT_TYPE_TURNING_RIGHT:
				wariningType = (WarningType.WarningTypeTurn);
				break;
			case Constants.EVENT_TYPE_BRAKING:
				wariningType = (WarningType.WarningTypeBrake);
				break;
			case Constants.EVENT_TYPE_NONE:
			default:
				wariningType = WarningType.WarningTypeNone;
				break;
		}
		return wariningType;
	}

	/*
	 * Returns the id of the message to show if the trip is not valid, or 0 if it is valid
	 */
	public static int checkValidTrip(MainActivity mainActivity, Trip trip) {
		// The size test comes first, so a trip that is both too short and low scoring reports only
		// the small-use message. Each test can be switched off through Config.
		int messageId = 0;
		final long timeTrip = mainActivity.getDrivingService().getTime();

		//Check if there are enough distance and time like to process the trip and show the score
		if (!Config.ALLOW_SMALL_USE && (trip.getTotalDistance() < 500 || timeTrip < 60000)) {
			messageId = R.string.new_session_small_use;
		} else {
			//Check if there are enough score.
			if (!Config.ALLOW_LOW_SCORE && trip.getScoreGlobal() < 105.0) {
				messageId = R.string.results_score_too_low;
			}
		}

		return messageId;
	}
}
