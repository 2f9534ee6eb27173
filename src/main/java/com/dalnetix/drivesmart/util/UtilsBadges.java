/*
 * Keeps the local badge catalogue in step with the server, and after a trip decides which badges
 * or personal records to report. checkUpdates starts an AsyncTask that asks for every badge id,
 * compares them with the persisted badges through getNewBadgesIds, and then fetches the missing
 * badges in batches of at most 20. Each batch response saves the badges, starts their image
 * downloads and requests the next batch. checkNewBadges reads the badge ids attached to the trip
 * points. With none, it compares the current trip against the stored trips to pick records. With
 * some, it loads the known badges and fetches the unknown ones, reporting through
 * CheckNewAchievementsCallback.
 */
package com.dalnetix.drivesmart.util;

import android.os.AsyncTask;
import android.util.Log;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.TripPoints;
import com.dalnetix.drivesmart.persistence.Persistence;
import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class UtilsBadges {

    private static final String TAG = UtilsBadges.class.getSimpleName();

    /**
     * The badge id is appended as the last query parameter, so id 7 gives a URL ending in
     * "getBadgeImage?density=xhdpi&size=large&id=7".
     */
    public static String getBadgeSharingImageUrl(Badge badge) {
        return Config.SERVER_URL + "getBadgeImage?density=xhdpi&size=large&id=" + badge.getId();
    }

    public static void checkUpdates() {
        // A new UpdateChecker is built on every call, because an AsyncTask instance can be
        // executed only once.
        new UpdateChecker().execute();
    }

    /**
     * Acts as its own callback for both the id-list request and the badge-batch requests, and
     * tells them apart by requestType. The whole download chain runs through these responses, not
     * through doInBackground.
     */
    private static class UpdateChecker extends AsyncTask<Void, Void, Void> implements WebServiceRequest.WebServicesCallback  {

        /**
         * Queue of ids still to fetch. It is null until the id-list response arrives, and
         * getNewBadges takes it apart one batch at a time.
         */
        int[] newIds;

        @Override
        protected Void doInBackground(Void... params) {
            // Only starts the id-list request; all further work happens in onWebServiceResponse.
            WebServices.getAllBadgesIds(this);
            return null;
        }

        @Override
        public void onWebServiceResponse(WebServices.RequestType requestType, WebServices.ServiceError serviceError, byte[] bytes, JSONObject data) {
            // An error on either request type ends the chain, so any ids still queued in newIds
            // are not requested.
            if (serviceError != WebServices.ServiceError.ServiceErrorNone) {
                Log.e(TAG, "Error getting badges list: " + serviceError);
                return;
            }
            if (requestType == WebServices.RequestType.RequestTypeGetAllBadgesIds) {

                int[] serverIds = UtilsJSON.getBadgesIdsFromJSON(data);
                List<Badge> localBadges = Persistence.getBadges();
                // Keeps only the server ids that have no matching stored badge, so badges already
                // on the device are not downloaded again.
                newIds = getNewBadgesIds(serverIds, localBadges);
                getNewBadges();

            } else if (requestType == WebServices.RequestType.RequestTypeGetBadges) {

                List<Badge> newBadges = UtilsJSON.getBadgesFromJSON(data);
                // Badges are persisted first; then both the large and the small image of each one
                // are downloaded.
                Persistence.saveBadges(newBadges);
                for (Badge badge: newBadges) {
                    new ImageDownloader().download(badge.getLargeImageURL());
                    new ImageDownloader().download(badge.getSmallImageURL());
                }
                // Each batch response triggers the next batch. The chain ends when newIds is
                // empty.
                getNewBadges();
            }
        }

        /**
         * Sends at most 20 ids per request. With 45 new ids, the first call sends ids 0–19 and
         * leaves 25 queued, the next sends 20 and leaves 5, and the third sends the last 5. The
         * response to that batch finds the queue empty and sends nothing.
         */
        private void getNewBadges() {
            // An empty queue ends the chain without any request.
            if (newIds.length != 0) {
                int[] thisRequest = null;
                int MAX_BADGES_PER_REQUEST = 20;
                if (newIds.length > MAX_BADGES_PER_REQUEST) {
                    thisRequest = Arrays.copyOfRange(newIds, 0, MAX_BADGES_PER_REQUEST);
                    newIds = Arrays.copyOfRange(newIds, MAX_BADGES_PER_REQUEST, newIds.length);
                } else {
                    // The remaining ids all fit in one request, so the queue is reset to empty and
                    // the next response stops the chain.
                    thisRequest = newIds;
                    newIds = new int[0];
                }
                WebServices.getBadges(thisRequest, this);
            }
        }
    }

    /**
     * A fresh checker is used for each call, because it holds the callback and the badge list
     * between the request and its response.
     */
    public static void checkNewBadges(TripPoints tripPoints, Trip currentTrip, CheckNewAchievementsCallback callback) {
        new NewBadgesChecker().checkNewBadges(tripPoints, currentTrip, callback);
    }

    private static class NewBadgesChecker implements WebServiceRequest.WebServicesCallback {

        private CheckNewAchievementsCallback callback;
        /**
         * Locally stored badges for the trip's ids. The response handler appends any downloaded
         * badges to this list.
         */
        private ArrayList<Badge> badges;

        public void checkNewBadges(TripPoints tripPoints, Trip currentTrip, CheckNewAchievementsCallback callback) {
            this.callback = callback;
            int[] badgesIds = tripPoints.getBadges();

            // Records are computed only when the trip points carry no badges. A single call
            // therefore reports either badges or records, never both.
            if (badgesIds.length == 0 ) {

                // The callback fires only when at least one record was found.
                ArrayList<Record> records = getRecords(currentTrip, tripPoints.isPointExperienceRecord());
                if (records != null && records.size() > 0) {
                    callback.onNewRecord(records);
                }

            } else {

                badges = Persistence.getBadges(badgesIds);
                // Reuses the server-sync diff to find trip badge ids with no stored badge. Trip
                // ids {3,5} with only badge 3 stored give {5}.
                int[] newBadgesIds = getNewBadgesIds(badgesIds, badges);
                if (newBadgesIds.length > 0) {
                    // Reporting is deferred to onWebServiceResponse, which sends the stored and
                    // the downloaded badges together.
                    WebServices.getBadges(newBadgesIds, this);
                } else {
                    // Nothing is reported when none of the trip's badge ids matched a stored
                    // badge.
                    if (!badges.isEmpty()) {
                        callback.onNewBadges(badges);
                    }
                }
            }
        }

        /**
         * Each flag starts true and is cleared by any other stored trip whose value is equal or
         * higher, so a tie is not a record. When no user is logged in, the loop is skipped and an
         * empty list is returned.
         */
        private ArrayList<Record> getRecords(Trip currentTrip, boolean tripPointExperienceRecord) {

            ArrayList<Record> records = new ArrayList<>();

            boolean bestScore = true;
            boolean bestDistance = true;
            boolean bestAcceleration = true;
            boolean bestBreak = true;
            boolean bestTurn = true;
            // The experience record is not compared with stored trips; it is taken as given from
            // the trip points.
            boolean bestExperiencePoints = tripPointExperienceRecord;
            boolean bestAccelerationBreakTurn;

            List<Trip> trips = Persistence.getTripsByDate();

            if (LoginManager.isUserLogged()) {

                Trip t;
                for (int i = 0; i < trips.size(); i++) {
                    t = trips.get(i);
                    // Skips null entries and any trip with the current trip's id, so the current
                    // trip cannot beat itself.
                    if (t != null && t.getId() != currentTrip.getId()) {

                        Log.d("record", "----");

                        Log.d("record", "bestScore = " + bestScore + " ;trip.getScoreGlobal():" + trips.get(i).getScoreGlobal() +
                                "currentTrip.getScoreGlobal():" + currentTrip.getScoreGlobal());
                        if (bestScore && trips.get(i).getScoreGlobal() >= currentTrip.getScoreGlobal()) {
                            bestScore = false;
                            Log.d("record", "bestScore = false");
                        }
                        // The three sub-scores are compared only while at least one of them can
                        // still be a record. Flags only ever go from true to false, so re-checking
                        // an already cleared one changes nothing.
                        if (bestAcceleration || bestBreak || bestTurn) {
                            Log.d("record", "bestAcceleration = " + bestAcceleration + " ;trip.getScoreAcceleration():" + trips.get(i).getScoreAcceleration() +
                                    "currentTrip.getScoreAcceleration():" + currentTrip.getScoreAcceleration());
                            if (trips.get(i).getScoreAcceleration() >= currentTrip.getScoreAcceleration()) {
                                bestAcceleration = false;
                                Log.d("record", "bestAcceleration = false");
                            }
                            Log.d("record", "bestBreak = " + bestBreak + " ;trip.getScoreBraking():" + trips.get(i).getScoreBraking() +
                                    "currentTrip.getScoreBraking():" + currentTrip.getScoreBraking());
                            if (trips.get(i).getScoreBraking() >= currentTrip.getScoreBraking()) {
                                bestBreak = false;
                                Log.d("record", "bestBreak = false");
                            }
                            Log.d("record", "bestTurn = " + bestTurn + " ;trip.getScoreTurns():" + trips.get(i).getScoreTurns() +
                                    "currentTrip.getScoreTurns():" + currentTrip.getScoreTurns());
                            if (trips.get(i).getScoreTurns() >= currentTrip.getScoreTurns()) {
                                bestTurn = false;
                                Log.d("record", "bestTurn = false");
                            }
                        }

                        Log.d("record", "bestDistance = " + bestDistance + " ;trip.getTotalDistance():" + trips.get(i).getTotalDistance() +
                                "currentTrip.getTotalDistance():" + currentTrip.getTotalDistance());
                        if (bestDistance && trips.get(i).getTotalDistance() >= currentTrip.getTotalDistance()) {
                            bestDistance = false;
                            Log.d("record", "bestDistance = false");
                        }

                    } else {
                        Log.d("record", "Trip es null o tiene el mismo ID!");

                    }
                }

                // Lets the chain below treat acceleration, braking and turns as one tier. A trip
                // with the best braking and the best distance yields only RecordBrake, because
                // this tier is checked before distance.
                bestAccelerationBreakTurn = (bestAcceleration || bestBreak || bestTurn);
                Log.d("record", "----------------------------");
                Log.d("record", "bestExperiencePoints --> " + bestExperiencePoints );
                Log.d("record", "bestScore --> " + bestScore );
                Log.d("record", "bestAcceleration --> " + bestAcceleration );
                Log.d("record", "bestBreak --> " + bestBreak );
                Log.d("record", "bestTurn --> " + bestTurn );
                Log.d("record", "bestAccelerationBreakTurn --> " + bestAccelerationBreakTurn );
                Log.d("record", "bestDistance --> " + bestDistance );
                Log.d("record", "----------------------------");

                //FORMA PRIORITARIA !!!!
                //EXPERIENCIA -> GLOBAL -> A/B/T -> DISTANCIA

                if (bestExperiencePoints) {
                    // The experience record carries 0.0, not a value taken from the trip.
                    Record recordOnTrip = new Record(Record.RecordTypes.RecordExperiencePoints, 0.0);
                    records.add(recordOnTrip);
                    Log.d("record", "** Añadimos record RecordExperiencePoints");

                } else if (bestScore) {
                    Record recordOnTrip = new Record(Record.RecordTypes.RecordScorePoints, currentTrip.getScoreGlobal());
                    records.add(recordOnTrip);
                    Log.d("record", "** Añadimos record RecordScorePoints");

                } else if (bestAccelerationBreakTurn) {
                    // Within this tier, every sub-score that is still best adds its own record, so
                    // up to three records can be returned.
                    if (bestAcceleration) {
                        Record recordOnTrip = new Record(Record.RecordTypes.RecordAcceleration, currentTrip.getScoreAcceleration());
                        records.add(recordOnTrip);
                        Log.d("record", "** Añadimos record RecordAcceleration bestAcceleration");
                    }
                    if (bestBreak) {
                        Record recordOnTrip = new Record(Record.RecordTypes.RecordBrake, currentTrip.getScoreBraking());
                        records.add(recordOnTrip);
                        Log.d("record", "** Añadimos record RecordBrake bestBreak");
                    }
                    if (bestTurn) {
                        Record recordOnTrip = new Record(Record.RecordTypes.RecordTurn, currentTrip.getScoreTurns());
                        records.add(recordOnTrip);
                        Log.d("record", "** Añadimos record RecordTurn bestTurn");
                    }

                } else if (bestDistance) {
                    Record recordOnTrip = new Record(Record.RecordTypes.RecordDistance, currentTrip.getTotalDistance());
                    records.add(recordOnTrip);
                    Log.d("record", "** Añadimos record RecordDistance");

                }

            }

            // The list is empty when no user is logged in or when no flag survived.
            return records;
        }


        @Override
        public void onWebServiceResponse(WebServices.RequestType requestType, WebServices.ServiceError serviceError, byte[] bytes, JSONObject data) {
            // On an error, nothing is reported, not even the badges that were already found
            // locally.
            if (serviceError == WebServices.ServiceError.ServiceErrorNone) {
                List<Badge> newBadges = UtilsJSON.getBadgesFromJSON(data);
                Persistence.saveBadges(newBadges);
                // The downloaded badges are appended to the locally found ones, so the callback
                // receives the full set for the trip.
                badges.addAll(newBadges);
                if (!badges.isEmpty()) {
                    callback.onNewBadges(badges);
                }
            } else {
                Log.e(TAG, "Error getting badges list: " + serviceError);
            }
        }
    }

    /**
     * Receives the outcome of checkNewBadges. One call leads to either onNewBadges or onNewRecord,
     * not both.
     */
    public interface CheckNewAchievementsCallback {
        public void onNewBadges(ArrayList<Badge> badges);
        public void onNewRecord(ArrayList<Record> records);
    }

    /**
     * Returns the serverIds that match no local badge id, keeping their order and any duplicates.
     * Server {1,2,4} with local {2} gives {1,4}. Empty input gives an empty array.
     */
    private static int[] getNewBadgesIds(int[] serverIds, List<Badge> localBadges) {
        List<Integer> newIds = new ArrayList<>();
        for (int serverId: serverIds) {
            boolean newBadge = true;
            for (Badge localBadge: localBadges) {
                if (serverId == localBadge.getId()) {
                    newBadge = false;
                    break;
                }
            }
            if (newBadge) {
                newIds.add(serverId);
            }
        }

        int[] res;
        // Returns a zero-length array rather than null, so callers can test length directly.
        if (newIds.isEmpty()) {
            res = new int[]{};
        } else {
            res = new int[newIds.size()];
            for (int i=0; i<newIds.size(); i++) {
                res[i]=newIds.get(i);
            }
        }

        return res;
    }
}
