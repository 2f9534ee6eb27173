package com.dalnetix.dil.tex.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnetix.dil.tex.sdk.model.ActivityTracker;
import com.dalnetix.dil.tex.sdk.model.BatteryTracker;
import com.dalnetix.dil.tex.sdk.model.Event;
import com.dalnetix.dil.tex.sdk.model.LocationTracker;
import com.dalnetix.dil.tex.sdk.model.MotionTracker;
import com.dalnetix.dil.tex.sdk.model.Obd2Tracker;
import com.dalnetix.dil.tex.sdk.model.TriggeredTracker;
import com.dalnetix.dil.tex.sdk.model.Trip;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;
import com.dalnetix.dil.tex.sdk.util.ServiceMessager;

/**
 * This service provides methods to communicate with each tracker and upload the
 * data to the local Database.
 */
public class CollectorService extends AxaService implements AxaService.TrackerDelegate {

	// ====================================================
	// Constants
	// ====================================================

	// Collector Intent filters
	public static final String SERVICE_START_TRACKING = SERVICE_PREFIX + "START_TRACKING";
	public static final String SERVICE_STOP_TRACKING = SERVICE_PREFIX + "STOP_TRACKING";
	public static final String SERVICE_GET_STATUS = SERVICE_PREFIX + "GET_STATUS";
	public static final String SERVICE_SET_STRESSED_CAPTURE_RATE = SERVICE_PREFIX + "SET_STRESSED_CAPTURE_RATE";
	public static final String SERVICE_SET_NORMAL_CAPTURE_RATE = SERVICE_PREFIX + "SET_NORMAL_UPLOAD_RATE";
	public static final String SERVICE_SET_ACCELERATION_THRESHOLD = SERVICE_PREFIX + "SET_ACCELERATION_THRESHOLD";
	public static final String SERVICE_SET_ROTATION_THRESHOLD = SERVICE_PREFIX + "SET_ROTATION_THRESHOLD";
	public static final String SERVICE_SET_SPEED_THRESHOLDS = SERVICE_PREFIX + "SET_SPEED_THRESHOLDS";
	public static final String SERVICE_UPLOAD_BUFFER = SERVICE_PREFIX + "UPLOAD_BUFFER";
	public static final String SERVICE_TRIGGER_EVENT = SERVICE_PREFIX + "TRIGGER_EVENT";
	// OBD2
	public static final String SERVICE_CONNECT_OBD2 = SERVICE_PREFIX + "CONNECT_OBD2";
	public static final String SERVICE_DISCONNECT_OBD2 = SERVICE_PREFIX + "DISCONNECT_OBD2";
	public static final String SERVICE_GET_OBD2_STATUS = SERVICE_PREFIX + "GET_OBD2_STATUS";
	// Broadcast return filters
	public static final String SERVICE_RETURN_EVENT = SERVICE_PREFIX + "RETURN_EVENT";
	// Intent extras
	public static final String TRIP_ID = SERVICE_PREFIX + "TRIP_ID";
	public static final String STRESSED_CAPTURE_RATE = SERVICE_PREFIX + "STRESSED_CAPTURE_RATE";
	public static final String NORMAL_CAPTURE_RATE = SERVICE_PREFIX + "NORMAL_CAPTURE_RATE";
	public static final String ACCELERATION_THRESHOLD = SERVICE_PREFIX + "ACCELERATION_THRESHOLD";
	public static final String ROTATION_THRESHOLD = SERVICE_PREFIX + "ROTATION_THRESHOLD";
	public static final String SPEED_THRESHOLDS = SERVICE_PREFIX + "SPEED_THRESHOLDS";
	public static final String OBD2_DEVICE = SERVICE_PREFIX + "OBD2_DEVICE";

	/**
	 * Milliseconds, as postDelayed reads them: 30000 ms keeps new events blocked for 30 seconds
	 * after each accepted one.
	 */
	private static final int FORBID_EVENT_TIME = 30000;

	// ====================================================
	// Fields
	// ====================================================

	private Handler mHandler;
	// Collector delegate
	private LocationTracker mLocationTracker;
	private MotionTracker mMotionTracker;
	private TriggeredTracker mTriggeredTracker;
	private BatteryTracker mBatteryTracker;
	private Obd2Tracker mObd2Tracker;
	private ActivityTracker mActivityTracker;

	// Trip currently being tracked
	private Trip mCurrentTrip;
	// Helper for DB
	private AxaDataSqliteHelper mDatabaseHelper;
	// Authorization for event detection
	private boolean mAuthorizeNewEvent = true;
	private boolean mTracking = false;

	/**
	 * Constructor.
	 */
	public CollectorService() {
		// Bound to the looper of the thread that constructs the service, so every runnable posted
		// here runs on that thread, not on the worker thread that calls handleAction.
		mHandler = new Handler();
	}

	@Override
	protected String getLogTag() {
		return "DataHandlerCollector";
	}

	// ====================================================
	// Runnables
	// ====================================================

