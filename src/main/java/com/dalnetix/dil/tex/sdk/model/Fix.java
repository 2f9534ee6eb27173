/*
 * One moment of a trip in server form. It holds at most one location, OBD2 and battery record, a
 * FixMotion that merges motion components, and a set of event names that removes duplicates. Each
 * setter or adder also copies its record's timestamp.
 */
package com.dalnetix.dil.tex.sdk.model;

import java.util.HashSet;
import java.util.Set;

/**
 * This class intends to wrap the server form a DataPoint. It will be json serialised.
 */
public class Fix {
    private FixLocation location;

    private FixMotion motion;
    private FixObd2 obd2;
    private FixBattery battery;

    long timestamp;
    Set<String> event;
    public Fix() {
        event = new HashSet<String>();
    }

    public void setLocation(FixLocation loc) {
        location = loc;
        timestamp = loc.timestamp;

        if (loc.isSpeedEvent) {
            event.add(Event.SPEED.json());
        }
    }

    public void addMotionEvent(FixMotionComponent comp) {
        if (motion == null) {
            motion = new FixMotion();
        }
        motion.addEvent(comp);

        timestamp = motion.timestamp;

        for(Event evt : Event.values()) {
            // Uses only this component's mask. Bit n stands for the Event with ordinal n, so mask
            // 5 (binary 101) adds "acceleration" and "speed". A "speed" already added by
            // setLocation stays single in the set.
            if ((comp.eventsMask & (1 << evt.ordinal())) != 0) {
                event.add(evt.json());
            }
        }
    }

    public void setObd2(FixObd2 obd2) {
        this.obd2 = obd2;
        timestamp = obd2.timestamp;
    }

    public void addTriggeredEvent(FixTriggeredEvent trig) {
        event.add(trig.event.json());
        this.timestamp = trig.timestamp;
    }

    public void setBattery(FixBattery battery) {
        this.battery = battery;
        this.timestamp = battery.timestamp;
    }
}
