package com.dalnetix.dil.tex.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class collects captured events that shall be processed
 *
 */
@DatabaseTable(tableName = "processing_queue")
public class ProcessingQueue {

    // generated identifier
    @DatabaseField(generatedId = true)
    int id;

    // timestamp in milliseconds
    @DatabaseField(canBeNull = false)
    public long timestamp;

    // internal id of trip
    @DatabaseField(canBeNull = false)
    public String tripId;

    // battery item that shall be processed
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public FixBattery battery;

    // location item that shall be processed
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public FixLocation location;

    // motion item that shall be processed
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public FixMotionComponent motion;

    // obd2 item that shall be processed
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public FixObd2 obd2;

    // trigger event that shall be processed
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public FixTriggeredEvent event;

    /**
     * No-argument constructor for ORMLite, which uses it to build rows it reads back.
     */
    public ProcessingQueue() {
    }

    /**
     * Initializes a common template for identifier family items to be processed
     *
     * @param timestamp timestamp since epoch in milliseconds
     * @param trip      trip that fetching items belong to
     */
    public ProcessingQueue(long timestamp, Trip trip) {
        // Callers set exactly one foreign item afterwards; each row written by the trackers refers
        // to a single item.
        this.timestamp = timestamp;
        // trip must be non-null, because its guid fills the non-null tripId column.
        this.tripId = trip.getGuid();
    }

}
