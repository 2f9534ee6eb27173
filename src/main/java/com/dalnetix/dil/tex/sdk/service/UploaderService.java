/*
 * Runs a background loop on a worker thread that drains buffered sensor fixes from a local
 * database and uploads them to a server. Each pass takes the oldest queued row, reads up to the
 * maximum packet size of rows from that row's trip in timestamp order, and groups their fixes into
 * one payload. The payload is serialized to JSON, gzip-compressed and sent with PUT; the sent rows
 * are deleted only on a 204 reply. Failures double a backoff factor that stretches the delay
 * before the next pass. Settings arrive as actions in handleAction and are kept in shared
 * preferences between runs, and the collector's tracking status, received by broadcast, decides
 * whether a small batch of the current trip is held back.
 */
package com.dalnetix.dil.tex.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.model.DataPoint;
import com.dalnetix.dil.tex.sdk.model.FixBattery;
import com.dalnetix.dil.tex.sdk.model.FixLocation;
import com.dalnetix.dil.tex.sdk.model.FixMotionComponent;
import com.dalnetix.dil.tex.sdk.model.FixObd2;
import com.dalnetix.dil.tex.sdk.model.FixTriggeredEvent;
import com.dalnetix.dil.tex.sdk.model.ProcessingQueue;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;
import com.dalnetix.dil.tex.sdk.util.ServiceMessager;
import com.dalnetix.dil.tex.sdk.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UploaderService extends AxaService {

    /**
     * The keys without the SERVICE prefix serve both as the extras read in handleAction and as the
     * shared preference entries, so renaming one changes both the message format and the stored
     * settings.
     */
    public static final String APP_NAME = "com.dalnetix.dil.tex.sdk.APP_NAME";
    public static final String MIN_PACKET_SIZE = "com.dalnetix.dil.tex.sdk.MIN_PACKET_SIZE";
    public static final String MAX_PACKET_SIZE = "com.dalnetix.dil.tex.sdk.MAX_PACKET_SIZE";
    /**
     * Action strings matched in handleAction; each one replaces a single setting.
     */
    public static final String SERVICE_SET_UPLOAD_FREQUENCY = "com.dalnetix.dil.tex.sdk.SET_UPLOAD_FREQUENCY";
    public static final String SERVICE_SET_UID = "com.dalnetix.dil.tex.sdk.SET_UID";
    public static final String SERVICE_SET_APP_NAME = "com.dalnetix.dil.tex.sdk.SET_APP_NAME";
    public static final String SERVICE_SET_MIN_PACKET_SIZE = "com.dalnetix.dil.tex.sdk.SET_MIN_PACKET_SIZE";
    public static final String SERVICE_SET_MAX_PACKET_SIZE = "com.dalnetix.dil.tex.sdk.SET_MAX_PACKET_SIZE";
    public static final String SERVICE_SET_TRIP_ID = "com.dalnetix.dil.tex.sdk.SET_TRIP_ID";

    public static final String SERVICE_SET_SERVER_URL = "com.dalnetix.dil.tex.sdk.SET_SERVER_URL";
    public static final String UPLOAD_FREQUENCY = "com.dalnetix.dil.tex.sdk.UPLOAD_FREQUENCY";
    public static final String SERVER_URL = "com.dalnetix.dil.tex.sdk.SERVER_URL";
    public static final String UID = "com.dalnetix.dil.tex.sdk.UID";
    public static final String UPLOADER_PREFS = "com.dalnetix.dil.tex.sdk.UPLOADER_PREFS";
    public static final String TRIP_ID = "com.dalnetix.dil.tex.sdk.TRIP_ID";
    // Default upload frequency.
    private static final int DEFAULT_UPLOAD_FREQUENCY = 1000;
    // Min number of data points to upload at once.
    private static final int DEFAULT_MIN_PACKET_SIZE = 100;
    // Max number of data points to upload at once.
    private static final int DEFAULT_MAX_PACKET_SIZE = 700;
    // Max backoff when failing to send with server.
    private static final int DEFAULT_BACKOFF_FACTOR_MAX = 60;
    private AxaDataSqliteHelper mDatabaseHelper;
    private String mUid = null;
    private String mAppName = null;
    private String mServerUrl = null;
    private String mTripId = null;
    /**
     * Base delay between passes in milliseconds; the real delay is this times mBackoffFactor, so
     * 1000 with a factor of 8 waits 8 seconds.
     */
    private long mUploadFrequency = DEFAULT_UPLOAD_FREQUENCY;
    private int mMinDataPoints = DEFAULT_MIN_PACKET_SIZE;
    private int mMaxDataPoints = DEFAULT_MAX_PACKET_SIZE;
    private Looper mLooper;
    private Handler mHandler;
    private Runnable mUploadRunnable;
    /**
     * Multiplier on the upload delay: reset to 1 after a success and doubled after each failure,
     * capped at 60.
     */
    private volatile long mBackoffFactor = 1;
    // Last tracking status reported by the collector service; while it is tracking, the service
    // waits for more data of the current trip instead of stopping.
    private boolean mCollectorTracking;
    // Kept so that onDestroy can unregister it.
    private BroadcastReceiver mStatusReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabaseHelper = new AxaDataSqliteHelper(this);

        // The receiver is registered before the status request below is sent, so the reply cannot
        // be missed; Boolean.valueOf yields true only for the text "true", ignoring case, and
        // false for a missing extra.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCollectorTracking = Boolean.valueOf(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.dalnetix.dil.tex.sdk.GET_STATUS"));
        // Asks the collector for its status so mCollectorTracking is set before the first pass
        // decides whether to wait.
        ServiceMessager.sendActionToService(getApplicationContext(), CollectorService.class,
                "com.dalnetix.dil.tex.sdk.GET_STATUS", null);

        // Loads stored settings before scheduling, so the first delay already uses the stored
        // frequency.
        loadParameters();

        // Every upload pass runs on this thread's looper, keeping network and database work off
        // the main thread.
        HandlerThread thread = new HandlerThread(getClass().getName() + ":WorkerThread");
        thread.start();

        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper, null);
        mUploadRunnable = new Runnable() {
            @Override
            public void run() {
                startUploadBufferedData();
            }
        };
        // The first pass runs after one delay; each pass then schedules the next.
        scheduleNewUpload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service if it is killed; onCreate then reloads the
        // persisted settings.
        return START_STICKY;
    }

    @Override
    protected void handleAction(String action, Bundle intentExtras) {
        if (UploaderService.SERVICE_SET_UPLOAD_FREQUENCY.equals(action)) {
            // A missing extra reads as 0, so only positive values replace the frequency; the
            // change takes effect when the next pass is scheduled.
            long frequency = intentExtras.getLong(UPLOAD_FREQUENCY);
            if (frequency > 0) {
                mUploadFrequency = frequency;
            }
        } else if (UploaderService.SERVICE_SET_SERVER_URL.equals(action)) {
            // The given base URL gets "/data" appended, so callers pass the server root rather
            // than the endpoint.
            mServerUrl = intentExtras.getString(SERVER_URL) + "/data";
            Log.v(getLogTag(), "Setting server URL to " + mServerUrl);
        } else if (UploaderService.SERVICE_SET_UID.equals(action)) {
            mUid = intentExtras.getString(UID);
        } else if (UploaderService.SERVICE_SET_APP_NAME.equals(action)) {
            mAppName = intentExtras.getString(APP_NAME);
        } else if (UploaderService.SERVICE_SET_TRIP_ID.equals(action)) {
            mTripId = intentExtras.getString(TRIP_ID);
        } else if (UploaderService.SERVICE_SET_MIN_PACKET_SIZE.equals(action)) {
            // A missing or non-positive size is ignored and the current minimum stays.
            if (intentExtras.getInt(MIN_PACKET_SIZE) > 0) {
                mMinDataPoints = intentExtras.getInt(MIN_PACKET_SIZE);
            }
        } else if (UploaderService.SERVICE_SET_MAX_PACKET_SIZE.equals(action)) {
            int maxDP = intentExtras.getInt(MAX_PACKET_SIZE);
            // Only sizes from 1 to 999 are accepted; this bound is not checked against the
            // minimum.
            if (maxDP < 1000 && maxDP > 0) {
                mMaxDataPoints = intentExtras.getInt(MAX_PACKET_SIZE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending upload so that no pass starts after teardown, then ends the upload
        // thread and the status receiver, which would otherwise outlive this instance.
        mHandler.removeCallbacks(mUploadRunnable);
        // Quitting the looper ends the worker thread and discards any message still queued on it.
        mLooper.quit();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStatusReceiver);
        // Saves settings changed through actions so a restarted service picks them up.
        persistParameters();
    }

    @Override
    protected String getLogTag() {
        return "DataHandlerUploader";
    }

    private void scheduleNewUpload() {
        // Uses long arithmetic; for example, 1000 ms times a factor of 4 posts the next pass 4000
        // ms later.
        mHandler.postDelayed(mUploadRunnable,
                mUploadFrequency * mBackoffFactor);
    }

    private void startUploadBufferedData() {

        try {
            // The oldest row across all trips picks which trip this pass serves, so older trips
            // drain before newer ones.
            ProcessingQueue firstProcessingQueue = mDatabaseHelper.getProcessingQueueDao().queryBuilder().
                    orderBy("timestamp", true).queryForFirst();
            // With an empty queue the service stops and saves settings; returning here also skips
            // the final reschedule, which ends the loop.
            if (firstProcessingQueue == null) {
                this.stopSelf();
                persistParameters();
                return;
            }
            String tripId = firstProcessingQueue.tripId;
            // A null mTripId makes this false, so the row's trip is treated as finished and sent
            // regardless of batch size.
            boolean isCurrentTrip = firstProcessingQueue.tripId.equals(mTripId);
            Log.v(getLogTag(),"Process trip: " + tripId + ", isCurrentTrip: " + isCurrentTrip);

            QueryBuilder<ProcessingQueue, Integer> queryBuilder = mDatabaseHelper.getProcessingQueueDao().queryBuilder();
            // Up to mMaxDataPoints rows of that trip, oldest first, make up one packet.
            PreparedQuery<ProcessingQueue> preparedQuery =
                    queryBuilder.
                            limit(new Long(mMaxDataPoints)).orderBy("timestamp", true).
                            where().eq("tripId", tripId).
                            prepare();
            List<ProcessingQueue> processingQueue = mDatabaseHelper.getProcessingQueueDao().query(preparedQuery);

            Log.v(getLogTag(), "Queried " + processingQueue.size() + " data in the processing queue");
            // A small batch of the current trip waits while the collector is tracking. The status
            // request is answered asynchronously, so this check uses the previous reply. When
            // tracking has stopped, a non-empty partial batch falls through and is sent. For
            // example, with a minimum of 100 and 40 rows, a tracking collector means another wait,
            // and a stopped one means the 40 rows are sent.
            if ( isCurrentTrip && processingQueue.size() < mMinDataPoints) {
                ServiceMessager.sendActionToService(getApplicationContext(), CollectorService.class,
                        "com.dalnetix.dil.tex.sdk.GET_STATUS", null);
                if ( !mCollectorTracking ) {
                    if ( processingQueue.size() == 0 ) { // what if collector is no more tracking and remaining data needs to be uploaded
                        this.stopSelf();
                        persistParameters();
                        Log.i(getLogTag(),"Stopping");
                        return;
                    }
                } else {
                    scheduleNewUpload();
                    return;
                }
            }

            // A row may carry several fix types, and each non-null one goes into its own list, so
            // one row can feed more than one list.
            List<FixLocation> locations = new ArrayList<FixLocation>();
            List<FixMotionComponent> motions = new ArrayList<FixMotionComponent>();
            List<FixTriggeredEvent> triggered = new ArrayList<FixTriggeredEvent>();
            List<FixObd2> obd2 = new ArrayList<FixObd2>();
            List<FixBattery> batteries = new ArrayList<FixBattery>();
            for (ProcessingQueue fixData : processingQueue) {
                if (fixData.location != null) {
                    locations.add(fixData.location);
                }
                if (fixData.motion != null) {
                    motions.add(fixData.motion);
                }
                if (fixData.event != null) {
                    triggered.add(fixData.event);
                }
                if (fixData.obd2 != null) {
                    obd2.add(fixData.obd2);
                }
                if (fixData.battery != null) {
                    batteries.add(fixData.battery);
                }
            }
            DataPoint dataPoint = new DataPoint(this, mUid, mAppName, tripId, locations, motions, obd2, triggered, batteries);

            // Field visibility ANY serializes fields directly, including private ones, and
            // NON_EMPTY omits null values and empty lists from the JSON.
            ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
            String dataExport = mapper.writeValueAsString(dataPoint);

            Log.d(getLogTag(), "Sending: " + dataPoint);
            boolean success = sendData(dataExport);
            // Fixes are deleted before the queue rows that hold them; on failure nothing is
            // deleted, so the same rows are retried on the next pass. The logged delay already
            // uses the factor doubled in sendData.
            if (success) {
                mDatabaseHelper.getLocationDao().delete(locations);
                mDatabaseHelper.getMotionDao().delete(motions);
                mDatabaseHelper.getTriggeredDao().delete(triggered);
                mDatabaseHelper.getObd2Dao().delete(obd2);
                mDatabaseHelper.getBatteryDao().delete(batteries);
                mDatabaseHelper.getProcessingQueueDao().delete(processingQueue);
            } else {
                Log.w(getLogTag(), "Failed to send data, will try later, set backoff to " + (mUploadFrequency * mBackoffFactor / 1000) + "s");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Reached after a send, a failed send or a caught exception, which keeps the loop going.
        scheduleNewUpload();
    }

    /**
     * Returns true only on a 204 No Content reply; any other status, including 200, counts as a
     * failure and raises the backoff.
     */
    private boolean sendData(String data) {
        boolean success = false;

        // Make sure server URL is set
        if (mServerUrl == null) {
            Log.e(getLogTag(),"The server URL is not set." );
            return success;
        }
        URL url = null;
        try {
            url = new URL(mServerUrl);
        } catch (MalformedURLException e) {
            Log.e(getLogTag(), "The server URL is malformed." );
            return success;
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The body is written as the compressed bytes of the JSON, and this header declares
            // that encoding to the server.
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.connect();
            urlConnection.getOutputStream().write(StringUtils.compress(data));
            urlConnection.getOutputStream().close();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                Log.w(getLogTag(), "Error: " + urlConnection.getResponseCode());
                updateBackoffForOutcome(false);
            } else {
                Log.d(getLogTag(), "Success");
                success = true;
                updateBackoffForOutcome(true);
            }
        } catch (EOFException e) {
            Log.d(getLogTag(), "EOFError for getResponseCode()");
            updateBackoffForOutcome(false);
        } catch (ConnectException e) {
            Log.d(getLogTag(), "ConnectException for getResponseCode()");
            updateBackoffForOutcome(false);
        } catch (IOException e) {
            Log.d(getLogTag(), "IOException", e);
            updateBackoffForOutcome(false);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return success;
    }

    /**
     * Example: a factor of 16 fails and becomes 32, fails again and becomes min(60, 64) = 60, and
     * stays there; a success resets it to 1, so the longest delay is 60 times the frequency.
     */
    private void updateBackoffForOutcome(boolean success) {
        if (success) {
            mBackoffFactor = 1;
        } else {
            mBackoffFactor = Math.min(DEFAULT_BACKOFF_FACTOR_MAX, mBackoffFactor*2);
        }
    }

    /**
     * Missing entries fall back to the defaults, or to null for strings; runs in onCreate before
     * the first pass is scheduled.
     */
    private void loadParameters() {
        SharedPreferences settings = getSharedPreferences(UPLOADER_PREFS, Context.MODE_PRIVATE);
        mServerUrl = settings.getString(SERVER_URL, null);
        mUid = settings.getString(UID, null);
        mAppName = settings.getString(APP_NAME, null);
        mTripId = settings.getString(TRIP_ID, null);
        mUploadFrequency = settings.getLong(UPLOAD_FREQUENCY, DEFAULT_UPLOAD_FREQUENCY);
        mMinDataPoints = settings.getInt(MIN_PACKET_SIZE, DEFAULT_MIN_PACKET_SIZE);
        mMaxDataPoints = settings.getInt(MAX_PACKET_SIZE, DEFAULT_MAX_PACKET_SIZE);
    }

    private void persistParameters() {
        SharedPreferences.Editor editor = getSharedPreferences(UPLOADER_PREFS, Context.MODE_PRIVATE).edit();
        // apply writes in the background. A null string removes its key, so loadParameters reads
        // it back as null.
        editor.putString(SERVER_URL, mServerUrl).putString(UID, mUid)
                .putString(APP_NAME, mAppName).putString(TRIP_ID, mTripId)
                .putLong(UPLOAD_FREQUENCY, mUploadFrequency)
                .putInt(MIN_PACKET_SIZE, mMinDataPoints)
                .putInt(MAX_PACKET_SIZE, mMaxDataPoints)
                .apply();
    }
}
