// Stand-in for Azure Mobile Engagement's EngagementAgentUtils (not served here). The stand-in runs no
// process of its own, so the app is never in it.
package com.microsoft.azure.engagement;

import android.content.Context;

public final class EngagementAgentUtils {
    private EngagementAgentUtils() {
    }

    public static boolean isInDedicatedEngagementProcess(Context context) {
        return false;
    }

    public static String buildEngagementActivityName(Class<?> activityClass) {
        // This stub returns the simple name unchanged; the library drops a trailing "Activity", so
        // MainActivity gives Main.
        return activityClass.getSimpleName();
    }
}
