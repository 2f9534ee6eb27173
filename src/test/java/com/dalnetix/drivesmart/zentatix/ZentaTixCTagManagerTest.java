/*
 * Robolectric tests that drive the tag library through ZentaTixCTagManager against a local server
 * whose TagHandler serves container configurations and records every request. setUp starts the
 * server, resets container 3/1, stores the current request count in mark and drops the app's
 * NetworkChangeReceiver. It then calls restartProcess, which nulls the library's static singletons
 * by reflection and registers a receiver that logs the library's local notifications. Tests then
 * initialise the manager or build ZentaTix directly, fire events and read back hits, stored
 * preferences and notifications. The library works on background threads and the main looper, so
 * checks go through waitFor or an explicit idle of the main looper.
 */
package com.dalnetix.drivesmart.zentatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalnetix.drivesmart.gcm.NetworkChangeReceiver;
import com.zentatix.lib.TCContainer;
import com.zentatix.lib.TCContainerFactory;
import com.zentatix.lib.TCCustomURL;
import com.zentatix.lib.TCDispatcher;
import com.zentatix.lib.TCLocation;
import com.zentatix.lib.TCLogger;
import com.zentatix.lib.TCNetworkManager;
import com.zentatix.lib.TCState;
import com.zentatix.lib.TCTag;
import com.zentatix.lib.ZentaTix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import standin.TagHandler;

