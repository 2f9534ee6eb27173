package com.dalnetix.dil.tex.sdk.model;

import android.hardware.SensorEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "motionComponents")
public class FixMotionComponent {
    /**
     * Bit n marks the Event with ordinal n and is set through addEvent.
     */
    @JsonIgnore
    @DatabaseField
    int eventsMask;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    String tripId;

    @JsonIgnore
    @DatabaseField
    int sensorType;

    // Data to serialise directly:
    @DatabaseField
    float x;
    @DatabaseField
    float y;
    @DatabaseField
    float z;

    @JsonIgnore
    @DatabaseField
    long timestamp;

    public FixMotionComponent() {

    }

    /**
     * Keeps the first three sensor values. The timestamp is the SensorEvent's own value, which
     * MotionTracker sets to epoch milliseconds beforehand, as other fixes use.
     */
    public FixMotionComponent(Trip trip, SensorEvent event) {
        tripId = trip.getGuid();
        x = DataPoint.lessAccuracy(event.values[0]);
        y = DataPoint.lessAccuracy(event.values[1]);
        z = DataPoint.lessAccuracy(event.values[2]);
        sensorType = event.sensor.getType();
        timestamp = event.timestamp;
    }

    public void addEvent(Event e) {
        // For example, SPEED has ordinal 2, so it sets bit 2 (value 4).
        eventsMask |= (1 << e.ordinal());
    }
}
