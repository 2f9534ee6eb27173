/*
 * Adds the friend's totals to the Person fields; every total is zero until it is set.
 */
package com.dalnetix.drivesmart.model;

/**
 * A friend's public profile: the person plus the totals of the friend's sessions, badges and
 * friends.
 */
public class FriendProfile extends Person {

    /**
     * Declared separately from Person's, since each class in a Serializable hierarchy carries its
     * own serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    private int numSessions;
    private double totalDistance;
    private int numBadges;
    /**
     * Counts only; the friends and badges themselves are not held here.
     */
    private int numFriends;

    public int getNumSessions() {
        return numSessions;
    }

    public void setNumSessions(int numSessions) {
        this.numSessions = numSessions;
    }

    /** In metres. */
    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getNumBadges() {
        return numBadges;
    }

    public void setNumBadges(int numBadges) {
        this.numBadges = numBadges;
    }

    public int getNumFriends() {
        return numFriends;
    }

    public void setNumFriends(int numFriends) {
        this.numFriends = numFriends;
    }
}
