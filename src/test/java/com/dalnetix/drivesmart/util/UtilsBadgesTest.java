/*
 * Tests two badge paths in UtilsBadges against the test server's web service. The first is the
 * catalogue update run at login, which the test observes only through the request URLs the app
 * writes to the log. The second is the record detection in checkNewBadges, which the test observes
 * through its callback. Each test starts from a new process and an empty log, so badgeBatches and
 * count see only that test's requests. Both tests call logIn first, because the catalogue is
 * fetched at login and records are reported only while a user is logged in.
 */
package com.dalnetix.drivesmart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnetix.drivesmart.TestSupport;
import com.dalnetix.drivesmart.login.LoginManager;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Record;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.TripPoints;
import com.dalnetix.drivesmart.persistence.Persistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebServiceHandler;

@RunWith(RobolectricTestRunner.class)
public class UtilsBadgesTest {

    @Before
    public void newProcess() throws Exception {
        TestSupport.newProcess();
        // ShadowLog keeps its entries between tests. Clearing it here lets badgeBatches treat the
        // first getBadges2 entry as this test's.
        ShadowLog.reset();
    }

    /** Logs a stand-in user in as the login screen does, and waits for the badge catalogue and its images. */
    private static void logIn() throws Exception {
        // nanoTime in the address gives every call a distinct email on the shared server.
        WebServiceHandler.User user = TestSupport.server().webService.addUser("badges" + System.nanoTime() + "@example.com", "pw", "Bo", "Ng");
        LoginManager.userLogged(String.valueOf(user.id), user.email, "pw", false, true);
        TestSupport.waitUntil(() -> {
            List<Badge> badges = Persistence.getBadges();
            for (Badge badge : badges) {
                // A badge with a large image URL counts as ready only when both its large and
                // small image files exist. Badges without a large URL are not waited on for
                // images.
                if (badge.getLargeImageURL() != null && !(ImageDownloader.getFile(badge.getLargeImageURL()).exists()
                        && ImageDownloader.getFile(badge.getSmallImageURL()).exists())) {
                    return false;
                }
            }
            // Also requires the whole catalogue to be stored, so the wait ends after the last
            // batch is saved, not the first.
            return badges.size() == WebServiceHandler.BADGE_COUNT;
        });
    }

