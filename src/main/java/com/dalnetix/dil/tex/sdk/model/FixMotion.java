/*
 * Merges motion components that share a timestamp, with one slot each for linear acceleration,
 * gyroscope and gravity. A later component of the same type replaces the earlier one. Other sensor
 * types change only the timestamp and the mask.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.hardware.Sensor;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class FixMotion {
    @JsonIgnore
    long timestamp;
    @JsonIgnore
    int eventsMask;

    FixMotionComponent acceleration;
    FixMotionComponent rotation_rate;
    FixMotionComponent gravity;

    public FixMotion() {
    }

    public void addEvent(FixMotionComponent comp) {
        switch (comp.sensorType) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                acceleration = comp;
                break;

            case Sensor.TYPE_GYROSCOPE:
                rotation_rate = comp;
                break;

            case Sensor.TYPE_GRAVITY:
                gravity = comp;
        }

        this.timestamp = comp.timestamp;

        // OR-ing keeps every event bit seen in any added component, even one whose component was
        // replaced.
        eventsMask = eventsMask | comp.eventsMask;
    }
}
