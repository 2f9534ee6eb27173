/*
 * A static facade that activities and fragments call at lifecycle points and for events and
 * errors; each call writes one log line. Its only state is trackingId, which setTrackingId sets
 * and setS4MAnalytics prints; it shows null until an id has been set.
 */
package com.dalnetix.drivesmart.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;

/**
 * Analytics tracker (screens, events, errors). The analytics SDKs are not part of this build, so
 * every call is written to the log under the tag "AdTracker".
 */
public class AdTracker {

	private static final String TAG = "AdTracker";

	/**
	 * Shared by every caller, so the last id set wins.
	 */
	private static String trackingId;

	public static void initialize(Context ctx) {
		Log.d(TAG, "initialize " + ctx.getPackageName());
	}

	public static void setTrackingId(Activity activity, String id) {
		trackingId = id;
		Log.d(TAG, "tracking id " + id + " (" + activity.getClass().getSimpleName() + ")");
	}

	public static void setS4MAnalytics(Activity activity) {
		Log.d(TAG, "S4M analytics " + activity.getClass().getSimpleName() + " tracking id " + trackingId);
	}

	public static void trackEvent(String action, String label) {
		Log.d(TAG, "event " + action + ": " + label);
	}

	public static void logError(String error, String message) {
		Log.e(TAG, "error " + error + ": " + message);
	}

	/**
	 * The Throwable is passed to Log.e, so its stack trace is logged along with the message.
	 */
	public static void logError(Throwable error, String message) {
		Log.e(TAG, "error " + message, error);
	}

	public static void onActivityCreated(Activity activity) {
		Log.d(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void onActivityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public static void onActivityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	/**
	 * The fragment's simple class name stands for the screen name.
	 */
	public static void onFragmentAdded(SlideMenuFragment fragment) {
		Log.d(TAG, "screen " + fragment.getClass().getSimpleName());
	}
}
