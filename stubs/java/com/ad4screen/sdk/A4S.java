// Stand-in for Ad4Screen's A4S push and in-app SDK (not served here). It runs no process of its own, so
// isInA4SProcess answers false; the rest keeps what the app hands it (opening intent, shown activity,
// device info, states) and logs events instead of sending them.
package com.ad4screen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class A4S {
    private static A4S instance;

    private final Bundle deviceInfo = new Bundle();
    private final Map<String, String> states = new HashMap<>();
    private Intent intent;
    private Activity activity;

    public static boolean isInA4SProcess(Context context) {
        return false;
    }

    public static synchronized A4S get(Context context) {
        if (instance == null) {
            instance = new A4S();
        }
        return instance;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Activity activity) {
        this.activity = activity;
    }

    public void stopActivity(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public void updateDeviceInfo(Bundle info) {
        deviceInfo.putAll(info);
    }

    public void putState(String name, String value) {
        states.put(name, value);
    }

    public void trackEvent(long eventId, String... values) {
        Log.d("A4S", "event " + eventId + " " + Arrays.toString(values));
    }
}
