/*
 * Builds the upload payload for one trip: device and app metadata plus a list of Fix objects, one
 * per distinct timestamp. The constructor merges five lists of stored records through
 * getFixAtTime, which uses _fixByTimestamp to make records with equal timestamps share one Fix. It
 * then sorts the fixes by time. The lessAccuracy helpers round values to MAX_DECIMAL_PLACES before
 * the records are stored.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.content.Context;

import com.dalnetix.dil.tex.sdk.Constants;
import com.dalnetix.dil.tex.sdk.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Wrapper class for the final data to be transmitted to the server.
 */
public class DataPoint {
    @JsonIgnore
    static final int MAX_DECIMAL_PLACES = 6;

    final String uid;
    /**
     * The name of the application for which the data is collected.
     */
    final String app_name;
    final String version;
    /**
     * The timezone of the device.
     */
    final String timezone;
    /**
     * The OS version running on the device.
     */
    final String os;
    /**
     * The model of the device.
     */
    final String model;
    final String client_id;
    final String trip_id;

    List<Fix> fixes;

    @JsonIgnore
    private final HashMap<Long, Fix> _fixByTimestamp;

    public DataPoint(Context ctx, String client_id, String app_name, String trip_id,
                     List<FixLocation> locations,
                     List<FixMotionComponent> motionEvents,
                     List<FixObd2> obd2,
                     List<FixTriggeredEvent> triggeredEvents,
                     List<FixBattery> batteryEvents) {
        _fixByTimestamp = new HashMap<Long, Fix>();
        this.client_id = client_id;
        this.trip_id = trip_id;
        this.app_name = app_name;
        this.uid = StringUtils.getUid(ctx);
        this.timezone = StringUtils.getFormattedTZ();
        this.os = StringUtils.getOSVersion();
        this.model = StringUtils.getDeviceName();
        this.version = Constants.VERSION;
        // The capacity is an upper bound; records that share a timestamp produce fewer fixes.
        fixes = new ArrayList<Fix>(locations.size() + motionEvents.size() + obd2.size() + triggeredEvents.size() + batteryEvents.size());

        // Every record sets the Fix timestamp to its own value, which equals the map key, so loop
        // order leaves timestamps unchanged. For a shared timestamp, a second location, OBD2 or
        // battery record replaces the first, while motion components and triggered events
        // accumulate.
        for (FixMotionComponent comp : motionEvents) {
            Fix fix = getFixAtTime(comp.timestamp);
            fix.addMotionEvent(comp);
        }

        for (FixLocation loc : locations) {
            Fix fix = getFixAtTime(loc.timestamp);

            fix.setLocation(loc);
        }

        for (FixObd2 obdData : obd2) {
            Fix fix = getFixAtTime(obdData.timestamp);

            fix.setObd2(obdData);
        }

        for (FixBattery battery : batteryEvents) {
            Fix fix = getFixAtTime(battery.timestamp);

            fix.setBattery(battery);
        }

        for (FixTriggeredEvent trig : triggeredEvents) {
            Fix fix = getFixAtTime(trig.timestamp);

            fix.addTriggeredEvent(trig);
        }

        // Sorts ascending by timestamp. Comparing instead of subtracting avoids long overflow, and
        // keys are distinct, so there are no ties.
        Collections.sort(this.fixes, new Comparator<Fix>() {
            @Override
            public int compare(Fix a, Fix b) {
                return a.timestamp < b.timestamp ? -1 : a.timestamp > b.timestamp ? 1 : 0;
            }
        });
    }

    /**
     * For example, a motion component and a location both at 1000 share one Fix, while a battery
     * record at 1001 gets a new Fix appended to fixes.
     */
    private Fix getFixAtTime(long timestamp) {
        Fix fix;
        if (this._fixByTimestamp.containsKey(timestamp)) {
            fix = this._fixByTimestamp.get(timestamp);
        } else {
            fix = new Fix();
            fix.timestamp = timestamp;
            this.fixes.add(fix);
            this._fixByTimestamp.put(timestamp, fix);
        }

        return fix;
    }


    @Override
    public String toString() {
        return "<DataPoint [" + fixes.size() + "]>";
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, then HALF_DOWN rounds an exact
     * half down. For example, 0.1234565 becomes 0.123456, and 0.1234566 becomes 0.123457.
     */
    static double lessAccuracy(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_DOWN).doubleValue();
    }
    
    static double lessAccuracy(double value) {
        return lessAccuracy(value, MAX_DECIMAL_PLACES);
    }
    
    /**
     * The float widens to double first, so rounding applies to the widened binary value. For
     * example, 0.1f widens to 0.10000000149011612, rounds to 0.1 and returns 0.1f.
     */
    static float lessAccuracy(float value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_DOWN).floatValue();
    }
    
    static float lessAccuracy(float value) {
        return lessAccuracy(value, MAX_DECIMAL_PLACES);
    }
}