	/**
	 * Runnable that flushes the full buffer.
	 */
	private final Runnable mRunnableFlushMotion = new Runnable() {
		@Override
		public void run() {
			mMotionTracker.flushBuffer();
		}
	};

	/**
	 * Runnable that flushes the full buffer.
	 */
	private final Runnable mRunnableFlushObd2 = new Runnable() {
		@Override
		public void run() {
			mObd2Tracker.flushBuffer();
		}
	};

	/**
	 * Runnable that allows for new events.
	 */
	private final Runnable mRunnableAuthorizeNewEvents = new Runnable() {
		@Override
		public void run() {
			mAuthorizeNewEvent = true;
		}
	};

	// ====================================================
	// From service
	// ====================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// DB Helper
		mDatabaseHelper = new AxaDataSqliteHelper(this);
		// Trackers
		mLocationTracker = new LocationTracker(this, mDatabaseHelper);
		mLocationTracker.setDelegate(this);
		// MotionTracker takes the location tracker, so the location tracker must be built first.
		mMotionTracker = new MotionTracker(this, mDatabaseHelper, mLocationTracker);
		mMotionTracker.setDelegate(this);
		mObd2Tracker = new Obd2Tracker(this, mDatabaseHelper);
		mObd2Tracker.setDelegate(this);
		mTriggeredTracker = new TriggeredTracker(this, mDatabaseHelper);
		mBatteryTracker = new BatteryTracker(this, mDatabaseHelper);
		mActivityTracker = new ActivityTracker(this, mDatabaseHelper);
	}

	@Override
	@SuppressWarnings("unqualified-field-access")
	protected void handleAction(final String action, final Bundle extras) {
		// START_TRACKING, the SET_ actions and CONNECT_OBD2 read extras without a null check, so
		// their intents must carry extras. Unknown actions are ignored.
		if (action.equals(SERVICE_START_TRACKING)) {

			// Extraction of parameters
			final String tripId = extras.getString(TRIP_ID);

			// Setup of tracking
			setupTracking(true, tripId);
		} else if (action.equals(SERVICE_STOP_TRACKING)) {

			// Setup of tracking
			setupTracking(false, null);
		} else if (action.equals(SERVICE_GET_STATUS)) {

			// Broadcasting running status
			broadcastStatus();

		} else if (action.startsWith(SERVICE_SET_STRESSED_CAPTURE_RATE)) {

			// The SET_ actions match by prefix, so any action starting with the constant lands
			// here; a missing extra reads as 0.
			final int rate = extras.getInt(STRESSED_CAPTURE_RATE);
			mMotionTracker.setStressedCaptureRate(rate);

		} else if (action.startsWith(SERVICE_SET_NORMAL_CAPTURE_RATE)) {

			final int rate = extras.getInt(NORMAL_CAPTURE_RATE);
			mMotionTracker.setNormalCaptureRate(rate);

		} else if (action.startsWith(SERVICE_SET_ACCELERATION_THRESHOLD)) {

			final float threshold = extras.getFloat(ACCELERATION_THRESHOLD);
			mMotionTracker.setAccelerationThreshold(threshold);

		} else if (action.startsWith(SERVICE_SET_ROTATION_THRESHOLD)) {

			final float threshold = extras.getFloat(ROTATION_THRESHOLD);
			mMotionTracker.setRotationThreshold(threshold);

		} else if (action.startsWith(SERVICE_SET_SPEED_THRESHOLDS)) {

			// getFloatArray returns null when the key is missing, and that null is passed on as
			// is.
			final float[] thresholds = extras.getFloatArray(SPEED_THRESHOLDS);
			mLocationTracker.setSpeedThresholds(thresholds);

		} else if (action.equals(SERVICE_UPLOAD_BUFFER)) {

			mMotionTracker.flushBuffer();
			mObd2Tracker.flushBuffer();

		} else if (action.equals(SERVICE_TRIGGER_EVENT)) {

			// The triggered tracker is called even while the event gate is closed; only the
			// broadcast and the flush are gated.
			onEventDetected(Event.OTHER);
			mTriggeredTracker.triggerOtherEvent();

		} else if (action.equals(SERVICE_CONNECT_OBD2)) {

			final BluetoothDevice device = extras.getParcelable(OBD2_DEVICE);
			mObd2Tracker.connect(device);

		} else if (action.equals(SERVICE_DISCONNECT_OBD2)) {

			mObd2Tracker.disconnect();
		}
	}

	@Override
	@SuppressWarnings("unqualified-field-access")
	public void onDestroy() {
		super.onDestroy();

		// If the service is still tracking, we reset it.
		if (mTracking) {
			// super.onDestroy has already quit the worker looper, so this final stop runs directly
			// on the thread calling onDestroy.
			setupTracking(false, null);
			mTracking = false;
		}
		// Runnables posted by an event outside tracking must not run on the stopped trackers.
		removePendingRunnables();
	}

	// ====================================================
	// Methods from Trackers
	// ====================================================

	/**
	 * Setup the tracking process.
	 * 
	 * @param start
	 *            Tells if tracking is being started or stopped.
	 * @param tripId
	 *            Trip Id to associate with all the information that is going to be saved into DB.
	 */
	@SuppressWarnings("unqualified-field-access")
	private void setupTracking(final boolean start, final String tripId) {

		// Repeated starts or stops are ignored: a second START_TRACKING with another trip id keeps
		// the current trip.
		if (mTracking != start) {
			// If starting tracking, we instantiate and set the current trip.
			// If stopping tracking, we set the current trip to null.
			if (start) {
				// The new trip is set and sent to UploaderService before any tracker is enabled.
				final Trip trip = new Trip(tripId);
				changeCurrentTrip(trip);
			}

			mTracking = start;
			mMotionTracker.enableTracking(start);
			mLocationTracker.enableTracking(start);
			mObd2Tracker.enableTracking(start);
			mTriggeredTracker.enableTracking(start);
			mBatteryTracker.enableTracking(start);
			mActivityTracker.enableTracking(start);

			// Broadcasting tracking status
			broadcastStatus();

			// If stopping tracking, we set the current trip to null.
			if (!start) {
				// The trip is cleared only after the trackers stop and the status is broadcast, so
				// that broadcast still carries the ending trip id.
				changeCurrentTrip(null);
				// Preventing any pending runnable from executing.
				removePendingRunnables();
			}
		}
	}

	/**
	 * @return Current trip being tracked.
	 */
	public Trip getCurrentTrip() {
		return mCurrentTrip;
	}

	@Override
	public void onEventDetected(final Event event) {
		// While the gate is closed, events are neither broadcast nor flushed; they are dropped.
		if (mAuthorizeNewEvent) {
			broadcastEvent(event);
			flushStressBuffer();
		}
	}

	/**
	 * Flushes the data buffer of motion and OBD2 Trackers.
	 */
	public void flushStressBuffer() {
		mMotionTracker.flushBuffer();
		mObd2Tracker.flushBuffer();

		// Forbidding new events for 30 seconds and instructing the trackers to upload buffered data in time.
		mAuthorizeNewEvent = false;
		// Besides the immediate flush, each buffer is flushed again after its own limit, which
		// postDelayed reads as milliseconds.
		mHandler.postDelayed(mRunnableAuthorizeNewEvents, FORBID_EVENT_TIME);
		mHandler.postDelayed(mRunnableFlushMotion, mMotionTracker.getMotionBufferLimit());
		mHandler.postDelayed(mRunnableFlushObd2, mObd2Tracker.getObd2BufferLimit());
	}

	/**
	 * Removes all pending runnables.
	 */
	private void removePendingRunnables() {
		// Reopening the gate on stop lets the first event of the next trip through without waiting
		// out the 30 seconds.
		mAuthorizeNewEvent = true;
		mHandler.removeCallbacks(mRunnableFlushMotion);
		mHandler.removeCallbacks(mRunnableAuthorizeNewEvents);
		mHandler.removeCallbacks(mRunnableFlushObd2);
	}

	@Override
	public void onObd2ConnectionChange() {
		broadcastObd2Status();
	}

	// ====================================================
	// Private methods
	// ====================================================

	/**
	 * Broadcasting tracking status.
	 */
	private void broadcastStatus() {

		final Intent intent = new Intent(SERVICE_GET_STATUS);
		intent.putExtra("message", String.valueOf(mTracking));
		// message is "true" or "false"; tripId is null when no trip is set.
		intent.putExtra("tripId", mCurrentTrip != null ? mCurrentTrip.getGuid() : null);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Broadcasting OBD2 connection status.
	 */
	private void broadcastObd2Status() {
		broadcast(SERVICE_GET_OBD2_STATUS, String.valueOf(mObd2Tracker.isConnected()));
	}

	/**
	 * Broadcasting event detection.
	 * 
	 * @param event
	 *            Event detected.
	 */
	private void broadcastEvent(final Event event) {
		// Receivers get the ordinal as text, e.g. "0" for the first constant, so reordering Event
		// changes what they read.
		broadcast(SERVICE_RETURN_EVENT, String.valueOf(event.ordinal()));
	}

	private void broadcast(final String filter, final String message) {

		final Intent intent = new Intent(filter);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Modifies field mCurrentTrip, and updates the ID of the trip being tracked in the UploaderService.
	 * 
	 * @param newValue
	 *            May be null.
	 */
	@SuppressWarnings("unqualified-field-access")
	private void changeCurrentTrip(final Trip newValue) {
		mCurrentTrip = newValue;

		final Bundle bundle = new Bundle();
		// Stopping sends TRIP_ID as null.
		bundle.putString(TRIP_ID, mCurrentTrip != null ? mCurrentTrip.getGuid() : null);
		ServiceMessager.sendActionToService(this, UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_TRIP_ID", bundle);
	}

}
