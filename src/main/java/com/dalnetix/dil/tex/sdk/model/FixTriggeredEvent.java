/*
 * ORMLite row for one call or SMS Event, stamped with the trip GUID and the creation time.
 * Fix.addTriggeredEvent adds the event's json() name to the fix's event set.
 */
package com.dalnetix.dil.tex.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "triggeredEvents")
public class FixTriggeredEvent {
    @JsonIgnore
    @DatabaseField(generatedId = true)
    int id;

    @JsonIgnore
    @DatabaseField(canBeNull = false)
    String tripId;

    @JsonIgnore
    @DatabaseField
    long timestamp;

    @JsonIgnore
    @DatabaseField
    Event event;

    public FixTriggeredEvent() {
    }

    public FixTriggeredEvent(Trip trip, Event event) {
        tripId = trip.getGuid();
        timestamp = new Date().getTime();
        this.event = event;
    }
}
