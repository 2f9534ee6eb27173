/*
 * Android service owning the GPS and accelerometer subscriptions and at most one DriveRecorder;
 * the static flags isRecording and isServiceActive show its state to other code. Clients bind to
 * get the instance, set a BeginDriveListener, and call startDriving and stopDriving. In automatic
 * mode the GPS callback counts fast fixes to start a session and re-arms the autoStop timer on the
 * main-looper handler. One location subscription serves both speed watching and recording, so
 * ending a session removes it and lookForSpeed requests it again.
 */
package com.dalnetix.drivesmart.recorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.dil.DilManager;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.persistence.DrivingServicePreferences;
import com.dalnetix.drivesmart.recorder.DriveRecorderEventRefinement.BeginDriveListener;
import com.dalnetix.drivesmart.recorder.eventRefinement.RefinementConfiguration;

/**
 * Records drives. A manual session runs from startDriving to stopDriving. While the service is
 * active (automatic start on), lookForSpeed watches the GPS and begins a session on its own after
 * RefinementConfiguration.MIN_SPEED_TIMES fixes in a row at DETECTS_MIN_SPEED m/s or more; such a
 * session ends on its own (when DrivingServicePreferences.mustServiceStop) once the car has not moved
 * faster than Constants.MIN_SPEED_BACKGROUND km/h for Constants.WAIT_SECONDS_STOP_DRIVING seconds.
 */
public class DrivingService extends Service implements LocationListener, SensorEventListener {

    private static final String TAG = DrivingService.class.getSimpleName();

    /**
     * Static so other code can read the state without binding.
     */
    public static boolean isRecording = false;
    public static boolean isServiceActive = false;

    private final IBinder binder = new DrivingServiceBinder();
    /**
     * autoStop and the simulator run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BeginDriveListener listener;
    private LocationManager locationManager;
    private SensorManager sensorManager;

    private DriveRecorder recorder;
    private boolean automatic;
    private long lastTime;
    /**
     * Consecutive fixes at DETECTS_MIN_SPEED or more while not recording; lookForSpeed and any
     * slower fix reset it.
     */
    private int speedTimes;
    private Location simulatedLocation;

    public class DrivingServiceBinder extends Binder {
        public DrivingService getService() {
            return DrivingService.this;
        }
    }