    /** Number of ids of each getBadges2 request sent so far. */
    private static List<Integer> badgeBatches() {
        List<Integer> batches = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Request url: ") && item.msg.contains("getBadges2")) {
                String url = android.net.Uri.decode(item.msg); // the query's values are URL-encoded
                // Skips the five characters of "ids=[", then cuts at the first ']' and counts the
                // comma-separated parts. For example "ids=[4,5,6]&x" becomes "4,5,6]&x", then
                // "4,5,6", then 3. An empty "ids=[]" would still count 1, because splitting an
                // empty string gives one element.
                String ids = url.substring(url.indexOf("ids=[") + 5);
                batches.add(ids.substring(0, ids.indexOf(']')).split(",").length);
            }
        }
        return batches;
    }

    private static long count(String service) {
        // Counts logged request URLs that contain the service name right after a slash.
        return ShadowLog.getLogs().stream().filter(i -> i.msg.startsWith("Request url: ") && i.msg.contains("/" + service)).count();
    }

    @Test
    public void catalogueUpdateAtLoginFetchesNewBadgesInBatchesOfTwentyWithImages() throws Exception {
        List<Badge> known = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            Badge badge = new Badge();
            badge.setId(id);
            badge.setName("known");
            known.add(badge);
        }
        // Ids 1 to 3 are stored before login, so the update has to ask only for the ids it doesn't
        // have.
        Persistence.saveBadges(known);

        logIn();
        // The missing ids are sent as one full batch of 20 followed by a batch holding the
        // remaining 2.
        assertEquals(Arrays.asList(20, 2), badgeBatches());
        // A badge that was already stored keeps its local name; the update does not overwrite it.
        assertEquals("known", Persistence.getBadges(new int[] { 3 }).get(0).getName());
        assertEquals("16 trips", Persistence.getBadges(new int[] { 4 }).get(0).getName());

        // Nothing new: the ids are asked for, no badge is.
        UtilsBadges.checkUpdates();
        // Login's update made the first getAllBadgesIds request, so a count of 2 means
        // checkUpdates made exactly one more.
        TestSupport.waitUntil(() -> count("getAllBadgesIds") == 2);
        // settle lets any follow-up request run, so the next line can show that no third
        // getBadges2 batch was sent.
        TestSupport.settle();
        assertEquals(2, badgeBatches().size());
    }

    /**
     * Builds an unsaved trip holding only the scores and the distance that records are compared
     * on.
     */
    private static Trip trip(double global, double acceleration, double braking, double turns, double distance) {
        Trip trip = new Trip();
        trip.setScoreGlobal(global);
        trip.setScoreAcceleration(acceleration);
        trip.setScoreBraking(braking);
        trip.setScoreTurns(turns);
        trip.setTotalDistance(distance);
        return trip;
    }

    /** The records reported for the trip (checked against the stored trips), or null when none is. */
    private static List<Record.RecordTypes> records(Trip current, boolean experienceRecord) {
        TripPoints points = new TripPoints();
        // With no new badges, onNewBadges must not fire; the flag on the next line alone decides
        // the experience record.
        points.setBadges(new int[0]);
        points.setPointExperienceRecord(experienceRecord);
        List<Record.RecordTypes> found = new ArrayList<>();
        // The anonymous callback can only write through an effectively final local, hence the
        // one-element array. It is read right after the call, so this relies on checkNewBadges
        // calling back before it returns.
        final boolean[] called = new boolean[1];
        UtilsBadges.checkNewBadges(points, current, new UtilsBadges.CheckNewAchievementsCallback() {
            @Override
            public void onNewBadges(ArrayList<Badge> badges) {
                throw new AssertionError("no badge expected");
            }

            @Override
            public void onNewRecord(ArrayList<Record> records) {
                called[0] = true;
                for (Record record : records) {
                    found.add(record.getRecordType());
                }
            }
        });
        // null means the callback never ran, which is different from a callback that reported no
        // records.
        return called[0] ? found : null;
    }

    @Test
    public void recordsBeatEveryOtherTripStrictlyInPriorityOrder() throws Exception {
        logIn();
        // This trip beats the 2000-distance trip in every field, so a new trip sets a record only
        // by beating 150, 50, 60, 40 or 5000.
        Trip other = trip(150, 50, 60, 40, 5000);
        Persistence.saveTrip(other);
        Persistence.saveTrip(trip(100, 20, 20, 20, 2000));

        // Only the experience record is reported, although 200 also beats the best global score of
        // 150.
        assertEquals(Arrays.asList(Record.RecordTypes.RecordExperiencePoints), records(trip(200, 70, 70, 60, 9000), true));
        // The global score record hides the category records, even though 70, 70 and 60 each beat
        // 50, 60 and 40.
        assertEquals(Arrays.asList(Record.RecordTypes.RecordScorePoints), records(trip(200, 70, 70, 60, 9000), false));
        // A tie is no record: global and braking equal the other trip's.
        assertEquals(Arrays.asList(Record.RecordTypes.RecordAcceleration, Record.RecordTypes.RecordTurn), records(trip(150, 55, 60, 45, 9000), false));
        // Every score loses, but 9000 beats the best distance of 5000, so only the distance record
        // is reported.
        assertEquals(Arrays.asList(Record.RecordTypes.RecordDistance), records(trip(100, 10, 10, 10, 9000), false));
        // 5000 only ties the best distance, so the callback is never called.
        assertEquals(null, records(trip(100, 10, 10, 10, 5000), false));
        // The trip itself (same id) is not compared.
        assertEquals(Arrays.asList(Record.RecordTypes.RecordScorePoints), records(other, false));

        LoginManager.logOut();
        // Once logged out, even a trip that beats every field reports nothing.
        assertEquals(null, records(trip(200, 70, 70, 60, 9000), false));
        // The record checks stored no trips; only the two saved above remain.
        assertTrue(Persistence.getTripsByDate().size() == 2);
    }
}
