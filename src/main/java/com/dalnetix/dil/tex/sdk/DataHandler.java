package com.dalnetix.dil.tex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.model.Event;
import com.dalnetix.dil.tex.sdk.model.Trip;
import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.service.UploaderService;
import com.dalnetix.dil.tex.sdk.util.ServiceMessager;
import com.dalnetix.dil.tex.sdk.util.SslCertificateAuthority;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * <code>DataHandler</code> is used to provide access to TEX's core features namely: trip
 * tracking, score retrieval, and data uploading.
 */
public class DataHandler {
    /**
     * Classpath resource. The leading slash resolves it from the class-path root, not from this
     * package.
     */
    private static final String RESOURCE_CERTIFICATE = "/TEX-elb-ssl.crt";

    /**
     * Default gateway. The fetch methods append their paths to it.
     */
    private static final String GATEWAY_URL = "https://gateway.example";

    /**
     * The delegate gets notified of events occurring during tracking. Create an instance of the
     * delegate and pass it to {@link DataHandler#setDelegate(DataHandlerDelegate)} to receive
     * notifications.
     */
    public interface DataHandlerDelegate {
        /**
         * A tracking event was detected by TEX.
         */
        void onEventDetected(Event event);

        /**
         * Tracking status has changed. This can be fired when the DataHandler is idle or when
         * tracking is in progress.
         *
         * @param tracking is the current tracking status.
         */
        void onTracking(boolean tracking);
    }

    /**
     * Provide a delegate to receive asynchronous callbacks when calling
     * {@link DataHandler#fetchRoutes(RequestCompletionDelegate)} or
     * {@link DataHandler#fetchScore(String, RequestCompletionDelegate)}.
     *
     */
    public interface RequestCompletionDelegate {
        /**
         * Called when the request succeeded.
         *
         * @param data is the response returned from the gateway.
         */
        void onSuccess(Map<String, Object> data);

        /**
         * Called when the request failed.
         *
         * @param error contains details of the error that occurred.
         */
        void onError(Throwable error);
    }

    /**
     * Read by fetchRoutes and fetchScore on their worker threads when each request runs.
     */
    private String mServerUrl = null;
    private DataHandlerDelegate mDelegate;
    private Context mContext;
    /**
     * mIsTracking and mCurrentTripId are set locally by start and stop, and overwritten by
     * GET_STATUS broadcasts.
     */
    private boolean mIsTracking = false;
    private String mCurrentTripId;
    /**
     * Kept so that release() can unregister them.
     */
    private BroadcastReceiver mStatusReceiver;
    private BroadcastReceiver mEventReceiver;

