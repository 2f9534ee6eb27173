/*
 * Builds the reply body first, then posts the callback to the main looper. Callers therefore get
 * the answer later, never inside simulateService, the same way a real response reaches them.
 */
package com.dalnetix.drivesmart.webservices;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers, on the main thread, the services that have no server side yet (their names start
 * with "-"): storing a trip's data succeeds, reading it gives an empty list of points.
 */
public class MockResponses {

    public static void simulateService(final WebServiceRequest.ServiceRequest request) {
        final JSONObject json = new JSONObject();
        // Only trip-data reads get a body; every other type gets an empty JSON object, never null.
        if (request.type == WebServices.RequestType.RequestTypeGetTripData) {
            try {
                json.put("points", new JSONArray());
            } catch (JSONException e) {
                // Wraps the checked exception so the method needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A request with no callback is still accepted and simply produces nothing.
                if (request.callback != null) {
                    // Reported with no error and no raw bytes; the JSON holds the whole reply.
                    request.callback.onWebServiceResponse(request.type, WebServices.ServiceError.ServiceErrorNone, null, json);
                }
            }
        });
    }
}
