package com.dalnetix.dil.tex.sdk.model;

import java.util.Locale;

/**
 * Ordinals are used as bit positions in motion event masks, so reordering or inserting constants
 * changes stored masks.
 */
public enum Event {
    ACCELERATION, ROTATION, SPEED, START, STOP, OTHER,
    CALL_IDLE, CALL_BUSY, CALL_RINGING, SMS_SENT, SMS_RECEIVED;

    /**
     * For example, CALL_IDLE gives "call_idle", whatever the device's language.
     */
    public String json() {
        return this.toString().toLowerCase(Locale.ROOT);
    }
}
