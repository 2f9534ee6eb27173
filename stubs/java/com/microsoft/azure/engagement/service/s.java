// Stand-in for Azure Mobile Engagement's internal report sender (service.s, not served here). It keeps the
// request configuration and session, and sends a location report as a request c that waits in `pending`
// until the transport answers it with a status (an HTTP status, or -1 with the error when nothing came
// back); the answer goes to the report's callback d. The stand-in has no engagement server, so the
// transport is whoever answers pending requests.
package com.microsoft.azure.engagement.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class s {
    static final List<c> pending = new ArrayList<>();

    private com.microsoft.azure.engagement.service.c requestConfig = new com.microsoft.azure.engagement.service.c(null);
    private String sessionId;
    private boolean flag;

    com.microsoft.azure.engagement.service.c a() {
        return requestConfig;
    }

    void a(com.microsoft.azure.engagement.service.c configuration) {
        requestConfig = configuration;
    }

    /** Kept as given; t clears it before each report, and the stand-in sends no differently for it. */
    void a(boolean value) {
        flag = value;
    }

    void a(String sessionId) {
        this.sessionId = sessionId;
    }

    void a(JSONObject info, long ageMillis, d callback) {
        JSONObject report = new JSONObject();
        try {
            report.put("location", info);
            report.put("age", ageMillis);
            report.put("session", sessionId);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        synchronized (pending) {
            pending.add(new c(report, callback));
        }
    }

    /** A report sent; a and d hold its answer once it came. */
    static final class c {
        int a;
        Exception d;
        final JSONObject report;
        private final s.d callback;

        c(JSONObject report, s.d callback) {
            this.report = report;
            this.callback = callback;
        }

        /** The transport's answer: status, and the error when there was no answer (status -1). */
        void answer(int status, Exception error) {
            synchronized (pending) {
                pending.remove(this);
            }
            a = status;
            d = error;
            callback.a(this);
        }
    }

    interface d {
        void a(c request);
    }
}
