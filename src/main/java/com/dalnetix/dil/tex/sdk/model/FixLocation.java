/*
 * ORMLite row for one location sample. The constructor rounds the coordinates, accuracy, speed,
 * bearing and altitude through DataPoint.lessAccuracy, and stores the trip GUID and the Location's
 * own time. isSpeedEvent is stored but kept out of JSON; Fix.setLocation turns it into a "speed"
 * event name.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "locations")
public class FixLocation {
    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    String tripId;

    @DatabaseField
    double latitude;
    @DatabaseField
    double longitude;
    @DatabaseField
    float precision;
    @DatabaseField
    float speed;
    @DatabaseField
    float bearing;
    @DatabaseField
    double altitude;

    @JsonIgnore
    @DatabaseField
    long timestamp;

    @JsonIgnore
    @DatabaseField
    boolean isSpeedEvent;

    public FixLocation() {
    }

    public FixLocation(Trip trip, Location location, boolean isSpeedEvent) {
        tripId = trip.getGuid();
        latitude = DataPoint.lessAccuracy(location.getLatitude());
        longitude = DataPoint.lessAccuracy(location.getLongitude());
        precision = DataPoint.lessAccuracy(location.getAccuracy());
        speed = DataPoint.lessAccuracy(location.getSpeed());
        bearing = DataPoint.lessAccuracy(location.getBearing());
        altitude = DataPoint.lessAccuracy(location.getAltitude());
        // Location.getTime is in epoch milliseconds, the same scale as the Date-based timestamps
        // of the other records, so DataPoint can merge them by equal value.
        timestamp = location.getTime();
        this.isSpeedEvent = isSpeedEvent;
    }
}
