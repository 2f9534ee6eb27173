/*
 * Robolectric tests that drive the engagement code through its entry points and check only what
 * reaches Android: the intents a receiver in the app gets, and the location requests the shadow
 * LocationManager holds. Both tests take their context from engagementContext, so the agent exists
 * before anything else runs. Queued main-looper work runs only when the test idles or advances the
 * looper, so each action is followed by such a call before the asserts.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngagementServiceTest {

    /** The context the engagement classes hold (set once by the agent, as in the app). */
    private static Application engagementContext() {
        // Called first and its result dropped, so that the agent is created with the Robolectric
        // application before the held context is read back.
        EngagementAgent.getInstance(RuntimeEnvironment.getApplication());
        // The cast throws ClassCastException if the held context is not an Application.
        return (Application) a.a();
    }

    @Test
    public void appIdAndPushMessagesAreBroadcastInTheAppPackage() throws Exception {
        Context context = engagementContext();
        // Filled by onReceive, which runs only when the main looper is idled, so the list stays
        // empty until then. The asserts below rely on intents arriving in the order the calls were
        // made.
        final List<Intent> received = new ArrayList<>();
        // One filter covers both actions, so a single list records every broadcast in arrival
        // order.
        IntentFilter filter = new IntentFilter("com.microsoft.azure.engagement.intent.action.APPID_GOT");
        filter.addAction("com.microsoft.azure.engagement.intent.action.MESSAGE");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        q.a("app-1");
        q.a("msg-1", new JSONObject().put("k", "v"));
        // A null payload: the last assert expects this intent to carry no payload extra at all,
        // not an empty one.
        q.a("msg-2", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        // The intent must name the app's own package, so the broadcast is limited to this app
        // rather than open to any receiver of the action.
        assertEquals(context.getPackageName(), received.get(0).getPackage());
        assertEquals("app-1", received.get(0).getStringExtra("appId"));
        Intent message = received.get(1);
        assertEquals("dlc", message.getStringExtra("type"));
        assertEquals("msg-1", message.getStringExtra("id"));
        // The payload travels as JSON text and is parsed again to compare its field.
        assertEquals("v", new JSONObject(message.getStringExtra("payload")).getString("k"));
        assertEquals("msg-2", received.get(2).getStringExtra("id"));
        assertFalse(received.get(2).hasExtra("payload"));
    }

    @Test
    public void realTimeLocationStartsAsConfiguredReportsFixesAndStopsWhenRejected() throws Exception {
        Application context = engagementContext();
        // Granted up front because the test expects a gps listener, and Android requires fine
        // location permission for gps updates.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        t reporter = t.a();
        reporter.b();
        // pending is reached through the class, so it outlives a single test; emptying it keeps
        // earlier entries out of the size checks below.
        s.pending.clear();

        EngagementConfiguration configuration = new EngagementConfiguration();
        configuration.setRealtimeLocationReport(true);
        configuration.setFineRealtimeLocationReport(true);
        reporter.a(configuration, new c("Endpoint=int.example"));
        reporter.c();
        // Network and gps are expected to be registered in different ways, network through a
        // PendingIntent and gps through a listener, one of each.
        assertEquals(1, locations.getLocationUpdatePendingIntents("network").size());
        assertEquals(1, locations.getLocationUpdateListeners("gps").size());

        // an accepted report keeps both providers running
        locations.simulateLocation("gps", fix(41.38, 2.17, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, s.pending.size());
        JSONObject sent = s.pending.get(0).report.getJSONObject("location");
        assertEquals(41.38, sent.getDouble("lat"), 1e-9);
        assertEquals(2.17, sent.getDouble("lon"), 1e-9);
        s.pending.get(0).answer(200, null);
        assertEquals(1, locations.getLocationUpdateListeners("gps").size());

        // a rejected one (401) stops them, and no later fix is reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        locations.simulateLocation("gps", fix(41.39, 2.18, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        s.pending.get(0).answer(401, null);
        assertTrue(locations.getLocationUpdatePendingIntents("network").isEmpty());
        assertTrue(locations.getLocationUpdateListeners("gps").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        locations.simulateLocation("gps", fix(41.40, 2.19, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.pending.isEmpty());
    }

    private static Location fix(double lat, double lon, long age) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The time is 10 s before now plus age. So age 1000 gives a location 9 s old, 2000 one 8 s
        // old and 3000 one 7 s old, and each later call is newer. Elapsed realtime is set to now.
        location.setTime(System.currentTimeMillis() - 10000 + age);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
