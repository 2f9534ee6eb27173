/*
 * ORMLite row for one battery reading in the "battery" table, tied to a trip by its GUID and
 * stamped with wall-clock milliseconds at creation. @JsonIgnore keeps id, tripId and timestamp out
 * of JSON, leaving level and state.
 */
package com.dalnetix.dil.tex.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "battery")
public class FixBattery {
    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    String tripId;

    public enum BatteryState {
        plugged, unplugged, unknown
    }

    @JsonIgnore
    @DatabaseField
    long timestamp;

    @DatabaseField
    int level;

    @DatabaseField
    BatteryState state;

    public FixBattery() {
    }

    public FixBattery(Trip trip, int level, BatteryState state) {
        tripId = trip.getGuid();
        timestamp = new Date().getTime();

        this.level = level;
        this.state = state;
    }
}
