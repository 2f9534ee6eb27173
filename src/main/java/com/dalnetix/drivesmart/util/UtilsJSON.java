/*
 * Maps the server's JSON answers to model objects, and the profile back to JSON. Every reader uses
 * opt accessors, so a missing field gives a default instead of an exception: null for ids and
 * profile strings, "" for other strings, and 0 or false for numbers and flags. A missing array
 * gives an empty list or array. The key constants are shared by the readers and by
 * userProfileToJSON, so renaming a value changes both the wire format and the stored profile.
 */
package com.dalnetix.drivesmart.util;

import com.dalnetix.drivesmart.model.AxaLink;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.FriendProfile;
import com.dalnetix.drivesmart.model.Notifications;
import com.dalnetix.drivesmart.model.Person;
import com.dalnetix.drivesmart.model.Rule;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.TripPoints;
import com.dalnetix.drivesmart.model.UserBadge;
import com.dalnetix.drivesmart.model.UserPoints;
import com.dalnetix.drivesmart.model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the web services' JSON answers into the model. The field names below are the contract
 * with the server. Every answer is an object; lists come inside it:
 * <ul>
 * <li>login, newaccount: {token, userId}</li>
 * <li>getuseraccount: the profile fields (the same names as updateaccount's parameters) plus
 * userId, email and country</li>
 * <li>getUserExperience, newtrip: {userPoints: {points, level, levelPoints, nextLevelPoints},
 * userBadges: [{id, date}]}</li>
 * <li>getusertrips: {trips: [{tripid, datestart, dateend, distance, globalscore, scorecornering,
 * scoreacceleration, scorebreaking}]} (the names of newtrip's parameters)</li>
 * <li>getTripExperiencePoints, getStoredTripsExperiencePoints: {tripPoints, rules: [{id, name,
 * points}], badges: [id], pointExperienceRecord}</li>
 * <li>getAllBadgesIds: {ids: [id]}; getBadges2: {badges: [{id, name, description, largeImageURL,
 * smallImageURL}]}</li>
 * <li>getNotifications: {newFriendRequests, totalFriends}</li>
 * <li>getFriendsList, getNewFriendRequests, getFindFriendsList, searchuseraccount: {users:
 * [{userId, name, image, points, level, status}]}; getFriendProfile: one such user plus sessions,
 * distance, numBadges, numFriends</li>
 * <li>GetApplicationsList: {apps: [{imageURL, name, bundleId, type (app|link), iosId2}]}</li>
 * <li>GetPopupVersion: {version}</li>
 * </ul>
 * Dates are ISO 8601 (UtilsDate), distances in metres.
 */
public class UtilsJSON {

    /**
     * These values must match the server's keys exactly, case included, because org.json lookups
     * are case-sensitive.
     */
    public static final String USER_ID = "userId";
    public static final String EMAIL = "email";
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String PHONE = "phone";
    public static final String ADDRESS_STREET = "addressStreet";
    public static final String ADDRESS_NUMBER = "addressNumber";
    public static final String ADDRESS_POSTCODE = "addressPostcode";
    public static final String ADDRESS_CITY = "addressCity";
    public static final String LANGUAGE = "defaultlanguageid";
    public static final String COUNTRY = "country";
    public static final String NEWSLETTER = "newsletteract";
    public static final String VEHICLE_BRAND = "vehiclebrand";
    public static final String VEHICLE_VERSION = "vehicleversion";
    public static final String VEHICLE_TYPE = "vehicletypeid";

    public static final String USER_POINTS = "userPoints";
    public static final String POINTS = "points";
    public static final String LEVEL = "level";
    public static final String LEVEL_POINTS = "levelPoints";
    public static final String NEXT_LEVEL_POINTS = "nextLevelPoints";
    public static final String USER_BADGES = "userBadges";
    /**
     * Reused by user badges, rules and badge objects.
     */
    public static final String ID = "id";
    public static final String DATE = "date";

    public static final String TRIPS = "trips";
    public static final String TRIP_ID = "tripid";
    public static final String DATE_START = "datestart";
    public static final String DATE_END = "dateend";
    public static final String DISTANCE = "distance";
    public static final String GLOBAL_SCORE = "globalscore";
    public static final String SCORE_CORNERING = "scorecornering";
    public static final String SCORE_ACCELERATION = "scoreacceleration";
    /**
     * The value is spelled as the server sends it, which differs from the constant's name.
     */
    public static final String SCORE_BRAKING = "scorebreaking";

    public static final String TRIP_POINTS = "tripPoints";
    public static final String RULES = "rules";
    public static final String NAME = "name";
    /**
     * In trip points answers this key holds badge ids; in getBadges2 answers it holds badge
     * objects. Each reader expects its own shape.
     */
    public static final String BADGES = "badges";
    public static final String EXPERIENCE_RECORD = "pointExperienceRecord";

    public static final String IDS = "ids";
    public static final String DESCRIPTION = "description";
    public static final String LARGE_IMAGE_URL = "largeImageURL";
    public static final String SMALL_IMAGE_URL = "smallImageURL";

    public static final String NEW_FRIEND_REQUESTS = "newFriendRequests";
    public static final String TOTAL_FRIENDS = "totalFriends";

    public static final String USERS = "users";
    public static final String STATUS = "status";
    public static final String SESSIONS = "sessions";
    public static final String NUM_BADGES = "numBadges";
    public static final String NUM_FRIENDS = "numFriends";

    public static final String APPS = "apps";
    public static final String IMAGE_URL = "imageURL";
    public static final String BUNDLE_ID = "bundleId";
    public static final String TYPE = "type";
    /**
     * Any other type value, or none at all, is read as a link.
     */
    public static final String TYPE_APP = "app";
    public static final String IOS_ID2 = "iosId2";

    public static final String VERSION = "version";

    public static String getUserIdFromJSON(JSONObject json) {
        // Null rather than "" when the answer has no userId.
        return json.optString(USER_ID, null);
    }

    /**
     * Reads a flat profile object. Newsletter and vehicle type default to false and 0 when absent,
     * and user points stay null unless the answer nests a userPoints object.
     */
    public static UserProfile getUserProfileFromJSON(JSONObject json) {
        UserProfile user = new UserProfile();
        user.setUserId(json.optString(USER_ID, null));
        user.setEmail(json.optString(EMAIL, null));
        user.setFirstName(json.optString(FIRST_NAME, null));
        user.setLastName(json.optString(LAST_NAME, null));
        user.setPhone(json.optString(PHONE, null));
        user.setAddressStreet(json.optString(ADDRESS_STREET, null));
        user.setAddressNumber(json.optString(ADDRESS_NUMBER, null));
        user.setAddressPostcode(json.optString(ADDRESS_POSTCODE, null));
        user.setAddressCity(json.optString(ADDRESS_CITY, null));
        user.setLanguage(json.optString(LANGUAGE, null));
        user.setCountry(json.optString(COUNTRY, null));
        user.setNewsLetterUpdates(json.optBoolean(NEWSLETTER));
        user.setVehicleBrand(json.optString(VEHICLE_BRAND, null));
        user.setVehicleVersion(json.optString(VEHICLE_VERSION, null));
        user.setVehicleCombustion(json.optInt(VEHICLE_TYPE));
        user.setUserPoints(getUserPointsFromJSON(json));
        return user;
    }

    /**
     * The profile in the form getUserProfileFromJSON reads (used to store it locally).
     */
    public static JSONObject userProfileToJSON(UserProfile user) {
        // putOpt skips null values, so a null field is left out and reads back as null. For
        // example, a profile without a phone writes no "phone" key, and getUserProfileFromJSON
        // sets phone to null again. Newsletter and vehicle type are always written with put.
        JSONObject json = new JSONObject();
        try {
            json.putOpt(USER_ID, user.getUserId());
            json.putOpt(EMAIL, user.getEmail());
            json.putOpt(FIRST_NAME, user.getFirstName());
            json.putOpt(LAST_NAME, user.getLastName());
            json.putOpt(PHONE, user.getPhone());
            json.putOpt(ADDRESS_STREET, user.getAddressStreet());
            json.putOpt(ADDRESS_NUMBER, user.getAddressNumber());
            json.putOpt(ADDRESS_POSTCODE, user.getAddressPostcode());
            json.putOpt(ADDRESS_CITY, user.getAddressCity());
            json.putOpt(LANGUAGE, user.getLanguage());
            json.putOpt(COUNTRY, user.getCountry());
            json.put(NEWSLETTER, user.getNewsLetterUpdates());
            json.putOpt(VEHICLE_BRAND, user.getVehicleBrand());
            json.putOpt(VEHICLE_VERSION, user.getVehicleVersion());
            json.put(VEHICLE_TYPE, user.getVehicleCombustion());
            // Nested under userPoints, in the shape getUserPointsFromJSON reads.
            UserPoints points = user.getUserPoints();
            if (points != null) {
                JSONObject p = new JSONObject();
                p.put(POINTS, points.getPoints());
                p.put(LEVEL, points.getLevel());
                p.put(LEVEL_POINTS, points.getLevelPoints());
                p.put(NEXT_LEVEL_POINTS, points.getNextLevelPoints());
                json.put(USER_POINTS, p);
            }
        } catch (JSONException e) {
            // org.json declares JSONException on put; it is rethrown unchecked so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Null when the answer has no userPoints.
     */
    public static UserPoints getUserPointsFromJSON(JSONObject json) {
        // Missing inner fields become 0; for example, {"userPoints":{"points":120}} gives 120
        // points at level 0 with 0 level points.
        JSONObject p = json.optJSONObject(USER_POINTS);
        if (p == null) {
            return null;
        }
        UserPoints points = new UserPoints();
        points.setPoints(p.optInt(POINTS));
        points.setLevel(p.optInt(LEVEL));
        points.setLevelPoints(p.optInt(LEVEL_POINTS));
        points.setNextLevelPoints(p.optInt(NEXT_LEVEL_POINTS));
        return points;
    }

    /**
     * Returns an empty list when userBadges is absent; a date that does not parse stays null on
     * its badge.
     */
    public static List<UserBadge> getUserBadgesFromJSON(JSONObject json) {
        List<UserBadge> badges = new ArrayList<>();
        JSONArray array = json.optJSONArray(USER_BADGES);
        // The null check in the loop condition makes a missing array read as zero items; the other
        // list readers loop the same way.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject b = array.optJSONObject(i);
            UserBadge badge = new UserBadge();
            badge.setId(b.optInt(ID));
            badge.setDate(UtilsDate.parseISO8601(b.optString(DATE)));
            badges.add(badge);
        }
        return badges;
    }

    /**
     * The server's trips keep the server's ids and are not pending.
     */
    public static List<Trip> getTripsFromJSON(JSONObject json) {
        List<Trip> trips = new ArrayList<>();
        JSONArray array = json.optJSONArray(TRIPS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.optJSONObject(i);
            Trip trip = new Trip();
            // Trip ids are read as long. Distance, in metres, and every score default to 0 when
            // absent.
            trip.setId(t.optLong(TRIP_ID));
            trip.setStartDate(UtilsDate.parseISO8601(t.optString(DATE_START)));
            trip.setEndDate(UtilsDate.parseISO8601(t.optString(DATE_END)));
            trip.setTotalDistance(t.optDouble(DISTANCE, 0));
            trip.setScoreGlobal(t.optDouble(GLOBAL_SCORE, 0));
            trip.setScoreTurns(t.optDouble(SCORE_CORNERING, 0));
            trip.setScoreAcceleration(t.optDouble(SCORE_ACCELERATION, 0));
            trip.setScoreBraking(t.optDouble(SCORE_BRAKING, 0));
            trip.setPending(false);
            trips.add(trip);
        }
        return trips;
    }

    /**
     * Null when the answer carries no trip points.
     */
    public static TripPoints getTripPointsFromJSON(JSONObject json) {
        // has() separates an answer without trip points from one that carries 0: {"tripPoints":0}
        // gives a TripPoints of 0, while {} gives null. A null answer also gives null.
        if (json == null || !json.has(TRIP_POINTS)) {
            return null;
        }
        TripPoints tripPoints = new TripPoints();
        tripPoints.setTripPoints(json.optInt(TRIP_POINTS));
        // False when the answer omits it.
        tripPoints.setPointExperienceRecord(json.optBoolean(EXPERIENCE_RECORD));
        List<Rule> rules = new ArrayList<>();
        JSONArray array = json.optJSONArray(RULES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject r = array.optJSONObject(i);
            Rule rule = new Rule();
            rule.setId(r.optInt(ID));
            rule.setName(r.optString(NAME));
            rule.setPoints(r.optInt(POINTS));
            rules.add(rule);
        }
        tripPoints.setRules(rules);
        // Absent badges become an empty array, never null.
        tripPoints.setBadges(getIntArray(json.optJSONArray(BADGES)));
        return tripPoints;
    }

    /**
     * Reads getBadges2 answers; absent text fields become "".
     */
    public static List<Badge> getBadgesFromJSON(JSONObject json) {
        List<Badge> badges = new ArrayList<>();
        JSONArray array = json.optJSONArray(BADGES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject b = array.optJSONObject(i);
            Badge badge = new Badge();
            badge.setId(b.optInt(ID));
            badge.setName(b.optString(NAME));
            badge.setDescription(b.optString(DESCRIPTION));
            badge.setLargeImageURL(b.optString(LARGE_IMAGE_URL));
            badge.setSmallImageURL(b.optString(SMALL_IMAGE_URL));
            badges.add(badge);
        }
        return badges;
    }

    /**
     * An empty array when ids is absent.
     */
    public static int[] getBadgesIdsFromJSON(JSONObject json) {
        return getIntArray(json.optJSONArray(IDS));
    }

    /**
     * Absent counts read as 0.
     */
    public static Notifications getNotificationsFromJSON(JSONObject json) {
        Notifications notifications = new Notifications();
        notifications.setNewFriendRequests(json.optInt(NEW_FRIEND_REQUESTS));
        notifications.setTotalFriends(json.optInt(TOTAL_FRIENDS));
        return notifications;
    }

    /**
     * Each user goes through readPerson, the same reader the friend profile uses.
     */
    public static List<Person> getPersonsFromJSON(JSONObject json) {
        List<Person> persons = new ArrayList<>();
        JSONArray array = json.optJSONArray(USERS);
        for (int i = 0; array != null && i < array.length(); i++) {
            Person person = new Person();
            readPerson(array.optJSONObject(i), person);
            persons.add(person);
        }
        return persons;
    }

    /**
     * The friend's person fields sit at the top level of the answer, next to sessions, distance,
     * numBadges and numFriends, which default to 0.
     */
    public static FriendProfile getFriendProfileFromJSON(JSONObject json) {
        FriendProfile friend = new FriendProfile();
        readPerson(json, friend);
        friend.setNumSessions(json.optInt(SESSIONS));
        friend.setTotalDistance(json.optDouble(DISTANCE, 0));
        friend.setNumBadges(json.optInt(NUM_BADGES));
        friend.setNumFriends(json.optInt(NUM_FRIENDS));
        return friend;
    }

    public static List<AxaLink> getAxaLinksByJson(JSONObject json) {
        List<AxaLink> links = new ArrayList<>();
        JSONArray array = json.optJSONArray(APPS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject a = array.optJSONObject(i);
            // equals is case-sensitive, so only exactly "app" gives LinkTypeApp; "App", any other
            // value or a missing type gives LinkTypeLink.
            AxaLink.AxaLinkTypes type = TYPE_APP.equals(a.optString(TYPE)) ? AxaLink.AxaLinkTypes.LinkTypeApp : AxaLink.AxaLinkTypes.LinkTypeLink;
            links.add(new AxaLink(a.optString(IMAGE_URL), a.optString(NAME), a.optString(BUNDLE_ID), type, a.optString(IOS_ID2)));
        }
        return links;
    }

    public static int getMigrationVersionFromJSON(JSONObject json) {
        // {"version":3} gives 3; an answer without version gives 0.
        return json.optInt(VERSION, 0);
    }

    /**
     * Fills an existing object so that Person and FriendProfile can share it. A missing userId
     * stays null and a missing name becomes "".
     */
    private static void readPerson(JSONObject json, Person person) {
        person.setUserId(json.optString(USER_ID, null));
        person.setName(json.optString(NAME));
        person.setPoints(json.optInt(POINTS));
        person.setLevel(json.optInt(LEVEL));
        person.setStatus(json.optInt(STATUS));
    }

    /**
     * Never returns null: an absent array gives an empty one, and entries that are not numbers
     * become 0, so [4, "x", 9] gives {4, 0, 9}.
     */
    private static int[] getIntArray(JSONArray array) {
        if (array == null) {
            return new int[0];
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }
}
