/*
 * Records each GPS fix as a FixLocation row plus a ProcessingQueue row for the current trip, and
 * reports upward crossings of configured speed thresholds to the delegate. The anonymous listener
 * does all the work once enableTracking(true) registers it. The last seen speed stays in
 * mPreviousSpeed, which MotionTracker reads through getPreviousSpeed to decide whether to raise
 * its own events.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalnetix.dil.tex.sdk.service.AxaService;
import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.sql.SQLException;

/**
 * This class implements the location tracker model
 *
 */
public class LocationTracker {

    /**
     * An empty array means no speed event can fire until setSpeedThresholds supplies values.
     */
    private static final float[] DEFAULT_SPEED_THRESHOLDS = new float[]{};

    private float[] mSpeedThresholds = DEFAULT_SPEED_THRESHOLDS;
    private float mPreviousSpeed = 0;
    private LocationManager mLocationManager;

    private AxaService.TrackerDelegate mDelegate;

    private AxaDataSqliteHelper mDatabaseHelper;
    private CollectorService mContext;

    private LocationListener mStandardLocationListener = new LocationListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLocationChanged(Location location) {
            boolean event = false;

            // With no delegate the threshold test is skipped, but the speed is still recorded
            // below, so crossings are measured from the latest fix whenever a delegate is set
            // later.
            if (LocationTracker.this.mDelegate != null) {
                if (LocationTracker.wentOverSpeedThreshold(location.getSpeed(), LocationTracker.this.mPreviousSpeed,
                        LocationTracker.this.mSpeedThresholds)) {
                    LocationTracker.this.mDelegate.onEventDetected(Event.SPEED);
                    event = true;
                }
            }

            // Stored only after the test, so the comparison always uses the speed of the fix
            // before this one.
            LocationTracker.this.mPreviousSpeed = location.getSpeed();
            try {
                FixLocation fixLocation = new FixLocation(LocationTracker.this.mContext.getCurrentTrip(), location, event);
                ProcessingQueue processingQueue = new ProcessingQueue(fixLocation.timestamp, LocationTracker.this.mContext.getCurrentTrip());
                processingQueue.location = fixLocation;
                // The fix is written before the queue row so it already has its generated id when
                // the row that refers to it is stored. On SQLException the fix is only logged and
                // is lost.
                LocationTracker.this.mDatabaseHelper.getLocationDao().create(fixLocation);
                LocationTracker.this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle bundle) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Location tracker constructor
     *
     * @param ctx            application context to fetch system services
     * @param databaseHelper database helper
     */
    public LocationTracker(CollectorService ctx, AxaDataSqliteHelper databaseHelper) {
        this.mContext = ctx;
        this.mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
        this.mDatabaseHelper = databaseHelper;
    }

    /**
     * Retrieves the previous GPS speed
     *
     * @return speed in m/s
     */
    public float getPreviousSpeed() {
        return this.mPreviousSpeed;
    }

    /**
     * Enables capture of GPS location
     *
     * @param track true to enable capture
     */
    public void enableTracking(boolean track) {
        // Zero minimum time and zero minimum distance ask the GPS provider for every fix it
        // produces.
        if (track)
            this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.mStandardLocationListener);
        else {
            this.mLocationManager.removeUpdates(this.mStandardLocationListener);
            // Reset so the first fix after re-enabling is compared against 0 and can fire a
            // crossing straight away.
            mPreviousSpeed = 0;
        }
    }

    /**
     * Sets speed thresholds to trigger speed events
     *
     * @param speedThresholds speeds in m/s to trigger events
     */
    public void setSpeedThresholds(float[] speedThresholds) {
        // If any value is zero or negative, the whole array is rejected and the previous
        // thresholds stay in force.
        for (float threshold : speedThresholds)
            if (threshold <= 0) return;
        this.mSpeedThresholds = speedThresholds;
    }

    /**
     * Assigns a delegate to communicate event detection to a parent component
     *
     * @param delegate delegate instance
     */
    public void setDelegate(AxaService.TrackerDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * True only for an upward crossing: the previous speed is below a threshold and the current
     * one is at or above it. With thresholds {10, 20}, going from 8 to 12 m/s crosses 10 and
     * returns true, while 12 to 15 or 25 to 5 returns false.
     */
    private static boolean wentOverSpeedThreshold(float speed, float previousSpeed, float[] thresholds) {
        boolean overThreshold = false;

        for (float threshold : thresholds)
            if (previousSpeed < threshold && speed >= threshold) {
                overThreshold = true;
                break;
            }

        return overThreshold;
    }
}
