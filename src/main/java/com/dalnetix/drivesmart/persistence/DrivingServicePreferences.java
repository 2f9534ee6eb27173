/*
 * Keeps the automatic start and stop flags of the driving service, and whether the first automatic
 * start is still ahead, in a private preferences file behind a lazily created singleton. The first
 * getInstance call reads the resource flag that enables automatic start and opens the preferences;
 * later calls only replace the stored context. Start-related reads and writes depend on that flag,
 * while the stop flag is always read and written.
 */
package com.dalnetix.drivesmart.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetix.drivesmart.gu.R;

public class DrivingServicePreferences {

    public static final String KEY_START_SERVICE_RUNNING = "is_start_service_running";
    public static boolean DEFAULT_START_SERVICE_VALUE = true;

    public static final String KEY_STOP_SERVICE_RUNNING = "is_stop_service_running";
    public static final boolean DEFAULT_STOP_SERVICE_VALUE = true;

    public static final String KEY_IS_FIRST_TIME_AUTOMATIC_START = "is_first_time_automatic_start";

    /**
     * Replaced on every getInstance call; isFirstTimeAutomaticStart reads resources through the
     * latest one.
     */
    private static Context context;
    private static SharedPreferences drivingServicePreferences;
    private static SharedPreferences.Editor editor;

    private static DrivingServicePreferences instance = null;
    private static boolean isStartFunctionallityActivated = false;

    private DrivingServicePreferences() {

        // Read only once, when the singleton is built, and kept for the life of the process.
        isStartFunctionallityActivated = context.getResources().getBoolean(
                R.bool.is_start_automatically_started);

        drivingServicePreferences = context.getSharedPreferences(
                "DrivingServicePreferences", Context.MODE_PRIVATE);
        editor = drivingServicePreferences.edit();

    }

    public static DrivingServicePreferences getInstance(Context _context) {

        context = _context;

        if (instance == null) {
            instance = new DrivingServicePreferences();
        }

        return instance;

    }

    public boolean mustServiceStart() {

        // With the feature off this returns false even if true was stored; otherwise an unset key
        // gives DEFAULT_START_SERVICE_VALUE.
        if (!isStartFunctionallityActivated) {
            return false;
        } else {
            return drivingServicePreferences.getBoolean(KEY_START_SERVICE_RUNNING,
                    DEFAULT_START_SERVICE_VALUE);
        }

    }

    public void setStartService(boolean mustServiceRun) {

        // Writes nothing while the feature is off, so the stored value stays whatever was written
        // before.
        if (isStartFunctionallityActivated) {
            editor.putBoolean(KEY_START_SERVICE_RUNNING, mustServiceRun);
            // commit writes synchronously, so the value is on disk when this method returns.
            editor.commit();
        }

    }

    public boolean mustServiceStop() {

        return drivingServicePreferences.getBoolean(KEY_STOP_SERVICE_RUNNING,
                DEFAULT_STOP_SERVICE_VALUE);

    }

    public void setStopService(boolean mustServiceRun) {

        editor.putBoolean(KEY_STOP_SERVICE_RUNNING, mustServiceRun);
        editor.commit();

    }

    public boolean isFirstTimeAutomaticStart() {

        // True only when both resource flags are on and the key is unset or stored as true; an
        // unset key counts as the first time.
        if (!isStartFunctionallityActivated
                || !context.getResources()
                .getBoolean(
                        R.bool.is_finish_start_service_message_enabled)) {
            return false;
        } else {
            return drivingServicePreferences.getBoolean(
                    KEY_IS_FIRST_TIME_AUTOMATIC_START, true);
        }

    }

    public void setFirstTimeAutomaticStart(boolean firstTimeAutomaticStart) {

        editor.putBoolean(KEY_IS_FIRST_TIME_AUTOMATIC_START,
                firstTimeAutomaticStart);
        editor.commit();

    }

}