    private final Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            // If mustServiceStop says no, the timer is not posted again; only a later fast fix in
            // onLocationChanged re-arms it.
            if (DrivingServicePreferences.getInstance(DrivingService.this).mustServiceStop()) {
                Log.d(TAG, "Stood still, stopping the session");
                stopDriving(false);
            }
        }
    };

    /** Config.SIMULATE_GPS: a fix every second, driving north at 50 km/h. */
    private final Runnable simulator = new Runnable() {
        @Override
        public void run() {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setTime(System.currentTimeMillis());
            location.setSpeed(50 / 3.6f);
            // 0.000125 degrees of latitude is about 13.9 m, the distance covered in one second at
            // 50 km/h.
            location.setLatitude(simulatedLocation == null ? 40.4168 : simulatedLocation.getLatitude() + 0.000125);
            location.setLongitude(-3.7038);
            simulatedLocation = location;
            onLocationChanged(location);
            // Re-posts itself every second until stopLocationUpdates removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Created with automatic start on and a user logged in (MainActivity starts it at launch, or
        // the system restarts it): it watches the speed, as MainActivity.initDrivingService expects.
        if (DrivingServicePreferences.getInstance(this).mustServiceStart() && LoginManager.isUserLogged()) {
            lookForSpeed();
            generateNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it recreates it, and onCreate checks the conditions
        // again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        // A session may still be running, so the accelerometer listener goes too.
        sensorManager.unregisterListener(this);
        // A null token removes every pending callback, autoStop and simulator included.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void setBeginListener(BeginDriveListener listener) {
        this.listener = listener;
    }

    /** Manual session. */
    public void startDriving() {
        automatic = false;
        startRecording();
    }

    /** Watches the speed to begin a session on its own. */
    public void lookForSpeed() {
        // While recording, the recorder's location updates are already running and no speed
        // watching is needed.
        if (recorder != null) {
            return;
        }
        isServiceActive = true;
        speedTimes = 0;
        // Started, not only bound, so the service outlives its clients.
        startService(new Intent(this, DrivingService.class));
        startLocationUpdates();
    }

    public Trip stopDriving(boolean deleteService) {
        return stopDriving(deleteService, false);
    }

    /**
     * Ends the session: the trip goes to the listener's saveTrip (unless discarded), then its
     * stopDrive. The service then looks for speed again if it is active, or is deleted.
     *
     * @return the trip of the session, or null if none was recording
     */
    public Trip stopDriving(boolean deleteService, boolean discardTrip) {
        // Cancelled first so a pending autoStop cannot end a later session.
        handler.removeCallbacks(autoStop);
        Trip trip = null;
        if (recorder != null) {
            trip = recorder.stop();
            // Kept so getTime still reports the finished session after the recorder is dropped.
            lastTime = recorder.getTime();
            recorder = null;
            isRecording = false;
            sensorManager.unregisterListener(this);
            // This also ends speed watching; lookForSpeed below requests updates again when the
            // service stays active.
            stopLocationUpdates();
            DilManager.getDilManager(this).stopTracking();
            if (automatic) {
                showNotification(Constants.NOTIFICATION_STOP_DRIVING, R.string.session_stopped_alert_body, false, false);
            }
            if (listener != null) {
                if (!discardTrip) {
                    // The trip is saved before the listener hears stopDrive.
                    listener.saveTrip(trip);
                }
                listener.stopDrive();
            }
        }
        // Deleting takes precedence over going back to speed watching.
        if (deleteService) {
            deleteService(this);
        } else if (isServiceActive && DrivingServicePreferences.getInstance(this).mustServiceStart()) {
            lookForSpeed();
        }
        return trip;
    }

    /** Time of the session being recorded, or of the last one, in milliseconds. */
    public long getTime() {
        return recorder != null ? recorder.getTime() : lastTime;
    }

    /** The ongoing "service active" notification, with the action that disables automatic start. */
    public void generateNotification() {
        showNotification(Constants.NOTIFICATION_SERVICE, R.string.service_active_notification, true, true);
    }

    public void deleteService(Context context) {
        handler.removeCallbacks(autoStop);
        // While a session records, its location updates are left running.
        if (recorder == null) {
            stopLocationUpdates();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NOTIFICATION_START_DRIVING);
        notificationManager.cancel(Constants.NOTIFICATION_WANT_DISABLE_START);
        // Cleared so a later stopDriving does not call lookForSpeed again.
        isServiceActive = false;
        stopSelf();
    }

    private void startRecording() {
        // A second start while recording is ignored, so only one recorder and one subscription
        // exist.
        if (recorder != null) {
            return;
        }
        recorder = new DriveRecorder(null);
        isRecording = true;
        startLocationUpdates();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Without an accelerometer the refinement falls back to forces derived from GPS.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        DilManager.getDilManager(this).startTracking();
        if (listener != null) {
            listener.beginDrive();
        }
    }

    private void beginAutomaticDrive() {
        automatic = true;
        startRecording();
        showNotification(Constants.NOTIFICATION_START_DRIVING, R.string.session_started_alert_body, false, false);
        DrivingServicePreferences preferences = DrivingServicePreferences.getInstance(this);
        if (preferences.isFirstTimeAutomaticStart()) {
            showNotification(Constants.NOTIFICATION_WANT_DISABLE_START, R.string.alert_want_disable_start_automatic, true, false);
            preferences.setFirstTimeAutomaticStart(false);
        }
        // Armed at once, so a session that never reaches MIN_SPEED_BACKGROUND still gets checked
        // for stopping.
        handler.postDelayed(autoStop, Constants.WAIT_SECONDS_STOP_DRIVING * 1000L);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (recorder != null) {
            // A non-null result means this fix completed an event.
            if (recorder.onLocationChanged(location) != null) {
                DilManager.getDilManager(this).triggerEvent();
            }
            // Speed in m/s times 3.6 is km/h; each fast enough fix pushes the stop check
            // WAIT_SECONDS_STOP_DRIVING seconds further.
            if (automatic && location.getSpeed() * 3.6 >= Constants.MIN_SPEED_BACKGROUND) {
                handler.removeCallbacks(autoStop);
                handler.postDelayed(autoStop, Constants.WAIT_SECONDS_STOP_DRIVING * 1000L);
            }
        } else if (isServiceActive) {
            // With MIN_SPEED_TIMES of 3, fixes fast, fast, slow, fast, fast, fast count 1, 2, 0,
            // 1, 2, 3, and the sixth begins the drive.
            speedTimes = location.getSpeed() >= RefinementConfiguration.DETECTS_MIN_SPEED ? speedTimes + 1 : 0;
            if (speedTimes >= RefinementConfiguration.MIN_SPEED_TIMES) {
                beginAutomaticDrive();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (recorder != null) {
            recorder.onSensorChanged(event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void startLocationUpdates() {
        if (Config.SIMULATE_GPS) {
            handler.removeCallbacks(simulator);
            handler.post(simulator);
        } else {
            // At most one fix per 1000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    private void stopLocationUpdates() {
        handler.removeCallbacks(simulator);
        locationManager.removeUpdates(this);
    }

    private void showNotification(int id, int textId, boolean disableStartAction, boolean ongoing) {
        // Ongoing notifications stay until cancelled; the others vanish when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textId))
                .setContentIntent(getMainActivityIntent(id))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (disableStartAction) {
            builder.addAction(0, getString(R.string.notification_want_disable_start_automatic),
                    getMainActivityIntent(Constants.NOTIFICATION_ACTION_DISABLE_START_AUTOMATIC));
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /** MainActivity handles the int extra notificationId (2: service, 98765: disable automatic start). */
    private PendingIntent getMainActivityIntent(int notificationId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notificationId", notificationId);
        // The notification id doubles as request code, so each id keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extra.
        return PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
