// Stand-in for Azure Mobile Engagement's EngagementConfiguration (not served here): the connection string
// and the real-time location report flags.
package com.microsoft.azure.engagement;

/**
 * Unlike Azure Mobile Engagement's class, only the connection string and real-time location flags
 * are kept; lazy-area reporting is absent.
 */
public class EngagementConfiguration {
    private String connectionString;
    private boolean realtimeLocationReport;
    private boolean backgroundRealtimeLocationReport;
    private boolean fineRealtimeLocationReport;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public boolean isRealtimeLocationReport() {
        return realtimeLocationReport;
    }

    public void setRealtimeLocationReport(boolean enabled) {
        realtimeLocationReport = enabled;
    }

    public boolean isBackgroundRealtimeLocationReport() {
        return backgroundRealtimeLocationReport;
    }

    public void setBackgroundRealtimeLocationReport(boolean enabled) {
        backgroundRealtimeLocationReport = enabled;
    }

    public boolean isFineRealtimeLocationReport() {
        return fineRealtimeLocationReport;
    }

    public void setFineRealtimeLocationReport(boolean enabled) {
        fineRealtimeLocationReport = enabled;
    }
}
