/*
 * Checks the recorder's rules directly, apart from the last test. UtilsAlgorithm maps a g-force to
 * a WarningLevel, using either its fixed bands or a ScoreThresholds pair, and maps a numeric code
 * to a WarningType. DriveRecorderEventRefinement takes Location fixes together with a running
 * second argument. It returns an Event only once a manoeuvre is closed, and at the end it writes
 * category scores into a Trip. checkValidTrip is tested against a live DrivingService: the elapsed
 * time comes from the running session, while distance and global score come from the Trip passed
 * in.
 */
package com.dalnetix.drivesmart.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningLevel;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningType;
import com.dalnetix.drivesmart.recorder.DriveRecorderEventRefinement.Event;
import com.dalnetix.drivesmart.recorder.eventRefinement.ScoreThresholds;
import com.dalnetix.drivesmart.util.UtilsAlgorithm;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorder's rules: event level bands, warning types, scores and trip validity. */
@RunWith(RobolectricTestRunner.class)
public class DriveRecorderRulesTest {

    @Test
    public void levelBandsUseTheFixedThresholdsOrTheScoreThresholds() {
        // With no thresholds, the Medium band starts somewhere between 0.59 and 0.61 g, and the
        // High band starts at or below 0.81 g.
        assertEquals(WarningLevel.WarningLevelHigh, UtilsAlgorithm.checkLevelForAcceleration(0.81, null));
        assertEquals(WarningLevel.WarningLevelMedium, UtilsAlgorithm.checkLevelForAcceleration(0.61, null));
        assertEquals(WarningLevel.WarningLevelLow, UtilsAlgorithm.checkLevelForAcceleration(0.59, null));
        assertEquals(WarningLevel.WarningLevelLow, UtilsAlgorithm.checkLevelForAcceleration(0.1, null));
        ScoreThresholds thresholds = new ScoreThresholds(0.3, 0.5);
        // Given thresholds, each value is an inclusive lower bound: 0.3 is already Medium and 0.5
        // is already High.
        assertEquals(WarningLevel.WarningLevelLow, UtilsAlgorithm.checkLevelForAcceleration(0.29, thresholds));
        assertEquals(WarningLevel.WarningLevelMedium, UtilsAlgorithm.checkLevelForAcceleration(0.3, thresholds));
        assertEquals(WarningLevel.WarningLevelHigh, UtilsAlgorithm.checkLevelForAcceleration(0.5, thresholds));

        // The same 0.41 g speed-up is a Low event by the fixed bands and a Medium one by the thresholds.
        assertEquals(WarningLevel.WarningLevelLow, accelerate(null).level);
        assertEquals(WarningLevel.WarningLevelMedium, accelerate(thresholds).level);
    }

