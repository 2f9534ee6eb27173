/*
 * Exercises the trip-data SDK end to end through DataHandler, with SdkHarness playing Android's
 * part. Each test starts or stops tracking and feeds fixes, sensor samples and broadcasts through
 * the harness. It then reads the SDK's SQLite tables back with raw SQL, or checks what the
 * StandInServer gateway received. Every action is followed by sdk.pump(), so the service intents
 * the SDK starts are delivered and the loopers drain before anything is asserted. sdk.advance()
 * moves the clock wherever uploads or gates wait on time, and the static fetch helper turns the
 * score and routes callbacks into one blocking call.
 */
package com.dalnetix.dil.tex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.dalnetix.dil.tex.sdk.model.Event;
import com.dalnetix.dil.tex.sdk.service.UploaderService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import elm327.Elm327;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.GatewayHandler;
import standin.StandInServer;

/** The trip-data SDK's jobs, driven through DataHandler as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataHandlerTest {

    private final SdkHarness sdk = new SdkHarness();
    /**
     * Bridges the delegate callbacks to a future. onSuccess completes it with the reply map, and
     * onError completes it exceptionally, so get() rethrows the failure wrapped in an
     * ExecutionException. score picks fetchScore for tripId; otherwise fetchRoutes is used and
     * tripId is ignored. get() fails with a TimeoutException if neither callback comes within 10
     * seconds.
     */
    static Map<String, Object> fetch(boolean score, DataHandler handler, String tripId) throws Exception {
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        DataHandler.RequestCompletionDelegate delegate = new DataHandler.RequestCompletionDelegate() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                result.complete(data);
            }

            @Override
            public void onError(Throwable error) {
                result.completeExceptionally(error);
            }
        };
        if (score) {
            handler.fetchScore(tripId, delegate);
        } else {
            handler.fetchRoutes(delegate);
        }
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void tripRecordsFixesSamplesAndEvents() throws Exception {
        DataHandler handler = sdk.dataHandler();
        handler.setDelegate(sdk.recorder());
        // A sticky battery broadcast of level 45 on scale 50 is stored as 45 / 50 × 100 = 90, the
        // string asserted in the battery table below.
        sdk.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        String tripId = handler.startTracking();
        sdk.pump();
        assertTrue(handler.isTracking());
        assertEquals(tripId, handler.getCurrentTripId());

        sdk.location(12f, System.currentTimeMillis() + 5000);
        sdk.motion(Sensor.TYPE_GRAVITY, 0f, 0f, 9.81f);
        // The two gravity samples are more than a second apart, and the motion table ends up with
        // one row for them.
        Thread.sleep(1100);
        sdk.motion(Sensor.TYPE_GRAVITY, 0f, 0.5f, 9.8f);
        sdk.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        sdk.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        sdk.pump();
        handler.stopTracking();
        sdk.pump();

        assertFalse(handler.isTracking());
        // Only tracking changes reach the delegate: false before the trip starts, true on start,
        // false on stop. The call and SMS rows asserted next reach the table without ever being
        // heard as Events.
        assertEquals(Arrays.asList(false, true, false), sdk.heard);
        assertEquals(Arrays.asList("START", "CALL_RINGING", "SMS_RECEIVED", "STOP"),
                sdk.column("select event from triggeredEvents order by id"));
        assertEquals(Arrays.asList("90"), sdk.column("select level from battery"));
        assertEquals(1, sdk.count("locations"));
        assertEquals(1, sdk.count("motionComponents"));
        assertEquals(Arrays.asList(tripId), sdk.column("select distinct tripId from processing_queue"));
        assertEquals(7, sdk.count("processing_queue"));
    }

    @Test
    public void uploadSendsQueuedRowsToGateway() throws Exception {
        GatewayHandler gateway = StandInServer.start().gateway;
        // event names keep their spelling on a device whose language lowercases I differently
        Locale.setDefault(new Locale("tr", "TR"));
        DataHandler handler = sdk.dataHandler();
        handler.setUserId("driver@example.com");
        handler.setAppName("Drive Smart");
        String tripId = handler.startTracking();
        sdk.pump();
        Thread.sleep(5);
        sdk.location(8f, System.currentTimeMillis());
        Thread.sleep(5);
        sdk.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        sdk.pump();
        Thread.sleep(5);
        handler.stopTracking();
        sdk.pump();
        // Rows that share a timestamp go up as one fix, so the count of distinct timestamps is the
        // number of fixes the gateway should store. The 5 ms sleeps keep start, location, SMS and
        // stop on separate timestamps, giving four fixes.
        long fixes = sdk.db.getProcessingQueueDao().queryRawValue("select count(distinct timestamp) from processing_queue");

        // With a user id set, one second is enough for the queued rows to be uploaded and
        // accepted.
        sdk.advance(1);

        List<Map<String, Object>> stored = gateway.fixes(tripId);
        assertEquals(fixes, stored.size());
        // Only the second fix, from the GPS sample, carries a location, and its latitude is the
        // one SdkHarness.location() always sets.
        assertEquals(Arrays.asList(null, 48.8566, null, null), stored.stream()
                .map(f -> f.get("location") == null ? null : ((Map<?, ?>) f.get("location")).get("latitude")).collect(Collectors.toList()));
        // Event names arrive lowercased, with a dotted i in sms_received even under the Turkish
        // default locale.
        assertEquals(Arrays.asList(Arrays.asList("start"), Arrays.asList("sms_received"), Arrays.asList("stop")), stored.stream()
                .filter(f -> f.containsKey("event")).map(f -> f.get("event")).collect(Collectors.toList()));
        assertEquals("driver@example.com", ((Map<?, ?>) ((List<?>) gateway.routes().get("routes")).stream()
                .filter(r -> tripId.equals(((Map<?, ?>) r).get("trip_id"))).findFirst().get()).get("client_id"));
        // An accepted upload removes the queue rows and the location and event rows they pointed
        // to.
        assertEquals(0, sdk.count("processing_queue"));
        assertEquals(0, sdk.count("locations") + sdk.count("triggeredEvents"));
    }

    @Test
    public void tripIsRecordedAcrossDatabaseVersionChanges() throws Exception {
        // an install whose database is at an older version, with a table of another shape
        SQLiteDatabase file = sdk.app.openOrCreateDatabase("axadata.db", 0, null);
        // locations is created with only an id column and the file is marked version 2. The helper
        // must therefore deal with a table whose shape differs from its own before the trip can
        // record a fix.
        file.execSQL("create table locations (id integer)");
        file.setVersion(2);
        file.close();
        DataHandler handler = sdk.dataHandler();
        handler.startTracking();
        sdk.pump();
        sdk.location(12f, System.currentTimeMillis());
        handler.stopTracking();
        sdk.pump();
        assertEquals(Arrays.asList("START", "STOP"), sdk.column("select event from triggeredEvents order by id"));
        assertEquals(1, sdk.count("locations"));

        // then an older build opens the same file
        file = sdk.app.openOrCreateDatabase("axadata.db", 0, null);
        // The file is then marked version 4 and a fresh helper opens it. The empty location table
        // shows that the fix recorded above does not survive that open.
        file.setVersion(4);
        file.close();
        assertEquals(0, new AxaDataSqliteHelper(sdk.app).getLocationDao().countOf());
    }

    @Test
    public void releasedHandlerAndDestroyedUploaderLeaveNothingBehind() throws Exception {
        DataHandler handler = sdk.dataHandler();
        handler.setDelegate(sdk.recorder());
        // The handler is released before anything happens. When a second handler starts a trip,
        // the first one's delegate has heard only its initial false.
        handler.release();
        sdk.dataHandler().startTracking();
        sdk.pump();
        assertEquals(Arrays.asList(false), sdk.heard);

        // Counts the uploader's worker threads before the service is created, so the test can wait
        // for exactly that number again after destroy.
        long workers = uploadThreads();
        ServiceController<UploaderService> uploader = Robolectric.buildService(UploaderService.class).create();
        WeakReference<UploaderService> instance = new WeakReference<>(uploader.get());
        uploader.destroy();
        // Dropping the controller leaves the WeakReference as the only path to the service, so it
        // can clear once its worker threads are gone.
        uploader = null;
        sdk.waitFor(() -> uploadThreads() == workers);
        // Up to ten collections, 10 ms apart. The assert then fails if anything still holds the
        // destroyed service.
        for (int i = 0; i < 10 && instance.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(instance.get());
    }

    /**
     * Counts live threads whose names begin with UploaderService's full class name.
     */
    private static long uploadThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith(UploaderService.class.getName())).count();
    }

    @Test
    public void eventsReachDelegateAndFlushStressBuffer() throws Exception {
        DataHandler handler = sdk.dataHandler();
        handler.startTracking();
        sdk.pump();
        // The delegate is set after the trip has started and heard is cleared, so only what
        // follows is recorded.
        handler.setDelegate(sdk.recorder());
        sdk.heard.clear();

        handler.triggerEvent();
        sdk.pump();
        assertEquals(Arrays.asList(Event.OTHER), sdk.heard);
        assertEquals(Arrays.asList("START", "OTHER"), sdk.column("select event from triggeredEvents order by id"));

        // Thirty seconds pass, so the 30-second event gate checked in SdkRulesTest is open again
        // for the acceleration event.
        sdk.advance(30);
        sdk.location(15f, System.currentTimeMillis());
        sdk.motion(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 1f, 0f);
        Thread.sleep(60);
        sdk.motion(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 2f, 0f);
        // The two modest samples, 60 ms apart, are held back rather than written.
        assertEquals(0, sdk.count("motionComponents"));
        Thread.sleep(60);
        sdk.motion(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 11f, 3f);

        assertEquals(Arrays.asList(Event.OTHER, Event.ACCELERATION), sdk.heard);
        // Once the y 11 sample raises ACCELERATION, the table holds a single row: the y 2 sample
        // that was waiting. The y 1 and y 11 samples are not stored.
        assertEquals(Arrays.asList("2"), sdk.column("select cast(y as integer) from motionComponents"));
    }

    @Test
    public void scoreRoutesAndSettersFollowTheUpload() throws Exception {
        StandInServer.start();
        DataHandler handler = sdk.dataHandler();
        handler.setUserId("driver@example.com");
        // One speed threshold at 20, which the fixes at 10 and 25 below lie on either side of.
        handler.setSpeedEventThresholds(new float[] {20f});
        handler.setMaxDataPoints(2);
        handler.setNormalCaptureRate(0);
        String tripId = handler.startTracking();
        sdk.pump();
        long now = System.currentTimeMillis();
        sdk.location(10f, now + 5000);
        sdk.location(25f, now + 6000);
        sdk.motion(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0.1f);
        Thread.sleep(5);
        sdk.motion(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0.2f);
        handler.stopTracking();
        sdk.pump();
        // Two gyroscope samples 5 ms apart leave one row.
        assertEquals(1, sdk.count("motionComponents"));

        sdk.advance(1);
        // The queue empties over several seconds rather than at once. Three rows remain after the
        // first second, and the score reply below counts five fixes in all.
        assertEquals(3, sdk.count("processing_queue"));
        sdk.advance(2);
        assertEquals(0, sdk.count("processing_queue"));

        Map<String, Object> score = fetch(true, handler, tripId);
        assertEquals(90, score.get("score"));
        assertEquals(5, score.get("fixes"));
        List<?> routes = (List<?>) fetch(false, handler, null).get("routes");
        assertTrue(routes.stream().anyMatch(r -> tripId.equals(((Map<?, ?>) r).get("trip_id"))));
    }

    @Test
    public void obd2ReaderFeedsTripReadings() throws Exception {
        DataHandler handler = sdk.dataHandler();
        // The default adapter is enabled and has one bonded device named OBDII. The socket created
        // for that device has its streams wired to the Elm327 reader, which answers at a speed of
        // 60.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(reader).setName("OBDII");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(reader)));
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Elm327 elm = new Elm327(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        elm.setSpeed(60);
        elm.start();

        // BluetoothConnectionActivity lists the bonded devices in a dialog as name, newline,
        // address, and choosing the first item connects to it.
        Robolectric.buildActivity(BluetoothConnectionActivity.class).setup();
        sdk.pump();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OBDII\n00:1D:A5:68:98:8B", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        // ATE0 is the last set-up command the driver writes (see Obd2DriverTest), so waiting for
        // it waits until the whole set-up has been sent. The sleep and pump then let the reply be
        // handled.
        sdk.waitFor(() -> elm.received().contains("ATE0"));
        Thread.sleep(100);
        sdk.pump();

        String tripId = handler.startTracking();
        // Waits until the reader has received 01051 at least three times. The row check below
        // expects at least three readings, which uploadBuffer queues.
        sdk.waitFor(() -> Collections.frequency(elm.received(), "01051") >= 3);
        handler.uploadBuffer();
        sdk.pump();

        List<String> rows = sdk.column("select tripId || ' ' || speed || ' ' || rpm || ' ' || cast(round(load) as integer) || ' ' || temp from obd2");
        assertTrue(rows.size() >= 3);
        // Every row is identical: the trip id followed by the reader's speed, rpm, rounded load
        // and temperature.
        assertEquals(Collections.singleton(tripId + " 60 2550 35 90"), new HashSet<>(rows));
        // Each OBD2 row is also referenced by exactly one processing-queue row.
        assertEquals(rows.size(), sdk.db.getProcessingQueueDao().queryRawValue("select count(*) from processing_queue where obd2_id is not null"));
        // Interrupts the Elm327 reader started above.
        elm.interrupt();
    }
}
