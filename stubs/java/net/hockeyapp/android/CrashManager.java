// Stand-in for HockeyApp's CrashManager (not served here): crash reports are not sent anywhere; register
// only notes the app id in the log.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public final class CrashManager {
    private CrashManager() {
    }

    /**
     * HockeyApp's register installs a crash handler and sends stored reports; this one only logs.
     */
    public static void register(Context context, String appId) {
        Log.d("CrashManager", "crash reports for " + appId + " stay on the device");
    }
}
