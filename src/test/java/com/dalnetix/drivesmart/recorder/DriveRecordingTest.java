/*
 * Drives the whole app under Robolectric. MainActivity is launched, GPS fixes go through the
 * shadow LocationManager and accelerometer events through the shadow SensorManager, and the main
 * looper advances one second before each fix. Robolectric records started service intents without
 * running them, so pump() hands DrivingService's intents to the bound instance and, when runSdk is
 * set, hands the trip-data SDK's intents to instances kept in sdkServices. latitude and fixTime
 * only ever grow, so successive sessions in one test continue the same northward track and clock.
 * The tests then read the UI, Persistence, the test server and the recorder's files.
 */
package com.dalnetix.drivesmart.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetix.dil.tex.sdk.SdkHarness;
import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.dil.DilManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.persistence.DrivingServicePreferences;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.view.fragment.HomeFragment;
import com.dalnetix.drivesmart.view.fragment.ScoreFragment;
import com.dalnetix.drivesmart.view.fragment.SessionFragment;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.WebServiceHandler;

/** Drive recording end to end (issue 7): GPS fixes and accelerometer samples fed through the host. */
@RunWith(RobolectricTestRunner.class)
public class DriveRecordingTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Holds one controller per SDK service and keeps them across pumps, so repeated intents reach
     * the same service instance.
     */
    private final Map<String, ServiceController<? extends Service>> sdkServices = new HashMap<>();
    private MainActivity activity;
    private boolean runSdk;
    /**
     * Starting latitude; each fix moves it north by speed / 111320 degrees, which is about one
     * second of travel at that speed.
     */
    private double latitude = 40.4168;
    /**
     * Epoch milliseconds of the last fix; each fix adds exactly 1000.
     */
    private long fixTime = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Static flags outlive a test in the same JVM, so a recording left on by an earlier test
        // is cleared here.
        DrivingService.isRecording = false;
        DrivingService.isServiceActive = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Enables GPS and adds an accelerometer so the recorder finds both sources when it starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void manualSessionEndsOnTheScoreScreenAndHarshBrakingLowersItsScore() throws Exception {
        launch();

        // Drives 66 s at 15 m/s with harsh braking from second 40 onwards.
        Trip harsh = manualSession(66, true);
        TextView global = (TextView) activity.findViewById(R.id.txtScoreGlobal);
        // The global 270 is 100 + 70 + 100, so only the braking category lost points.
        assertEquals("270", global.getText().toString());
        assertEquals(66, (harsh.getEndDate().getTime() - harsh.getStartDate().getTime()) / 1000);
        // The first fix adds no distance; fixes 1 to 39 add 15 m each, and fixes 40 to 65, at a
        // third of the speed, add 5 m each, for 585 + 130 = 715 m.
        assertEquals(39 * 15 + 26 * 5, harsh.getTotalDistance(), 5);
        assertEquals(100, harsh.getScoreAcceleration(), 0);
        assertEquals(100, harsh.getScoreTurns(), 0);

        Trip smooth = manualSession(66, false);
        assertEquals(100, smooth.getScoreBraking(), 0);
        // The same drive without the speed drop keeps braking at 100, so the 30 lost points come
        // from the braking alone.
        assertEquals(70, harsh.getScoreBraking(), 0);

        // A 20 s session fails validity: the dialog shows the too-short message and the trip is
        // not stored, which leaves two trips.
        manualSession(20, false);
        assertEquals(activity.getString(R.string.new_session_small_use),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, Persistence.getTripsByDate().size());
    }

    @Test
    public void automaticSessionStartsOnSpeedAndStopsAfterStandingStill() throws Exception {
        String email = logIn();
        launch();
        assertTrue(DrivingService.isServiceActive);

        // A 3 m/s fix and two 7 m/s fixes do not start recording, but the third 7 m/s fix does.
        fix(3);
        fix(7);
        fix(7);
        assertFalse(DrivingService.isRecording);
        fix(7);
        assertTrue(DrivingService.isRecording);
        // Notification 3 is posted while the automatic recording runs.
        assertNotNull(notification(3));
        drive(66, false, 15);
        // Sixty-one fixes at a standstill end the recording, which then saves and uploads the trip
        // without any click.
        for (int i = 0; i < 61; i++) {
            fix(0);
        }

        assertFalse(DrivingService.isRecording);
        // Waits until the upload has emptied the pending list and the stored trip has appeared.
        TestSupport.waitUntil(() -> Persistence.getPendingTrips().isEmpty() && !Persistence.getTripsByDate().isEmpty());
        Trip trip = Persistence.getTripsByDate().get(0);
        assertEquals(65 * 15, trip.getTotalDistance(), 5);
        assertEquals(1, TestSupport.server().webService.findUser(email).trips.size());
        // Stopping a recording leaves the automatic service itself running.
        assertTrue(DrivingService.isServiceActive);

        // Notification 2 belongs to the running service, and its first action carries the intent
        // that disables the service.
        Notification service = notification(2);
        Intent disable = shadowOf(service.actions[0].actionIntent).getSavedIntent();
        // As Android delivers the notification's intent to the running (single top) activity.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, disable));
        // After the disable intent the service stops, its start preference is cleared and its
        // notification is removed.
        TestSupport.waitUntil(() -> !DrivingService.isServiceActive);
        assertFalse(DrivingServicePreferences.getInstance(app).mustServiceStart());
        assertEquals(null, notification(2));
    }

    @Test
    public void tripDataSdkSendsEachSessionUnderTheUsersEmailOnceLoggedIn() throws Exception {
        launch();
        // From here on SDK intents are delivered, so the first session is tracked while logged
        // out.
        runSdk = true;
        String loggedOut = sdkSession();
        String email = logIn();
        // The logged-out session is checked along with the two sessions recorded after login.
        for (String tripId : new String[] {loggedOut, sdkSession(), sdkSession()}) {
            List<Map<String, Object>> fixes = TestSupport.server().gateway.fixes(tripId);
            // At least 60 of the 66 seconds must reach the gateway as fixes with a location.
            assertTrue(fixes.stream().filter(f -> f.get("location") != null).count() >= 60);
            // Every route, including the one recorded before login, must carry the e-mail as
            // client_id.
            assertTrue(((List<?>) TestSupport.server().gateway.routes().get("routes")).stream()
                    .anyMatch(r -> tripId.equals(((Map<?, ?>) r).get("trip_id")) && email.equals(((Map<?, ?>) r).get("client_id"))));
        }
    }

    @Test
    public void validTripIsStoredAndSentAndAnOfflineOneIsSyncedAtTheNextLogin() throws Exception {
        String email = logIn();
        launch();
        Trip sent = manualSession(66, true);
        TestSupport.waitUntil(() -> Persistence.getPendingTrips().isEmpty());
        WebServiceHandler.User user = TestSupport.server().webService.findUser(email);
        // The server keeps the trip under the same id it has locally, with the same global score.
        assertEquals(270, user.trips.get(sent.getId()).global, 0);
        assertEquals(sent.getId(), Persistence.getTripsByDate().get(0).getId());
        assertEquals(7 + 90 + 50, Persistence.getUserProfile().getUserPoints().getPoints());
        assertEquals(1, Persistence.getUserBadges().size());

        // Offline: the newtrip request cannot reach the server, so the trip stays pending.
        WebServices.initialize(app, "http://offline.example/ws/3_0/");
        // Closes any dialog fragment still showing before the next session starts.
        dismissDialogs();
        Trip offline = manualSession(66, false);
        // The trip is still stored locally, marked as pending.
        TestSupport.waitUntil(() -> Persistence.getPendingTrips().size() == 1);
        // The failed send is reported by a toast.
        assertEquals(activity.getString(R.string.general_trip_not_saved), ShadowToast.getTextOfLatestToast());
        // The first trip's answer was lost: the server already has it.
        sent.setPending(true);
        Persistence.updateTrip(sent);

        // Restores the reachable server; logging in again then sends every pending trip.
        WebServices.initialize(app, Config.SERVER_URL);
        LoginManager.logOut();
        TestSupport.logIn(email, "secret12");
        TestSupport.waitUntil(() -> Persistence.getPendingTrips().isEmpty());
        // Two trips, not three: sending the first trip again does not add a copy on the server.
        assertEquals(2, user.trips.size());
        assertTrue(user.trips.containsKey(offline.getId()));
    }

    @Test
    public void routeAndEventFilesAreFoundAgainForTheStoredTrip() throws Exception {
        launch();
        Trip trip = manualSession(66, true);
        manualSession(20, false);
        // Clears the discarded session's files, after which the stored trip's path and events
        // files must still be found.
        DataLogger.deleteUnusedFiles();

        assertTrue(trip.getId() != 0);
        List<String> path = Files.readAllLines(DataLogger.getPathFile(trip).toPath());
        // There is one path line per fix, and each line has three semicolon-separated fields.
        assertEquals(66, path.size());
        assertEquals(3, path.get(0).split(";").length);
        String[] event = Files.readAllLines(DataLogger.getEventsFile(trip).toPath()).get(0).split(";");
        // Fields 3 and 4 are the type and level names; dropping from 15 to 5 m/s in one second is
        // about 1.02 g, hence High, and field 7 is the distance at the event, about 39 × 15 m.
        assertEquals("WarningTypeBrake", event[3]);
        assertEquals("WarningLevelHigh", event[4]);
        assertEquals(39 * 15, Double.parseDouble(event[7]), 5);
        // Only two entries remain in the trips folder after the cleanup.
        assertEquals(2, FileUtil.getTripsDir().list().length);
    }

    /**
     * Returns null when the session ends without reaching the score screen, as the too-short case
     * does; otherwise returns the first stored trip, which the tests rely on being the session
     * just finished.
     */
    private Trip manualSession(int seconds, boolean harshBraking) throws Exception {
        activity.switchFragment(new HomeFragment());
        openSession();
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
        assertEquals(R.drawable.gps, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imgGps)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(activity.findViewById(R.id.txtRecording).isShown());
        drive(seconds, harshBraking, 15);
        // 66 s shows as 00:01:06, so the timer counted exactly one second per fix.
        assertEquals(String.format("00:%02d:%02d", seconds / 60, seconds % 60), ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
        activity.findViewById(R.id.btnFinish).performClick();
        TestSupport.settle();
        if (!(current() instanceof ScoreFragment)) {
            return null;
        }
        return Persistence.getTripsByDate().get(0);
    }

    /** A session tracked by the trip-data SDK, from the home screen; returns the SDK's trip id. */
    private String sdkSession() throws Exception {
        dismissDialogs();
        activity.switchFragment(new HomeFragment());
        openSession();
        activity.findViewById(R.id.btnStart).performClick();
        // The pump delivers the SDK's start intent, after which the SDK has a current trip id.
        pump();
        String tripId = DilManager.getDilManager(app).getCurrentDilID();
        assertNotNull(tripId);
        drive(66, false, 15);
        activity.findViewById(R.id.btnFinish).performClick();
        // Three more pumped seconds give the SDK's services time to handle the end of the trip
        // before the next session.
        for (int i = 0; i < 3; i++) {
            advance();
        }
        return tripId;
    }

    private void dismissDialogs() {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
        // Runs the dismissals so the fragments are gone before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * btnStart on the home screen opens SessionFragment, and the same id on that screen then
     * starts recording.
     */
    private void openSession() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof SessionFragment);
    }

    private Object current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A new user of the stand-in, logged in through the login screen; returns the e-mail. */
    private String logIn() throws Exception {
        // nanoTime makes the address different on every call.
        String email = "drive" + System.nanoTime() + "@example.com";
        TestSupport.server().webService.addUser(email, "secret12", "Dana", "Drive");
        TestSupport.logIn(email, "secret12");
        return email;
    }

    /** The app's launch, then the first start's country choice. */
    private void launch() throws Exception {
        activity = (MainActivity) TestSupport.launch();
        // The first start shows the country dialog; item 4 is chosen, and the pump then runs the
        // service intents the start raised.
        DialogFragment countries = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_countrydialog");
        ((ListView) countries.getView().findViewById(R.id.listView)).performItemClick(null, 4, 4);
        pump();
    }

    /** One fix a second northwards at the given speed for the given seconds, with one accelerometer sample before each. */
    private void drive(int seconds, boolean harshBraking, float speed) throws Exception {
        for (int i = 0; i < seconds; i++) {
            // From second 40 onwards the speed drops to a third, so 15 m/s becomes 5 m/s.
            boolean braked = harshBraking && i >= 40;
            // A single y value of 10 at second 40 marks the braking on the accelerometer, while z
            // always holds gravity at 9.81.
            sample(harshBraking && i == 40 ? 10f : 0f);
            fix(braked ? speed / 3 : speed);
        }
    }

    private void sample(float y) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, y, 9.81f}).build());
    }

    /** A second passes, then a GPS fix with that time arrives. */
    private void fix(float speed) {
        // The second passes before the fix arrives, which keeps looper time and fixTime in step.
        advance();
        latitude += speed / 111320.0;
        fixTime += 1000;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-3.7038);
        fix.setSpeed(speed);
        fix.setTime(fixTime);
        // Stamped from the clock the looper has just advanced.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        pump();
    }

    private void advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is posted.
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Delivers started service intents as Android would: DrivingService's to the bound instance,
     * the trip-data SDK's (when runSdk) to one instance per service, then runs the loopers.
     */
    private void pump() {
        // A true result means the intent is dealt with here: DrivingService intents always count
        // as handled, even with no bound instance, while SDK intents are left to the harness only
        // when runSdk is set.
        SdkHarness.pump(app, sdkServices, intent -> {
            if (intent.getComponent().getClassName().equals(DrivingService.class.getName())) {
                if (activity != null && activity.getDrivingService() != null) {
                    activity.getDrivingService().onStartCommand(intent, 0, 0);
                }
                return true;
            }
            return !runSdk;
        });
    }
}
