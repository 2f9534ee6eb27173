// Stand-in for Azure Mobile Engagement's internal configuration holder (service.b, not served here): the
// configuration EngagementAgent.init was given, or an empty one before that.
package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementConfiguration;

public final class b {
    private static EngagementConfiguration configuration;

    private b() {
    }

    public static synchronized EngagementConfiguration a() {
        if (configuration == null) {
            configuration = new EngagementConfiguration();
        }
        return configuration;
    }

    public static synchronized void a(EngagementConfiguration engagementConfiguration) {
        configuration = engagementConfiguration;
    }
}
