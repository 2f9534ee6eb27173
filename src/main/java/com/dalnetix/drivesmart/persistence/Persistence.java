/*
 * Static facade over one SQLite database and one preference file, reached from anywhere through
 * Application.getContext(). Every call gets its database through db(), which keeps one helper per
 * context, so calls made inside saveTrips or saveUserBadges share that transaction. Trips are
 * written with local ids and a pending flag and read back newest first. The badge catalogue is
 * only added to or replaced by id, while the user's badges and the trip list are replaced as a
 * whole. resetAllUserData clears the user's data but keeps the chosen country, the catalogue and
 * the locale.
 */
package com.dalnetix.drivesmart.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.model.Badge;
import com.dalnetix.drivesmart.model.Trip;
import com.dalnetix.drivesmart.model.UserBadge;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.util.UtilsJSON;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local store of the app. Trips, the badge catalogue and the user's badges live in an SQLite
 * database; the user profile (as the JSON UtilsJSON reads) and the app locale live in
 * preferences.
 */
public class Persistence {

    private static final String PREFS = "PersistencePrefs";
    private static final String KEY_PROFILE = "userProfile";
    private static final String KEY_LOCALE = "appLocale";

    private static final String TRIPS = "trips";
    private static final String BADGES = "badges";
    private static final String USER_BADGES = "user_badges";

