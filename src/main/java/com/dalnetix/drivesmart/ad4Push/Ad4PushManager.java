/*
 * Holds one shared instance bound to the Application. The first call to
 * getAd4PushManager(Application) creates it and registers a receiver for in-app clicks that stays
 * registered for the life of the process. Activities forward their opening intent and lifecycle
 * calls, and screens push device info, the current screen state and the trip-detail event; every
 * call goes to A4S.get(application). On a click, the last path segment of the link is turned into
 * a menu item or a fragment and handed to the registered handler.
 */
package com.dalnetix.drivesmart.ad4Push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.ad4screen.sdk.A4S;
import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;

/**
 * Wraps the Ad4Push (A4S) SDK: activity lifecycle, device info, states and events. An in-app
 * message click arrives as a broadcast (ACTION_INAPP_CLICKED) whose data is a link to a screen,
 * e.g. ad4push_scheme://ad4push_host/friends, and is passed to the application's in-app handler.
 */
public class Ad4PushManager {

	private static final String TAG = "ad4Push";

	public static final String ACTION_INAPP_CLICKED = "com.dalnetix.drivesmart.ad4Push.INAPP_CLICKED";

	private static final String DEVICE_INFO_USER = "user_logged";
	private static final String DEVICE_INFO_TRIPS = "trips";
	private static final String STATE_SCREEN = "screen";
	private static final long EVENT_TRIP_DETAIL = 1001;

	private static Ad4PushManager ad4PushManager;

	private final Application application;

	private Ad4PushManager(Application application) {
		this.application = application;
		IntentFilter filter = new IntentFilter(ACTION_INAPP_CLICKED);
		// An intent carrying data matches only a filter that names its scheme.
		filter.addDataScheme(application.getString(R.string.ad4push_scheme));
		application.registerReceiver(new InAppReceiver(), filter);
	}

	/**
	 * Only the first call creates the instance and uses its argument; later calls return that
	 * instance unchanged.
	 */
	public static Ad4PushManager getAd4PushManager(Application application) {
		if (ad4PushManager == null) {
			ad4PushManager = new Ad4PushManager(application);
		}
		return ad4PushManager;
	}

	/**
	 * The instance the Application created in onCreate.
	 */
	public static Ad4PushManager getAd4PushManager() {
		// Null until the other overload has run once.
		return ad4PushManager;
	}

	private A4S getA4S() {
		return A4S.get(application);
	}

	/**
	 * Hands the intent that opened the activity to A4S (a push or a link may have opened it).
	 */
	public void setA4S(Activity activity) {
		getA4S().setIntent(activity.getIntent());
	}

	public void onResume(Activity activity) {
		getA4S().startActivity(activity);
	}

	public void stopActivity(Activity activity) {
		getA4S().stopActivity(activity);
	}

	public void updateDeviceInfoResetUser() {
		Bundle info = new Bundle();
		info.putString(DEVICE_INFO_USER, "");
		getA4S().updateDeviceInfo(info);
	}

	public void updateDeviceInfoTrip(int trips) {
		Bundle info = new Bundle();
		// The count goes as text, e.g. 12 trips becomes "12".
		info.putString(DEVICE_INFO_TRIPS, String.valueOf(trips));
		getA4S().updateDeviceInfo(info);
	}

	public void addState(String state) {
		getA4S().putState(STATE_SCREEN, state);
	}

	/**
	 * A trip detail was shown.
	 */
	public void trackEvent() {
		getA4S().trackEvent(EVENT_TRIP_DETAIL, "trip_detail");
	}

	private static class InAppReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Application.InAppHandlerBroadcastReceiver handler = Application.getInAppHandlerBroadcastReceiver();
			Log.d(TAG, "in-app click --> " + intent.getData());
			// Only a MainActivity handler can resolve menu items, and a click without data names
			// no screen, so both cases are ignored. The redirection may still be null for an
			// unknown or hidden screen, and it is passed on as it is.
			if (handler instanceof MainActivity && intent.getData() != null) {
				handler.redirectToScreen(Ad4PushScreenRedirections.getAd4PushFragment((MainActivity) handler, intent.getData().getLastPathSegment()));
			}
		}
	}
}