/** The five jobs of the tag library, through the manager as the app calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZentaTixCTagManagerTest {

    /**
     * Host used by the shipped configuration's tag URLs. Hits are recorded without a scheme, so
     * expected values begin with this host.
     */
    private static final String HOST = "cdn.tagvendor.example";

    private Application app;
    private TagHandler tags;
    /**
     * Request count at setUp. The server and its request list outlive a single test, so hits()
     * ignores everything before this index.
     */
    private int mark;
    private ZentaTixCTagManager manager;
    /**
     * Actions of received notifications in arrival order; tests clear it between phases.
     */
    private final List<String> notifications = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        tags = StandInServer.start().tags;
        // Passing null returns container 3/1 to the server's default answer, undoing any
        // configuration an earlier test set.
        tags.setConfiguration(3, 1, null);
        mark = tags.requests().size();
        app = RuntimeEnvironment.getApplication();
        // The app's own connectivity receiver needs the app's Application, which this test doesn't run.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof NetworkChangeReceiver) {
                app.unregisterReceiver(receiver.getBroadcastReceiver());
            }
        }
        restartProcess();
    }

    /** A new process: the library's singletons start afresh (the app's data stays). */
    private void restartProcess() throws Exception {
        // Nulling each INSTANCE makes the next getInstance build a new object, as in a new
        // process; files and preferences on disk are left as they are.
        for (Class<?> c : new Class<?>[] {TCState.class, TCLogger.class, TCDispatcher.class, TCCustomURL.class, TCNetworkManager.class}) {
            clearStatic(c, "INSTANCE");
        }
        // LocalBroadcastManager caches its instance too. Clearing it drops receivers from earlier
        // runs, so notifications only hears the current run.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // Without this, sharedTCDemoTagManager would keep returning the previous manager.
        clearStatic(ZentaTixCTagManager.class, "sharedManager");
        manager = ZentaTixCTagManager.sharedTCDemoTagManager();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent.getAction());
            }
        };
        // Every library notification action carries the "TCNotification: " prefix; only these four
        // are recorded here.
        for (String action : new String[] {"Configuration Request", "Configuration Response", "Configuration Error", "Container Changed"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter("TCNotification: " + action));
        }
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // The first null is the receiver object, as the field is static.
        field.set(null, null);
    }

    private static TCContainerFactory factory(ZentaTix zentaTix) throws Exception {
        // containerFactory is private, so reflection is the only way to reach defaultContainer.
        java.lang.reflect.Field field = ZentaTix.class.getDeclaredField("containerFactory");
        field.setAccessible(true);
        return (TCContainerFactory) field.get(zentaTix);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MySharedPreferencesTC", Context.MODE_PRIVATE);
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every round so posted callbacks run, and
     * fails with "timed out" after the deadline.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets pending requests finish, then lists the hits this test sent. */
    private List<String> hits() throws Exception {
        // Fifteen rounds of idle plus a 20 ms sleep, about 300 ms, let requests in flight reach
        // the server before counting.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> hits = new ArrayList<>();
        for (String request : tags.requests().subList(mark, tags.requests().size())) {
            // Configuration downloads use /mobile/ paths and are skipped; tag hits and other HTTP
            // operations remain.
            if (!request.contains("/mobile/")) {
                hits.add(request);
            }
        }
        return hits;
    }

    private List<String> waitForHits(int count) throws Exception {
        // Each call to hits() pauses about 300 ms, so this poll is slow but still bounded by
        // waitFor's 10 seconds.
        waitFor(() -> hits().size() >= count);
        return hits();
    }

    private void setNetwork(NetworkInfo network) {
        // Sets the active network on the ConnectivityManager shadow (null means offline),
        // broadcasts CONNECTIVITY_ACTION so listeners re-read it, and idles so the broadcast is
        // delivered.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initParsesTheShippedConfiguration() {
        // No server wait follows: these values come from the configuration parsed at init.
        manager.initZentatix(app);

        TCContainer container = manager.zentaTix.getContainer();
        assertEquals(3, container.siteID);
        // frequency is compared with a delta of 0, so it must equal 86400 exactly.
        assertEquals(86400, container.frequency, 0);
        assertEquals("drivesmart", container.get("#APP#"));
        List<String> ids = new ArrayList<>();
        for (TCTag tag : container.tags) {
            ids.add(tag.ID);
        }
        assertEquals(Arrays.asList("1", "2", "3"), ids);
        TCTag screen = container.tags.get(0);
        assertEquals("https://cdn.tagvendor.example/hit/screen", screen.URL);
        assertEquals("customURL|1.0|generic", screen.vendorID);
        assertEquals("#PAGE_EN#", screen.get("page"));
    }

    @Test
    public void staleConfigurationIsRefreshedAndAnIdenticalOneChangesNothing() throws Exception {
        // Serves the shipped configuration with frequency 86400 changed to 600, so the served copy
        // differs and its arrival is visible.
        String served = new String(Files.readAllBytes(new File("stubs/server/tags/mobile/3/1.xml").toPath()), "UTF-8")
                .replace("frequency=\"86400\"", "frequency=\"600\"");
        tags.setConfiguration(3, 1, served);
        // Seconds, the same unit as the stored ContainerLastDownloadTime.
        long now = System.currentTimeMillis() / 1000;

        // first start: nothing stored, the asset is used and the configuration fetched
        manager.initZentatix(app);
        // A frequency of 600 shows the downloaded configuration replaced the asset.
        waitFor(() -> manager.zentaTix.getContainer().frequency == 600);
        assertEquals(served, prefs().getString("TCConf_3_1", null));
        assertTrue(Long.parseLong(prefs().getString("ContainerLastDownloadTime_3_1", "0")) >= now);
        assertTrue(notifications.contains("TCNotification: Container Changed"));

        // stored one younger than its frequency: no download
        notifications.clear();
        // The restart keeps preferences; the stored copy is younger than 600 seconds, so no
        // Configuration Request may be sent.
        restartProcess();
        manager.initZentatix(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, manager.zentaTix.getContainer().frequency, 0);
        assertFalse(notifications.contains("TCNotification: Configuration Request"));

        // stored one older: fetched again, identical, nothing changes
        String old = "" + (now - 601);
        // now - 601 is one second past the 600-second frequency, so the stored copy counts as
        // stale and is fetched again.
        prefs().edit().putString("ContainerLastDownloadTime_3_1", old).commit();
        restartProcess();
        manager.initZentatix(app);
        waitFor(() -> notifications.contains("TCNotification: Configuration Response"));
        assertFalse(notifications.contains("TCNotification: Container Changed"));
        // An unchanged timestamp shows that an identical download is neither applied nor saved.
        assertEquals(old, prefs().getString("ContainerLastDownloadTime_3_1", null));
    }

    @Test
    public void emptyOrFailedDownloadOfAContainerNeitherShippedNorSavedIsRequestedAgain() throws Exception {
        tags.setConfiguration(3, 2, "");
        // container 4 is not served at all, container 2 served empty
        for (int containerID : new int[] {4, 2}) {
            // Container 2 is served an empty body and answers with Response; container 4 is not
            // served and answers with Error.
            String answer = "TCNotification: Configuration " + (containerID == 2 ? "Response" : "Error");
            // Constructing ZentaTix starts the download for that container by itself.
            ZentaTix zentaTix = new ZentaTix(3, containerID, app);
            waitFor(() -> notifications.contains(answer));
            notifications.clear();

            // With neither a shipped asset nor a saved copy there is no default container, and
            // after an idle another Configuration Request must appear.
            assertNull(factory(zentaTix).defaultContainer());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(notifications.contains("TCNotification: Configuration Request"));
        }
        // Puts container 3/2 back to its default answer for later tests.
        tags.setConfiguration(3, 2, null);
    }

    @Test
    public void matchingEventSendsOneResolvedHitAndOtherEventsNone() throws Exception {
        manager.initZentatix(app);

        // Of these two calls only one matches a configured tag, so exactly one hit is expected.
        manager.clickEvent("Trips::::Trips_list", "Viajes::::Lista_viajes", "sessions_list");
        manager.executeEvent("Debug", "Trips::::Trips_list", "Viajes::::Lista_viajes", "sessions_list");

        // The event texts reach the hit URL-encoded, each colon as %3A, under page, page_es and
        // id; newsletter stays empty without the extra argument.
        assertEquals(Arrays.asList(HOST + "/hit/screen?app=drivesmart&page=Trips%3A%3A%3A%3ATrips_list"
                + "&page_es=Viajes%3A%3A%3A%3ALista_viajes&id=sessions_list&newsletter=&visit=1"), waitForHits(1));
    }

    @Test
    public void hitWaitingForTheLocationIsSentOnceItIsKnown() throws Exception {
        manager.initZentatix(app);

        // The opening event sends an action hit at once and holds a second hit until a location is
        // known.
        manager.executeEvent("Navigation", "App_event::::--Opening_app", "App_event::::--Abriendo_app", "open_app");
        List<String> hits = waitForHits(1);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).startsWith(HOST + "/hit/action?"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        // The held hit goes out second, carrying the simulated coordinates.
        assertEquals(HOST + "/hit/open?app=drivesmart&lat=40.5&lon=-3.25", waitForHits(2).get(1));
    }

    @Test
    public void locationIsFollowedAgainOnceTheBatteryRecovers() throws Exception {
        manager.initZentatix(app);
        // A separate tracker; the idle lets it register for location updates before the battery
        // calls.
        TCLocation tracker = new TCLocation(app);
        shadowOf(Looper.getMainLooper()).idle();

        tracker.onLowBattery();
        tracker.onBatteryAvailable();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // Coordinates are stored in TCState as strings, so a fix received after recovery shows up
        // as "40.5".
        assertEquals("40.5", TCState.getInstance().get("#TC_LATITUDE#"));
    }

    @Test
    public void pendingHitsAndRequestsAreSavedInTheBackgroundAndSentOnReturn() throws Exception {
        manager.initZentatix(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Saved so the same network can be restored after the offline phase.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);

        // The trailing 1 appears later as newsletter=1 in the queued hit.
        manager.clickEvent("Settings::::Settings_list", "Ajustes::::Lista_ajustes", "settings", 1);
        // This notification asks the library to call the URL; being offline, the call is queued.
        Intent request = new Intent("TCNotification: HTTP Request");
        request.putExtra("url", "https://redirect3.tagvendor.example/pending");
        LocalBroadcastManager.getInstance(app).sendBroadcast(request);
        // Pausing and stopping the only activity sends the app to the background, where both
        // queues are written to the offline files.
        activity.pause().stop();
        setNetwork(network);

        assertTrue(new File(app.getFilesDir(), "offlineHits").exists());
        assertTrue(new File(app.getFilesDir(), "offlineHTTPOperations").exists());
        // Network is back, but nothing is sent while the app stays in the background.
        assertEquals(0, hits().size());

        // Coming back to the foreground sends both the queued hit and the queued request.
        activity.restart().resume();
        List<String> hits = waitForHits(2);
        assertEquals(2, hits.size());
        assertTrue(hits.contains("redirect3.tagvendor.example/pending"));
        assertTrue(hits.stream().anyMatch(hit -> hit.startsWith(HOST + "/hit/screen?") && hit.contains("&newsletter=1&")));
    }

    @Test
    public void pendingHitStaysQueuedWhileTheUserGoesToAnotherScreen() throws Exception {
        manager.initZentatix(app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);

        manager.clickEvent("Settings::::Settings_list", "Ajustes::::Lista_ajustes", "settings", 1);
        // as Android orders it: the first screen pauses, the second comes up, then the first stops
        first.pause();
        Robolectric.buildActivity(Activity.class).setup();
        first.stop();

        setNetwork(network);
        // Exactly one hit: the brief pause of the first screen neither lost nor repeated the
        // queued hit.
        assertEquals(1, waitForHits(1).size());
    }
}