    @Test
    public void gpsChangesBecomeTypedEventsThatLowerTheirCategoryScore() {
        // Code 2 is a turn, while 0 and an unknown code such as 9 both give WarningTypeNone.
        assertEquals(WarningType.WarningTypeNone, UtilsAlgorithm.getWarningTypeByNewAlgorithm(0));
        assertEquals(WarningType.WarningTypeTurn, UtilsAlgorithm.getWarningTypeByNewAlgorithm(2));
        assertEquals(WarningType.WarningTypeNone, UtilsAlgorithm.getWarningTypeByNewAlgorithm(9));

        // Null thresholds select the fixed bands, so every level below follows the bands asserted
        // above.
        DriveRecorderEventRefinement refinement = new DriveRecorderEventRefinement(null);
        refinement.onLocationChanged(fix(0, 10, 0), 0);
        // Speeding up from 10 to 14 m/s opens a manoeuvre but returns nothing yet; the 14 passed
        // here is what the acceleration event later reports as its distance.
        assertNull(refinement.onLocationChanged(fix(1, 14, 0), 14));
        // A fix more than 15 s after the manoeuvre closes it: speed up by 4 m/s in a second, 0.41 g.
        Event acceleration = refinement.onLocationChanged(fix(20, 14, 0), 280);
        assertEquals(WarningType.WarningTypeAcceleration, acceleration.type);
        assertEquals(14, acceleration.distance, 0);
        // Brakings 10 s apart (0.45 g, then 0.61 g) make one event at the stronger one's level.
        refinement.onLocationChanged(fix(21, 9.6f, 0), 290);
        // The fix at second 30 keeps 9.6 m/s, so the braking opened at second 21 stays open;
        // dropping 4.4 m/s in one second is about 0.45 g.
        refinement.onLocationChanged(fix(30, 9.6f, 0), 380);
        // Dropping 6 m/s in one second gives 6 / 9.81 ≈ 0.61 g, which the fixed bands rate Medium.
        refinement.onLocationChanged(fix(31, 3.6f, 0), 390);
        // Coming 19 s later, this fix closes the merged braking, and its bearing of 10 degrees is
        // the starting point for the turn.
        Event braking = refinement.onLocationChanged(fix(50, 14, 10), 500);
        assertEquals(WarningType.WarningTypeBrake, braking.type);
        assertEquals(WarningLevel.WarningLevelMedium, braking.level);
        // 30 degrees in a second at 14 m/s, 0.75 g: a Medium turn.
        refinement.onLocationChanged(fix(51, 14, 340), 514);
        // finish() closes the open turn without waiting for a later fix.
        Event turn = refinement.finish();
        assertEquals(WarningType.WarningTypeTurn, turn.type);
        assertEquals(WarningLevel.WarningLevelMedium, turn.level);
        // Below the minimum speed, or a force of moving the phone (over 1.6 g), is no event.
        refinement.onLocationChanged(fix(70, 5, 340), 600);
        refinement.onLocationChanged(fix(71, 0, 340), 600);
        refinement.onLocationChanged(fix(80, 30, 340), 600);
        // Going from 30 to 13 m/s in one second is 17 / 9.81 ≈ 1.73 g, above the 1.6 g limit, so
        // the drop is discarded.
        refinement.onLocationChanged(fix(81, 13, 340), 617);
        assertNull(refinement.finish());

        Trip trip = new Trip();
        refinement.applyScores(trip);
        // Each category starts at 100; the Low acceleration costs 5 points and each Medium event
        // costs 15, giving 95, 85 and 85.
        assertEquals(95, trip.getScoreAcceleration(), 0);
        assertEquals(85, trip.getScoreBraking(), 0);
        assertEquals(85, trip.getScoreTurns(), 0);
        // The global score is the sum of the three categories: 95 + 85 + 85.
        assertEquals(265, trip.getScoreGlobal(), 0);
    }

    @Test
    public void tripIsValidFromHalfAKilometreAMinuteAndAGlobalScoreOf105() throws Exception {
        TestSupport.newProcess();
        MainActivity activity = (MainActivity) TestSupport.launch();
        DrivingService service = activity.getDrivingService();
        service.startDriving();
        // The session has run for only 59 s, so even 600 m with a score of 300 counts as too
        // short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(R.string.new_session_small_use, UtilsAlgorithm.checkValidTrip(activity, trip(600, 300)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 60 s the time rule passes, and 499 m misses the distance rule by one metre.
        assertEquals(R.string.new_session_small_use, UtilsAlgorithm.checkValidTrip(activity, trip(499, 300)));
        // Distance and time now both pass, so only the global score of 104 fails.
        assertEquals(R.string.results_score_too_low, UtilsAlgorithm.checkValidTrip(activity, trip(500, 104)));
        service.stopDriving(true, true);
        // The session had already reached 60 s before stopping, and 500 m with 105 returns 0,
        // meaning the trip is valid.
        assertEquals(0, UtilsAlgorithm.checkValidTrip(activity, trip(500, 105)));
    }

    /**
     * Only distance and global score are set, so every other Trip field keeps its default.
     */
    private static Trip trip(double distance, double global) {
        Trip trip = new Trip();
        trip.setTotalDistance(distance);
        trip.setScoreGlobal(global);
        return trip;
    }

    /**
     * Going from 10 to 14 m/s in one second is 4 / 9.81 ≈ 0.41 g, and finish() returns the event
     * without needing a closing fix.
     */
    private static Event accelerate(ScoreThresholds thresholds) {
        DriveRecorderEventRefinement refinement = new DriveRecorderEventRefinement(thresholds);
        refinement.onLocationChanged(fix(0, 10, 0), 0);
        refinement.onLocationChanged(fix(1, 14, 0), 12);
        return refinement.finish();
    }

    /**
     * Only time, speed and bearing are set; the time is a fixed base plus whole seconds, so the
     * gaps between fixes are exact.
     */
    private static Location fix(int second, float speed, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1_700_000_000_000L + second * 1000L);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        return fix;
    }
}
