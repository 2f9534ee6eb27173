// Stand-in for Azure Mobile Engagement's internal application context holder (service.a, not served here),
// set by EngagementAgent.getInstance.
package com.microsoft.azure.engagement.service;

import android.content.Context;

public final class a {
    private static Context context;

    private a() {
    }

    public static Context a() {
        return context;
    }

    public static void a(Context applicationContext) {
        context = applicationContext;
    }
}
