/*
 * Holds a pair of g-force limits that callers compare an event's force against to choose its
 * level. Both are fixed at construction and only read back. For the Medium band to exist,
 * threshold50Points must not exceed threshold70Points: with 0.3 and 0.5, a 0.4 g event is Medium.
 */
package com.dalnetix.drivesmart.recorder.eventRefinement;

/**
 * Force limits (in g) that replace the fixed level bands of UtilsAlgorithm.checkLevelForAcceleration:
 * below threshold50Points an event is Low, from threshold70Points on it is High, Medium in between.
 */
public class ScoreThresholds {

    private final Number threshold50Points;
    private final Number threshold70Points;

    public ScoreThresholds(Number threshold50Points, Number threshold70Points) {
        this.threshold50Points = threshold50Points;
        this.threshold70Points = threshold70Points;
    }

    public Number getThreshold50Points() {
        return threshold50Points;
    }

    public Number getThreshold70Points() {
        return threshold70Points;
    }
}