    /**
     * Constructor.
     *
     * @param context is an instance of {@link Context}.
     */
    public DataHandler(Context context) {
        // Runs on every construction, ahead of the receivers and the gateway URL.
        SslCertificateAuthority.setCustomCertificateAuthority(
                UploaderService.class.getResourceAsStream(RESOURCE_CERTIFICATE));

        mContext = context;

        // Registered before GET_STATUS is sent, so the reply always has a listener.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Boolean.valueOf gives true only for "true", ignoring case. A missing or
                        // other message reads as not tracking.
                        boolean tracking = Boolean.valueOf(intent.getStringExtra("message"));
                        // Taken from every status broadcast, even when tracking is unchanged. A
                        // missing extra clears the ID.
                        mCurrentTripId = intent.getStringExtra("tripId");
                        // The delegate hears only changes, so repeated identical status broadcasts
                        // fire nothing.
                        if (mIsTracking != tracking) {
                            mIsTracking = tracking;
                            if (mDelegate != null) {
                                mDelegate.onTracking(tracking);
                            }
                        }
                    }
                }, new IntentFilter("com.dalnetix.dil.tex.sdk.GET_STATUS")
        );

        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.GET_STATUS");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mEventReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The message must be a decimal Event ordinal, e.g. "0" gives
                        // Event.values()[0]. A null or non-numeric message throws
                        // NumberFormatException. An index past the enum throws
                        // ArrayIndexOutOfBoundsException.
                        int eventKey = Integer.valueOf(intent.getStringExtra("message"));
                        Log.d("DataHandler", "Event detected: " + Event.values()[eventKey]);
                        if (mDelegate != null) {
                            mDelegate.onEventDetected(Event.values()[eventKey]);
                        }
                    }
                }, new IntentFilter("com.dalnetix.dil.tex.sdk.RETURN_EVENT")
        );

        // Done last, so mServerUrl is set before any fetch can run.
        setGatewayUrl(GATEWAY_URL);
    }

    /**
     * Unregisters the status and event receivers, so that a handler no longer in use hears no more
     * broadcasts and can be collected. Call it when discarding the handler.
     */
    public void release() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStatusReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mEventReceiver);
    }

    /**
     * Sets the {@link DataHandlerDelegate} used to receive notifications.
     *
     * @param delegate is an instance of {@link DataHandlerDelegate}.
     */
    public void setDelegate(DataHandlerDelegate delegate) {
        // Null clears the delegate. A non-null delegate gets the current status at once instead of
        // waiting for the next change.
        mDelegate = delegate;
        if (mDelegate != null) {
            mDelegate.onTracking(mIsTracking);
        }
    }

    /**
     * Start tracking a trip. Tracking will only start if {@link #isTracking()} returns false.
     *
     * @return a unique ID for the trip or the trip ID of the trip that is currently being tracked.
     */
    public String startTracking() {
        // Repeat calls return the same ID, send nothing, and start no second trip.
        if (mIsTracking) {
            return mCurrentTripId;
        }

        // The flag is set and the delegate told before the service is asked. The state is local
        // until a GET_STATUS broadcast overwrites it.
        mIsTracking = true;
        mCurrentTripId = Trip.generateTripId();
        if (mDelegate != null) {
            mDelegate.onTracking(true);
        }

        Bundle extra = new Bundle();
        extra.putString("com.dalnetix.dil.tex.sdk.TRIP_ID", mCurrentTripId);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.START_TRACKING", extra);

        // Starting an already running service only delivers another start command to it.
        Intent intent = new Intent(mContext, UploaderService.class);
        mContext.startService(intent);
        return mCurrentTripId;
    }

    /**
     * Stops tracking a trip. Stopping will only occur if {@link #isTracking()} returns true.
     */
    public void stopTracking() {
        if (!mIsTracking) {
            return;
        }

        // The delegate hears false while mCurrentTripId still holds the ending trip's ID. The ID
        // is cleared last.
        mIsTracking = false;
        if (mDelegate != null) {
            mDelegate.onTracking(false);
        }

        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.STOP_TRACKING");
        sendActionToService(UploaderService.class, null);
        mCurrentTripId = null;
    }

    /**
     * Get the current tracking status.
     *
     * @return true if a trip is being tracked, false otherwise.
     */
    public boolean isTracking() {
        return mIsTracking;
    }

    /**
     * Get the current tracked trip ID.
     *
     * @return a trip ID if a trip is being tracked, null otherwise.
     */
    public String getCurrentTripId() {
        return mCurrentTripId;
    }

    /**
     * Sets the gateway URL used for uploading trip data.
     *
     * @param url the URL of an implementation of the TEX Gateway.
     */
    private void setGatewayUrl(String url) {
        mServerUrl = url;
        Bundle bundle = new Bundle();
        bundle.putString("com.dalnetix.dil.tex.sdk.SERVER_URL", url);
        sendActionToService(UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_SERVER_URL", bundle);
    }

    /**
     * Sets the stressed capture rate.
     *
     * @param stressedCaptureRate is the interval capture rate used by TEX when driving is
     *                            considerably stressful e.g. speeding.
     */
    public void setStressedCaptureRate(int stressedCaptureRate) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.dalnetix.dil.tex.sdk.STRESSED_CAPTURE_RATE", stressedCaptureRate);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.SET_STRESSED_CAPTURE_RATE", bundle);
    }

    /**
     * Sets the normal capture rate.
     *
     * @param normalCaptureRate is the interval capture rate used by TEX during normal driving.
     */
    public void setNormalCaptureRate(int normalCaptureRate) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.dalnetix.dil.tex.sdk.NORMAL_CAPTURE_RATE", normalCaptureRate);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.SET_NORMAL_UPLOAD_RATE", bundle);
    }

    /**
     * Sets the user identification.
     *
     * @param uid is a unique user identifier.
     */
    public void setUserId(String uid) {
        Bundle bundle = new Bundle();
        bundle.putString("com.dalnetix.dil.tex.sdk.UID", uid);
        sendActionToService(UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_UID", bundle);
    }

    /**
     * Sets the application name.
     *
     * @param appName is the name if the application.
     */
    public void setAppName(String appName) {
        Bundle bundle = new Bundle();
        bundle.putString("com.dalnetix.dil.tex.sdk.APP_NAME", appName);
        sendActionToService(UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_APP_NAME", bundle);
    }

    /**
     * Sets the minimum number of tracking data points to capture before it is uploaded.
     *
     * @param minDataPoints is the minimum number of data points.
     */
    public void setMinDataPoints(int minDataPoints) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.dalnetix.dil.tex.sdk.MIN_PACKET_SIZE", minDataPoints);
        sendActionToService(UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_MIN_PACKET_SIZE", bundle);
    }

    /**
     * Sets the maximum number of tracking data points to capture before it is uploaded.
     *
     * @param maxDataPoints is the maximum number of data points.
     */
    public void setMaxDataPoints(int maxDataPoints) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.dalnetix.dil.tex.sdk.MAX_PACKET_SIZE", maxDataPoints);
        sendActionToService(UploaderService.class, "com.dalnetix.dil.tex.sdk.SET_MAX_PACKET_SIZE", bundle);
    }

    /*
     * Thresholds used by the collector to detect trip events.
     */
    public void setAccelerationEventThreshold(float threshold) {
        Bundle bundle = new Bundle();
        bundle.putFloat("com.dalnetix.dil.tex.sdk.ACCELERATION_THRESHOLD", threshold);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.SET_ACCELERATION_THRESHOLD", bundle);
    }

    public void setRotationEventThreshold(float threshold) {
        Bundle bundle = new Bundle();
        bundle.putFloat("com.dalnetix.dil.tex.sdk.ROTATION_THRESHOLD", threshold);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.SET_ROTATION_THRESHOLD", bundle);
    }

    public void setSpeedEventThresholds(float[] thresholds) {
        Bundle bundle = new Bundle();
        bundle.putFloatArray("com.dalnetix.dil.tex.sdk.SPEED_THRESHOLDS", thresholds);
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.SET_SPEED_THRESHOLDS", bundle);
    }

    /**
     * Start uploading the tracked trip data.
     */
    public void uploadBuffer() {
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.UPLOAD_BUFFER");
    }

    /**
     * Instantly trigger the event detection mechanism.
     */
    public void triggerEvent() {
        sendActionToService(CollectorService.class, "com.dalnetix.dil.tex.sdk.TRIGGER_EVENT");
    }

    /**
     * Returns the trip routes provided by the gateway.
     *
     * @param delegate is notified of the results or error that occured.
     */
    public void fetchRoutes(final RequestCompletionDelegate delegate) {
        // Each call gets a new thread. onSuccess and onError run on that thread, not the main
        // thread, so UI work must be posted back.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(mServerUrl + "/routes");
                    ObjectMapper mapper = new ObjectMapper();
                    // The body must be a JSON object. An array or malformed body ends up in
                    // onError.
                    Map<String, Object> result = mapper.readValue(url,
                            new TypeReference<Map<String, Object>>() {
                            });
                    delegate.onSuccess(result);
                } catch (Exception e) {
                    // Bad URLs, network and parse failures all land here. So does an exception
                    // thrown by onSuccess itself, which then also gets onError.
                    e.printStackTrace();
                    delegate.onError(e);
                }
            }
        }.start();
    }

    /**
     * Returns a trip's score.
     *
     * @param tripId the trip ID of the trip to retrieve the score of.
     * @param delegate is notified of the score or error that occured.
     */
    public void fetchScore(final String tripId, final RequestCompletionDelegate delegate) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // String.valueOf turns a null tripId into "null". The encoding is UTF-8 form
                    // style, e.g. "a b&c" becomes "a+b%26c".
                    URL url = new URL(mServerUrl + "/score?trip_id="
                            + URLEncoder.encode(String.valueOf(tripId), "UTF-8"));
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> result = mapper.readValue(url,
                            new TypeReference<Map<String, Object>>() {
                            });
                    delegate.onSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    delegate.onError(e);
                }
            }
        }.start();
    }

    /**
     * Overload for actions with no extras.
     */
    private void sendActionToService(Class clazz, String action) {
        sendActionToService(clazz, action, null);
    }

    private void sendActionToService(Class clazz, String action, Bundle extras) {
        ServiceMessager.sendActionToService(mContext, clazz, action, extras);
    }
}
