/*
 * Keeps per-drive state between fixes: a low-pass gravity estimate and the peak linear force from
 * accelerometer samples, the previous fix, one pending event that later fixes may extend, and
 * running penalties per category. Each fix classifies the change since the previous fix, picks a
 * force, and then extends, starts or closes the pending event; a closed event is returned to the
 * caller and its penalty added. finish must be called at the end so the last open event counts,
 * and applyScores after it turns the penalties into scores.
 */
package com.dalnetix.drivesmart.recorder;

import android.hardware.SensorManager;
import android.location.Location;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningLevel;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningType;
import com.dalnetix.drivesmart.recorder.eventRefinement.RefinementConfiguration;
import com.dalnetix.drivesmart.recorder.eventRefinement.ScoreThresholds;
import com.dalnetix.drivesmart.util.UtilsAlgorithm;

/**
 * Turns GPS fixes and accelerometer samples into acceleration, braking and turn events, and the
 * events into the trip's scores.
 *
 * Events: between two fixes the GPS tells the manoeuvre (speed up by at least
 * SPEED_DIFFERENCE_THRESHOLD km/h per second: acceleration; down by at least
 * BRAKING_DIFFERENCE_THRESHOLD km/h per second: braking; heading change of at least
 * TURNING_DEGREE_THRESHOLD degrees per second: turn), at or above Config.MIN_SPEED unless
 * Config.DISABLE_MIN_SPEED. Its force is the accelerometer's peak (gravity filtered out) since the
 * previous fix, or the force the GPS change itself gives when no sample came. Forces are scaled by
 * EVENT_FORCE_MULTIPLIER: below FORCE_THRESHOLD it is no event, from FREE_MOVEMENT_THRESHOLD on the
 * phone itself was moved and it is dropped. Fixes of the same manoeuvre less than
 * EVENT_TIME_THRESHOLD seconds apart make one event with the highest force. The level comes from
 * UtilsAlgorithm.checkLevelForAcceleration.
 *
 * Scores: each category (acceleration, braking, turns) starts at 100 and loses, per event,
 * WARNING_LEVEL_SCORE_ARRAY at the level's index (Low 5, Medium 15, High 30), never below 0. The
 * global score is the sum of the three (0..300).
 */
public class DriveRecorderEventRefinement {

    public interface BeginDriveListener {
        void beginDrive();
        void stopDrive();
        void saveTrip(Trip trip);
    }

    /** One event of the drive, as the events file keeps it. */
    public static class Event {
        int eventType;
        WarningType type;
        WarningLevel level;
        double force;
        double latitude;
        double longitude;
        double speed;
        double distance;
        long time;
        long lastTime;
    }

    /**
     * Each sample moves the gravity estimate 20% toward the raw reading.
     */
    private static final float GRAVITY_FILTER = 0.8f;

    private final ScoreThresholds thresholds;

    private float[] gravity;
    private double peakForce;
    private boolean sensorSeen;

    private Location lastLocation;
    private Event pending;

    private float penaltyAcceleration;
    private float penaltyBraking;
    private float penaltyTurns;

    public DriveRecorderEventRefinement(ScoreThresholds thresholds) {
        this.thresholds = thresholds;
    }

