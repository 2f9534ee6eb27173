/*
 * Static fixtures for the fragment tests. They build trips with chosen scores and start times,
 * store them as pending, log a new server user in and wait for the app to sync, write route and
 * event files, launch MainActivity on a given fragment, and reach into dialogs and the content
 * frame. The counters users and tripIds are static and only grow, so emails and trip ids stay
 * distinct across the tests of one JVM. Typical use is stored, then logIn, then show.
 */
package com.dalnetix.drivesmart.view.fragment;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.recorder.DataLogger;
import com.dalnetix.drivesmart.slidemenu.SlideMenuFragment;
import com.dalnetix.drivesmart.util.ImageDownloader;
import com.dalnetix.drivesmart.util.UtilsLanguage;

import android.app.Instrumentation;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import standin.WebServiceHandler;

/** Trips, a logged-in user and shown screens for the tests of issue 8. */
final class TripFixtures {

    /**
     * Number of logins so far; combined with nanoTime it keeps every generated email new to the
     * server.
     */
    private static int users;
    /** Trips of every test get their own ids: the route helper keeps the last route it read by trip id. */
    private static long tripIds;

    private TripFixtures() {
    }

    /** A trip stored on the phone, pending (not yet sent), started daysAgo days ago. */
    static Trip stored(int daysAgo, double acceleration, double braking, double turns, double distance) {
        Trip trip = drive(daysAgo, acceleration, braking, turns, distance);
        // Pre-increment makes ids 1000, 2000, 3000 and so on; 0 is never used, which leaves it for
        // trips from drive that were never saved.
        trip.setId(1000 * ++tripIds);
        Persistence.saveTrip(trip);
        return trip;
    }

    /** A trip as the recorder hands it over: id 0, pending. */
    static Trip drive(int daysAgo, double acceleration, double braking, double turns, double distance) {
        Trip trip = new Trip();
        // Truncates to whole seconds before subtracting days. With now at 5_000_000_123 ms and
        // daysAgo 1: (5_000_000 - 86_400) * 1000 = 4_913_600_000 ms. The L suffix keeps the
        // product long.
        long start = (System.currentTimeMillis() / 1000 - daysAgo * 86400L) * 1000;
        trip.setStartDate(new Date(start));
        // Every trip lasts 600000 ms, ten minutes.
        trip.setEndDate(new Date(start + 600000));
        trip.setScoreAcceleration(acceleration);
        trip.setScoreBraking(braking);
        trip.setScoreTurns(turns);
        // The global score is the sum of the three parts, e.g. 50 + 40 + 30 = 120.
        trip.setScoreGlobal(acceleration + braking + turns);
        trip.setTotalDistance(distance);
        trip.setPending(true);
        return trip;
    }

    /**
     * Logs a new stand-in user in as LoginActivity does; the app then sends the pending trips and
     * fetches the badge catalogue with its images.
     */
    static WebServiceHandler.User logIn() throws Exception {
        WebServiceHandler.User user = TestSupport.server().webService.addUser("score" + (++users) + "-" + System.nanoTime() + "@example.com", "pw", "Ann", "Lee");
        // Hands id, email and password straight to LoginManager, skipping the login screen.
        LoginManager.userLogged(String.valueOf(user.id), user.email, "pw", false, true);
        // Sending trips, loading badges and downloading images all finish asynchronously; callers
        // read trips and badges right after returning and rely on this wait.
        TestSupport.waitUntil(() -> Persistence.getPendingTrips().isEmpty() && Persistence.getBadges().size() == WebServiceHandler.BADGE_COUNT
                && imagesLoaded());
        return user;
    }

    /**
     * True only when both image files of every stored badge exist. With no badges it is trivially
     * true, which is why logIn also checks the badge count.
     */
    static boolean imagesLoaded() {
        for (Badge badge : Persistence.getBadges()) {
            if (!ImageDownloader.getFile(badge.getLargeImageURL()).exists() || !ImageDownloader.getFile(badge.getSmallImageURL()).exists()) {
                return false;
            }
        }
        return true;
    }

    /** Route and events files as DataLogger writes them while recording. */
    static void writeRoute(Trip trip) throws Exception {
        // DataLogger's own paths are used so the app finds the files where it reads them. Only the
        // route file's parent directory is created before writing.
        File path = DataLogger.getPathFile(trip);
        path.getParentFile().mkdirs();
        // Three route points, each a sequence number and two coordinates separated by semicolons.
        Files.writeString(path.toPath(), "1;41.38;2.17\n2;41.39;2.18\n3;41.40;2.19\n");
        Files.writeString(DataLogger.getEventsFile(trip).toPath(),
                "2;41.39;2.18;WarningTypeBrake;WarningLevelHigh;0.9;50.0;1200.0\n"
                        + "3;41.40;2.19;WarningTypeAcceleration;WarningLevelMedium;0.7;40.0;2400.0\n");
    }

    /**
     * Launches the app for a user whose country is chosen (else the country dialog stays in the
     * fragment manager) and shows the fragment as the app's screens do.
     */
    static MainActivity show(SlideMenuFragment fragment) throws Exception {
        UserProfile profile = Persistence.getUserProfile();
        // A chosen country keeps the country dialog from opening on launch and staying in the
        // fragment manager.
        profile.setCountry(UtilsLanguage.getCountriesCodes()[0]);
        Persistence.saveUserProfile(profile);
        MainActivity activity = (MainActivity) TestSupport.launch();
        activity.switchFragment(fragment);
        TestSupport.settle();
        return activity;
    }

    /** The user leaves the app and comes back (another activity on top, then back). */
    static void pauseAndResume(MainActivity activity) throws Exception {
        // Pause then resume with no stop in between, enough to run the screen's pause and resume
        // paths.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        TestSupport.settle();
    }

    /** A view of the dialog fragment shown under the tag. */
    static View inDialog(MainActivity activity, String tag, int viewId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Throws if no dialog fragment is registered under the tag.
        return dialog.getView().findViewById(viewId);
    }

    static void clickInDialog(MainActivity activity, String tag, int viewId) throws Exception {
        inDialog(activity, tag, viewId).performClick();
        TestSupport.settle();
    }

    static SlideMenuFragment current(MainActivity activity) {
        // Throws ClassCastException if the fragment in content_frame is not a SlideMenuFragment.
        return (SlideMenuFragment) activity.getSupportFragmentManager().findFragmentById(com.dalnetix.drivesmart.gu.R.id.content_frame);
    }
}
