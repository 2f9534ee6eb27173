/*
 * Holds fixed integer thresholds, a multiplier and minimum counts that the event refinement code
 * reads as static constants. No code here changes them at run time.
 */
package com.dalnetix.drivesmart.recorder.eventRefinement;

public class RefinementConfiguration {

    public static final Integer TURNING_DEGREE_THRESHOLD = 10;
    public static final Integer SPEED_DIFFERENCE_THRESHOLD = 8;
    public static final Integer BRAKING_DIFFERENCE_THRESHOLD = 10;

    public static final Integer FORCE_THRESHOLD = 100;
    public static final Integer FREE_MOVEMENT_THRESHOLD = 400;
    public static final Integer EVENT_FORCE_MULTIPLIER = 250;

    public static final Integer EVENT_TIME_THRESHOLD = 15;
    public static final Integer DETECTS_MIN_SPEED = 6;
    public static final Integer MIN_SPEED_TIMES = 3;
}
