// Stand-in for Azure Mobile Engagement's EngagementAgent (not served here). It holds the application context
// and configuration for the service classes, hands the configuration to real-time location reporting (t),
// which runs while an activity is shown, and gives the device a random id kept in the app's preferences.
package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.microsoft.azure.engagement.service.a;
import com.microsoft.azure.engagement.service.b;
import com.microsoft.azure.engagement.service.c;
import com.microsoft.azure.engagement.service.t;

import java.util.UUID;

public class EngagementAgent {
    private static EngagementAgent instance;

    private final Context context;
    private String currentActivityName;

    public interface Callback<T> {
        void onResult(T result);
    }

    private EngagementAgent(Context context) {
        this.context = context;
    }

    public static synchronized EngagementAgent getInstance(Context context) {
        if (instance == null) {
            a.a(context.getApplicationContext());
            instance = new EngagementAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void init(EngagementConfiguration configuration) {
        b.a(configuration);
        t.a().a(configuration, new c(configuration.getConnectionString()));
    }

    public void getDeviceId(Callback<String> callback) {
        SharedPreferences prefs = context.getSharedPreferences("standin_engagement", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).commit();
        }
        callback.onResult(id);
    }

    /** A new session starts when an activity is shown after none was. */
    public void startActivity(Activity activity, String activityName, Bundle extras) {
        if (currentActivityName == null) {
            t.a().a(UUID.randomUUID().toString());
        }
        currentActivityName = activityName;
        t.a().c();
    }

    public void endActivity() {
        currentActivityName = null;
        t.a().d();
    }
}
