// Stand-in for HockeyApp's UpdateManager (not served here): there is no update server, so no update is
// ever found; register only notes the app id in the log.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public final class UpdateManager {
    private UpdateManager() {
    }

    /**
     * HockeyApp's register asks its server for a newer build and may show an update dialog; this
     * one only logs.
     */
    public static void register(Activity activity, String appId) {
        Log.d("UpdateManager", "no update for " + appId);
    }
}
