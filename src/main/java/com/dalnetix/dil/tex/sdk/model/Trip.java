package com.dalnetix.dil.tex.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * The trip entity groups events in ranges that belong to a single individual trip
 *
 */
@DatabaseTable(tableName = "trip")
public class Trip {

    // auto incremented id
    @DatabaseField(generatedId = true)
    int id;

    // universal unique id
    @DatabaseField(canBeNull = false)
    String guid;

    // timestamp since epoch of trip start
    @DatabaseField
    long start;

    // timestamp since epoch of trip end
    @DatabaseField
    long end;

    /**
     * No-argument constructor for ORMLite.
     */
    public Trip() {
    }

    /**
     * @param tripId trip universal unique identifier
     */
    public Trip(String tripId) {
        // start and end stay 0 until their setters are called.
        this.guid = tripId;
    }

    /**
     * @return trip universal unique identifier
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param timestamp timestamp since epoch of trip start
     */
    public void setStartTimestamp(long timestamp) {
        this.start = timestamp;
    }

    /**
     * @param timestamp timestamp since epoch of trip end
     */
    public void setEndTimestamp(long timestamp) {
        this.end = timestamp;
    }

    @Override
    public String toString() {
        // Returns the guid, so converting a trip to a string yields its identifier.
        return guid;
    }

    /**
     * @return new generated trip id
     */
    public static String generateTripId() {
        // Returns a random version 4 UUID string of 36 characters including hyphens.
        return UUID.randomUUID().toString();
    }
}