    /**
     * The context the helper was built for; it is compared by identity, so a new context object
     * gets a new helper.
     */
    private static Context dbContext;
    private static DbHelper dbHelper;

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // Schema version 1: onCreate runs only when the file doesn't exist yet, so editing the
            // CREATE statements changes no database already on a device.
            super(context, "drivesmart.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps new local ids above every id stored so far, server ids included.
            db.execSQL("CREATE TABLE " + TRIPS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, start_date INTEGER, end_date INTEGER,"
                    + " distance REAL, score_global REAL, score_turns REAL, score_braking REAL, score_acceleration REAL,"
                    + " pending INTEGER, points_json TEXT)");
            db.execSQL("CREATE TABLE " + BADGES + " (id INTEGER PRIMARY KEY, name TEXT, description TEXT, large_image_url TEXT, small_image_url TEXT)");
            db.execSQL("CREATE TABLE " + USER_BADGES + " (id INTEGER PRIMARY KEY, date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so that two threads can't both build a helper; getWritableDatabase returns the
     * helper's open database and creates the tables on first use.
     */
    private static synchronized SQLiteDatabase db() {
        Context context = Application.getContext();
        // If Application.getContext() returns a different object than before, a new helper is
        // built for it; otherwise the same helper and database are reused.
        if (dbHelper == null || dbContext != context) {
            dbContext = context;
            dbHelper = new DbHelper(context);
        }
        return dbHelper.getWritableDatabase();
    }

    private static SharedPreferences prefs() {
        return Application.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- trips ----

    /**
     * Stores the trip and sets its id: a trip with id 0 gets a new id, one with an id replaces the
     * stored trip of that id.
     *
     * @return the trip's id
     */
    public static long saveTrip(Trip trip) {
        ContentValues values = tripValues(trip);
        // An id of 0 is left out so SQLite assigns the next AUTOINCREMENT id. A nonzero id is
        // written as it is, and CONFLICT_REPLACE deletes any row with that id before inserting.
        if (trip.getId() != 0) {
            values.put("id", trip.getId());
        }
        long id = db().insertWithOnConflict(TRIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The id written back is the row id that insertWithOnConflict returned, which is -1 if the
        // row couldn't be written.
        trip.setId(id);
        return id;
    }

    public static void updateTrip(Trip trip) {
        // Matches on the trip's id only; a trip not yet saved (id 0) matches no row, so nothing
        // changes.
        db().update(TRIPS, tripValues(trip), "id = ?", new String[] { String.valueOf(trip.getId()) });
    }

    public static void deleteTrip(Trip trip) {
        db().delete(TRIPS, "id = ?", new String[] { String.valueOf(trip.getId()) });
    }

    /**
     * Replaces every stored trip with the given ones, keeping their ids.
     */
    public static void saveTrips(List<Trip> trips) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Deleting every row doesn't reset AUTOINCREMENT, so trips saved later with id 0 still
            // get ids above every id used before.
            db.delete(TRIPS, null, null);
            for (Trip trip : trips) {
                // saveTrip goes through db(), which returns this same database, so these writes
                // join this transaction and are undone together if any of them throws.
                saveTrip(trip);
            }
            // Marked successful only after every trip is written; an exception skips this line,
            // and endTransaction then rolls back and keeps the old trips.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A new list of every stored trip, newest first.
     */
    public static List<Trip> getTripsByDate() {
        return queryTrips(null, null);
    }

    /**
     * The trips not yet accepted by the server, newest first.
     */
    public static List<Trip> getPendingTrips() {
        return queryTrips("pending = ?", new String[] { "1" });
    }

    private static List<Trip> queryTrips(String where, String[] args) {
        List<Trip> trips = new ArrayList<>();
        // Newest start date first, with ties broken by the higher id; SQLite sorts NULL below
        // every value, so trips without a start date come last.
        Cursor c = db().query(TRIPS, null, where, args, null, null, "start_date DESC, id DESC");
        try {
            while (c.moveToNext()) {
                Trip trip = new Trip();
                trip.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                trip.setStartDate(getDate(c, "start_date"));
                trip.setEndDate(getDate(c, "end_date"));
                trip.setTotalDistance(c.getDouble(c.getColumnIndexOrThrow("distance")));
                trip.setScoreGlobal(c.getDouble(c.getColumnIndexOrThrow("score_global")));
                trip.setScoreTurns(c.getDouble(c.getColumnIndexOrThrow("score_turns")));
                trip.setScoreBraking(c.getDouble(c.getColumnIndexOrThrow("score_braking")));
                trip.setScoreAcceleration(c.getDouble(c.getColumnIndexOrThrow("score_acceleration")));
                // Stored as 1 or 0; any nonzero value reads back as pending.
                trip.setPending(c.getInt(c.getColumnIndexOrThrow("pending")) != 0);
                trip.setExperiencePointsJSON(c.getString(c.getColumnIndexOrThrow("points_json")));
                trips.add(trip);
            }
        } finally {
            c.close();
        }
        return trips;
    }

    private static ContentValues tripValues(Trip trip) {
        ContentValues values = new ContentValues();
        // Dates go in as epoch milliseconds or SQL NULL, e.g. a Date of 1000 ms is stored as 1000;
        // getDate turns NULL back into null.
        values.put("start_date", trip.getStartDate() == null ? null : trip.getStartDate().getTime());
        values.put("end_date", trip.getEndDate() == null ? null : trip.getEndDate().getTime());
        values.put("distance", trip.getTotalDistance());
        values.put("score_global", trip.getScoreGlobal());
        values.put("score_turns", trip.getScoreTurns());
        values.put("score_braking", trip.getScoreBraking());
        values.put("score_acceleration", trip.getScoreAcceleration());
        values.put("pending", trip.isPending() ? 1 : 0);
        values.put("points_json", trip.getExperiencePointsJSON());
        return values;
    }

    private static Date getDate(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checking isNull first matters: getLong on a NULL column returns 0, which would become a
        // Date at the epoch instead of null.
        return c.isNull(index) ? null : new Date(c.getLong(index));
    }

    // ---- badges ----

    public static List<Badge> getBadges() {
        List<Badge> badges = new ArrayList<>();
        // The whole catalogue, ordered by id; an empty table gives an empty list.
        Cursor c = db().query(BADGES, null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                badges.add(readBadge(c));
            }
        } finally {
            c.close();
        }
        return badges;
    }

    /**
     * The stored badges of the given ids, in the order of the ids; ids not stored are left out.
     */
    public static ArrayList<Badge> getBadges(int[] ids) {
        ArrayList<Badge> badges = new ArrayList<>();
        // One query per id, so duplicate ids give duplicate badges and an empty array gives an
        // empty list; e.g. ids {9, 3} return badge 9 and then badge 3.
        for (int id : ids) {
            Cursor c = db().query(BADGES, null, "id = ?", new String[] { String.valueOf(id) }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    badges.add(readBadge(c));
                }
            } finally {
                c.close();
            }
        }
        return badges;
    }

    /**
     * Each badge replaces the row with its id, and stored badges that are absent from the list
     * stay. The writes are separate, not one transaction.
     */
    public static void saveBadges(List<Badge> badges) {
        for (Badge badge : badges) {
            ContentValues values = new ContentValues();
            values.put("id", badge.getId());
            values.put("name", badge.getName());
            values.put("description", badge.getDescription());
            values.put("large_image_url", badge.getLargeImageURL());
            values.put("small_image_url", badge.getSmallImageURL());
            db().insertWithOnConflict(BADGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static Badge readBadge(Cursor c) {
        Badge badge = new Badge();
        badge.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        badge.setName(c.getString(c.getColumnIndexOrThrow("name")));
        badge.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        badge.setLargeImageURL(c.getString(c.getColumnIndexOrThrow("large_image_url")));
        badge.setSmallImageURL(c.getString(c.getColumnIndexOrThrow("small_image_url")));
        return badge;
    }

    // ---- user badges ----

    /**
     * The badges the user has earned, in the order of their ids.
     */
    public static List<UserBadge> getUserBadges() {
        List<UserBadge> badges = new ArrayList<>();
        Cursor c = db().query(USER_BADGES, null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                UserBadge badge = new UserBadge();
                badge.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                badge.setDate(getDate(c, "date"));
                badges.add(badge);
            }
        } finally {
            c.close();
        }
        return badges;
    }

    /**
     * Replaces the user's badges with the given ones (the server sends them all).
     */
    public static void saveUserBadges(List<UserBadge> badges) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The table is emptied before inserting; with CONFLICT_REPLACE, an id repeated in the
            // list keeps its last entry.
            db.delete(USER_BADGES, null, null);
            for (UserBadge badge : badges) {
                ContentValues values = new ContentValues();
                values.put("id", badge.getId());
                values.put("date", badge.getDate() == null ? null : badge.getDate().getTime());
                db.insertWithOnConflict(USER_BADGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- profile and locale ----

    /**
     * The stored profile, or an empty one when none is stored. Never null.
     */
    public static UserProfile getUserProfile() {
        String json = prefs().getString(KEY_PROFILE, null);
        if (json == null) {
            return new UserProfile();
        }
        try {
            // A stored value that isn't valid JSON falls back to an empty profile; only
            // JSONException is caught, so any other failure inside UtilsJSON propagates.
            return UtilsJSON.getUserProfileFromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return new UserProfile();
        }
    }

    public static void saveUserProfile(UserProfile user) {
        // commit writes synchronously, so the profile is on disk when this returns.
        prefs().edit().putString(KEY_PROFILE, UtilsJSON.userProfileToJSON(user).toString()).commit();
    }

    /**
     * The locale the user chose ("en" or "en_hk"), or null when none is stored.
     */
    public static String getAppLocale() {
        return prefs().getString(KEY_LOCALE, null);
    }

    public static void setAppLocale(String locale) {
        // Passing null removes the stored locale, since putString with a null value removes the
        // key.
        prefs().edit().putString(KEY_LOCALE, locale).commit();
    }

    /**
     * Removes the data of the last user: trips, earned badges, profile and files. The country
     * chosen on this device is kept. The badge catalogue and the locale stay.
     */
    public static void resetAllUserData() {
        // The two deletes and the profile write are separate steps, not one transaction.
        SQLiteDatabase db = db();
        db.delete(TRIPS, null, null);
        db.delete(USER_BADGES, null, null);
        UserProfile empty = new UserProfile();
        // The country is read from the stored profile before that profile is overwritten, so this
        // order must stay; reversing it would lose the country.
        empty.setCountry(getUserProfile().getCountry());
        saveUserProfile(empty);
        FileUtil.deleteAllUserFiles();
    }
}
