/*
 * Runs two independent syncs through WebServices callbacks, with Persistence as the shared store.
 * syncPendingTrips starts one newTrip request for every pending trip without waiting between them,
 * so the replies can arrive in any order. getPendingNotifications makes a single read and replaces
 * the application's notifications only when it succeeds.
 */
package com.dalnetix.drivesmart.webservices;

import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.util.UtilsJSON;

import org.json.JSONObject;

/**
 * Work done when a user is logged in at start or logs in: sending the trips the server has not
 * accepted yet, and reading the friend notifications.
 */
public class SyncUtil {

    private static final String TAG = SyncUtil.class.getSimpleName();

    /**
     * Sends each pending trip with newtrip. A trip the server takes, or already has, stops being
     * pending; the points and badges of an accepted trip are stored. On any other error the trip
     * stays pending for the next sync.
     */
    public static void syncPendingTrips() {
        // The list is read once, so trips saved after this point wait for the next call.
        for (final Trip trip : Persistence.getPendingTrips()) {
            WebServices.newTrip(trip, new WebServiceRequest.WebServicesCallback() {
                @Override
                public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
                    // TripAlreadyExists counts as success, so a trip whose earlier reply was lost
                    // is not sent again and again.
                    if (error == WebServices.ServiceError.ServiceErrorNone || error == WebServices.ServiceError.ServiceErrorTripAlreadyExists) {
                        trip.setPending(false);
                        Persistence.updateTrip(trip);
                        // With no body, only the pending flag changes; the stored points and
                        // badges stay as they were.
                        if (json != null) {
                            UserProfile user = Persistence.getUserProfile();
                            // Each accepted reply overwrites the stored points and badges, so with
                            // several trips the reply handled last decides them.
                            user.setUserPoints(UtilsJSON.getUserPointsFromJSON(json));
                            Persistence.saveUserProfile(user);
                            Persistence.saveUserBadges(UtilsJSON.getUserBadgesFromJSON(json));
                        }
                    } else {
                        Log.w(TAG, "Trip " + trip.getId() + " not sent: " + error);
                    }
                }
            });
        }
    }

    /**
     * Reads the friend requests and friends count and hands them to the application.
     */
    public static void getPendingNotifications() {
        WebServices.getNotifications(new WebServiceRequest.WebServicesCallback() {
            @Override
            public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] response, JSONObject json) {
                // On an error or an empty body, the previous notifications stay.
                if (error == WebServices.ServiceError.ServiceErrorNone && json != null) {
                    Application.setNotifications(UtilsJSON.getNotificationsFromJSON(json));
                }
            }
        });
    }
}
