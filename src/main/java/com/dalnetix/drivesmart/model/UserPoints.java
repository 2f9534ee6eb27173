/*
 * Mutable bean of four ints, all zero until set, held by UserProfile and saved with it.
 * levelPoints and nextLevelPoints are point totals, not differences: a level that starts at 1000
 * points, with the next level at 2000, stores 1000 and 2000.
 */
package com.dalnetix.drivesmart.model;

/**
 * The user's experience: total points, level, and the points where the level starts and where
 * the next one starts.
 */
public class UserPoints {

    private int points;
    private int level;
    private int levelPoints;
    private int nextLevelPoints;

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevelPoints() {
        return levelPoints;
    }

    public void setLevelPoints(int levelPoints) {
        this.levelPoints = levelPoints;
    }

    public int getNextLevelPoints() {
        return nextLevelPoints;
    }

    public void setNextLevelPoints(int nextLevelPoints) {
        this.nextLevelPoints = nextLevelPoints;
    }
}
