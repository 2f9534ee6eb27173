// Stand-in for Azure Mobile Engagement's internal request configuration (service.c, not served here): the
// connection string reports are sent under; a() is null when none is configured.
package com.microsoft.azure.engagement.service;

public final class c {
    private final String connectionString;

    public c(String connectionString) {
        this.connectionString = connectionString;
    }

    public String a() {
        return connectionString;
    }
}
