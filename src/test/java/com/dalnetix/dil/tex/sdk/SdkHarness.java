/*
 * Plays Android's part around the SDK under Robolectric. Every action that would make Android do
 * work (a fix, a sensor sample, a new DataHandler) ends with pump(), which delivers each started
 * service intent and idles every looper, so the caller can assert on the database right away.
 * advance() moves the main looper's clock one second at a time, pumping after each second.
 * waitFor() covers work running on real threads, and count() and column() read any table through
 * the SDK's own SQLite helper.
 */
package com.dalnetix.dil.tex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalnetix.dil.tex.sdk.model.Event;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays Android's part for the SDK's tests: delivers each started service intent to one running
 * instance per service (a new one after stopSelf), runs the loopers, advances the clock, and
 * feeds GPS fixes and sensor samples.
 */
public class SdkHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final AxaDataSqliteHelper db = new AxaDataSqliteHelper(app);
    /**
     * Running service controllers by class name; pump() reuses one until it has stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Static, so each startCommand gets a start id not used before in this JVM.
     */
    private static final AtomicInteger startId = new AtomicInteger();
    /** What the DataHandler delegate from recorder() heard: Events and tracking booleans. */
    final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    SdkHarness() {
        // Grants location, Bluetooth and phone-state permissions, registers gravity,
        // linear-acceleration and gyroscope sensors, and enables the GPS provider, all before any
        // handler is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_PHONE_STATE);
        for (int type : new int[] {Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Appends onTracking booleans and detected Events to heard in arrival order. heard is a
     * synchronized list, so adds from any thread go in one at a time.
     */
    DataHandler.DataHandlerDelegate recorder() {
        return new DataHandler.DataHandlerDelegate() {
            @Override
            public void onEventDetected(Event event) {
                heard.add(event);
            }

            @Override
            public void onTracking(boolean tracking) {
                heard.add(tracking);
            }
        };
    }

    DataHandler dataHandler() {
        // Pumps so that services the constructor starts are running before the test uses the
        // handler.
        DataHandler handler = new DataHandler(app);
        pump();
        return handler;
    }

    /** Runs until no service intent is pending and every looper is idle. */
    void pump() {
        pump(app, services, intent -> false);
    }

    /**
     * Delivers started service intents as Android would, to one running instance per service (a new one
     * after stopSelf), and runs every looper until nothing is pending. Intents that {@code elsewhere}
     * takes are left to it (a test's own delivery, or dropped).
     */
    @SuppressWarnings("unchecked")
    public static void pump(Application app, Map<String, ServiceController<? extends Service>> services,
            Predicate<Intent> elsewhere) {
        // At most 20 rounds, each delivering one intent. When the limit is reached, the method
        // returns even if intents are still pending.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // With no intent left, background loopers whose threads are alive are idled, then
                // the main looper once more, since that work may post back or start services. pump
                // returns only if this leaves no intent pending.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // An intent the caller's predicate takes is neither delivered nor put back.
            if (elsewhere.test(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A service that called stopSelf is destroyed and replaced by a fresh instance for
            // this intent.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            try {
                if (service == null) {
                    // A new controller is built with the first intent it receives and created
                    // once. An unknown class name fails the test.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Each delivery gets flags 0 and a new start id.
            service.withIntent(intent).startCommand(0, startId.incrementAndGet());
        }
    }

    /** Lets the given seconds pass, one at a time, running what falls due. */
    void advance(int seconds) {
        // Pumping after each second delivers service intents started by work that fell due, before
        // the clock moves on to the next second.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump();
        }
    }

    /** Pumps until the condition holds, for threads outside the loopers (Bluetooth, HTTP). */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 checks, 10 ms apart with a pump each time: about five seconds plus pump
        // time. The condition is then asserted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    void location(float speed, long time) {
        // Every fix has the same coordinates; only its speed and time vary.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setSpeed(speed);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        pump();
    }

    /** One sample of the sensor type, after the sensor has reported a usable accuracy. */
    void motion(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // Every registered listener is first told the sensor's accuracy is high, and then the
        // sample is sent to all listeners.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        pump();
    }

    long count(String table) throws Exception {
        // Counts rows in any table through the processing-queue DAO's raw query, which is not
        // limited to its own table.
        return db.getProcessingQueueDao().queryRawValue("select count(*) from " + table);
    }

    /**
     * Returns the first column of each row as a string, in the order the query yields them.
     */
    List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        for (String[] row : db.getProcessingQueueDao().queryRaw(sql).getResults()) {
            values.add(row[0]);
        }
        return values;
    }
}