    /** An accelerometer sample in m/s2, gravity included. */
    public void onSensorChanged(float[] values) {
        if (gravity == null) {
            // The first sample seeds the estimate, so it yields zero linear force.
            gravity = values.clone();
        }
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            // E.g. gravity z 9.8 and reading 11.8: new gravity 0.8*9.8 + 0.2*11.8 = 10.2, linear
            // part 1.6 m/s2.
            gravity[i] = GRAVITY_FILTER * gravity[i] + (1 - GRAVITY_FILTER) * values[i];
            double linear = values[i] - gravity[i];
            sum += linear * linear;
        }
        // Magnitude in m/s2 divided by standard gravity gives g; only the maximum since the last
        // fix is kept.
        peakForce = Math.max(peakForce, Math.sqrt(sum) / SensorManager.GRAVITY_EARTH);
        sensorSeen = true;
    }

    /**
     * @param distance metres driven up to this fix
     * @return the event that this fix completes, or null
     */
    public Event onLocationChanged(Location location, double distance) {
        Event finished = null;
        // A stale pending event is closed before this fix is looked at, so the same manoeuvre
        // after a gap starts a new event. The threshold is in seconds, fix times in milliseconds.
        if (pending != null && location.getTime() - pending.lastTime > RefinementConfiguration.EVENT_TIME_THRESHOLD * 1000L) {
            finished = close();
        }

        Location previous = lastLocation;
        lastLocation = location;
        // The first fix, or one not later than the previous, gives dt 0: no event, but the peak is
        // still reset below.
        double dt = previous == null ? 0 : (location.getTime() - previous.getTime()) / 1000.0;
        if (dt > 0) {
            // The higher speed of the two fixes, in m/s, decides the minimum-speed check.
            double speed = Math.max(previous.getSpeed(), location.getSpeed());
            int eventType = getEventType(previous, location, dt);
            if (eventType != Constants.EVENT_TYPE_NONE && (Config.DISABLE_MIN_SPEED || speed >= Config.MIN_SPEED)) {
                // sensorSeen, not peakForce > 0, chooses the source, so small sensor readings are
                // not replaced by the GPS estimate.
                double force = sensorSeen ? peakForce : getGpsForce(eventType, previous, location, dt);
                double scaled = force * RefinementConfiguration.EVENT_FORCE_MULTIPLIER;
                if (scaled >= RefinementConfiguration.FORCE_THRESHOLD && scaled < RefinementConfiguration.FREE_MOVEMENT_THRESHOLD) {
                    // Left and right turns have different codes, so changing direction closes one
                    // event and opens another. Extending always moves lastTime forward but
                    // replaces position and level only when the force is higher.
                    if (pending != null && pending.eventType == eventType) {
                        pending.lastTime = location.getTime();
                        if (force > pending.force) {
                            setForce(pending, force, location, speed, distance);
                        }
                    } else {
                        if (pending != null) {
                            // If a stale event was closed above, pending is already null here, so
                            // at most one event is returned per fix.
                            finished = close();
                        }
                        pending = new Event();
                        pending.eventType = eventType;
                        pending.type = UtilsAlgorithm.getWarningTypeByNewAlgorithm(eventType);
                        pending.lastTime = location.getTime();
                        setForce(pending, force, location, speed, distance);
                    }
                }
            }
        }
        // Reset on every fix, event or not, so the next peak covers only samples after this fix.
        peakForce = 0;
        sensorSeen = false;
        return finished;
    }

    /** Closes the event still open at the end of the drive; null if none. */
    public Event finish() {
        return pending == null ? null : close();
    }

    public void applyScores(Trip trip) {
        // E.g. braking events Medium, Medium, High cost 15 + 15 + 30 = 60 and give 40; over 100
        // gives 0.
        double acceleration = Math.max(0, 100 - penaltyAcceleration);
        double braking = Math.max(0, 100 - penaltyBraking);
        double turns = Math.max(0, 100 - penaltyTurns);
        trip.setScoreAcceleration(acceleration);
        trip.setScoreBraking(braking);
        trip.setScoreTurns(turns);
        trip.setScoreGlobal(acceleration + braking + turns);
    }

    private void setForce(Event event, double force, Location location, double speed, double distance) {
        event.force = force;
        event.level = UtilsAlgorithm.checkLevelForAcceleration(force, thresholds);
        event.latitude = location.getLatitude();
        event.longitude = location.getLongitude();
        event.speed = speed;
        event.distance = distance;
        event.time = location.getTime();
    }

    private Event close() {
        Event event = pending;
        pending = null;
        float penalty = getPenalty(event.level);
        // A type outside the three categories closes without a penalty.
        switch (event.type) {
            case WarningTypeAcceleration:
                penaltyAcceleration += penalty;
                break;
            case WarningTypeBrake:
                penaltyBraking += penalty;
                break;
            case WarningTypeTurn:
                penaltyTurns += penalty;
                break;
            default:
                break;
        }
        return event;
    }

    /**
     * WarningLevelNone costs nothing.
     */
    private static float getPenalty(WarningLevel level) {
        switch (level) {
            case WarningLevelHigh:
                return Constants.WARNING_LEVEL_SCORE_ARRAY[Constants.WARNING_LEVEL_HIGH_INDEX];
            case WarningLevelMedium:
                return Constants.WARNING_LEVEL_SCORE_ARRAY[Constants.WARNING_LEVEL_MEDIUM_INDEX];
            case WarningLevelLow:
                return Constants.WARNING_LEVEL_SCORE_ARRAY[Constants.WARNING_LEVEL_LOW_INDEX];
            default:
                return 0;
        }
    }

    private static int getEventType(Location previous, Location location, double dt) {
        // Speeds are m/s; times 3.6 over dt gives km/h per second. E.g. 10 to 13 m/s in 1 s is
        // 10.8. Acceleration is checked before braking and both before turns, so a fix that speeds
        // up while turning counts as acceleration.
        double speedChange = (location.getSpeed() - previous.getSpeed()) * 3.6 / dt;
        if (speedChange >= RefinementConfiguration.SPEED_DIFFERENCE_THRESHOLD) {
            return Constants.EVENT_TYPE_ACCELERATION;
        }
        if (-speedChange >= RefinementConfiguration.BRAKING_DIFFERENCE_THRESHOLD) {
            return Constants.EVENT_TYPE_BRAKING;
        }
        double turn = getHeadingChange(previous, location) / dt;
        if (Math.abs(turn) >= RefinementConfiguration.TURNING_DEGREE_THRESHOLD) {
            return turn > 0 ? Constants.EVENT_TYPE_TURNING_RIGHT : Constants.EVENT_TYPE_TURNING_LEFT;
        }
        return Constants.EVENT_TYPE_NONE;
    }

    /** Signed heading change in degrees, -180..180, positive clockwise. */
    private static double getHeadingChange(Location previous, Location location) {
        // Bearings are 0..360 degrees. E.g. 350 then 10 gives -340, wrapped to +20: a right turn
        // across north.
        double change = location.getBearing() - previous.getBearing();
        if (change > 180) {
            change -= 360;
        } else if (change < -180) {
            change += 360;
        }
        return change;
    }

    /** Force in g that the GPS change alone gives. */
    private static double getGpsForce(int eventType, Location previous, Location location, double dt) {
        // Lateral force is speed times turn rate: 15 m/s turning 20 degrees in 1 s gives 15 *
        // 0.349 = 5.24 m/s2, about 0.53 g.
        if (eventType == Constants.EVENT_TYPE_TURNING_LEFT || eventType == Constants.EVENT_TYPE_TURNING_RIGHT) {
            double speed = (previous.getSpeed() + location.getSpeed()) / 2;
            return speed * Math.toRadians(Math.abs(getHeadingChange(previous, location))) / dt / SensorManager.GRAVITY_EARTH;
        }
        // Along the road the force is the speed change per second in g.
        return Math.abs(location.getSpeed() - previous.getSpeed()) / dt / SensorManager.GRAVITY_EARTH;
    }
}
