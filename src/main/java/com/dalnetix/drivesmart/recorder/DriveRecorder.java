/*
 * Holds the state of one drive being recorded: it sums the distance between fixes, logs every fix
 * and every completed event through DataLogger, and passes fixes and accelerometer samples to
 * DriveRecorderEventRefinement. Fixes and samples arrive during the drive, then stop is called
 * once; it closes the event still open and builds the Trip with distance, dates and scores.
 */
package com.dalnetix.drivesmart.recorder;

import android.location.Location;
import android.os.SystemClock;

import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.eventRefinement.ScoreThresholds;

import java.util.Date;

/**
 * One drive being recorded: its distance, time, route and event files, and the refinement that
 * finds its events and scores.
 */
public class DriveRecorder {

    /** Ordinal order matters: a higher ordinal is a stronger warning. */
    public enum WarningLevel {
        WarningLevelNone, WarningLevelLow, WarningLevelMedium, WarningLevelHigh
    }

    public enum WarningType {
        WarningTypeNone, WarningTypeAcceleration, WarningTypeBrake, WarningTypeTurn
    }

    /**
     * Wall-clock start names the files and dates the trip; the duration uses elapsedRealtime
     * instead, so clock changes during the drive do not alter it.
     */
    private final Date startDate = new Date();
    private final long startTime = SystemClock.elapsedRealtime();
    private long endTime;
    /**
     * startDate is declared above, so it is already set when this initializer runs.
     */
    private final DataLogger dataLogger = new DataLogger(startDate);
    private final DriveRecorderEventRefinement refinement;
    private Location lastLocation;
    private double distance;

    public DriveRecorder(ScoreThresholds thresholds) {
        refinement = new DriveRecorderEventRefinement(thresholds);
    }

    /** @return the event this fix completes, or null */
    public DriveRecorderEventRefinement.Event onLocationChanged(Location location) {
        if (lastLocation != null) {
            // Metres between consecutive fixes; the first fix adds nothing.
            distance += lastLocation.distanceTo(location);
        }
        lastLocation = location;
        dataLogger.logPoint(location);
        // The distance passed already includes the leg ending at this fix.
        return logEvent(refinement.onLocationChanged(location, distance));
    }

    public void onSensorChanged(float[] values) {
        refinement.onSensorChanged(values);
    }

    /** Milliseconds since the drive began, up to its end once stopped. */
    public long getTime() {
        // endTime 0 means still running. E.g. started at elapsed 10000 and stopped at 70000 gives
        // 60000 ms.
        return (endTime == 0 ? SystemClock.elapsedRealtime() : endTime) - startTime;
    }

    public Trip stop() {
        endTime = SystemClock.elapsedRealtime();
        // The open event must be closed before applyScores, or its penalty would be missing from
        // the scores.
        logEvent(refinement.finish());
        Trip trip = new Trip();
        trip.setStartDate(startDate);
        // The end date is start plus the measured duration, not the wall clock at stop.
        trip.setEndDate(new Date(startDate.getTime() + getTime()));
        trip.setTotalDistance(distance);
        refinement.applyScores(trip);
        return trip;
    }

    private DriveRecorderEventRefinement.Event logEvent(DriveRecorderEventRefinement.Event event) {
        if (event != null) {
            dataLogger.logEvent(event);
        }
        return event;
    }
}
