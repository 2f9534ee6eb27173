/*
 * Serializable bean shared by the friend lists and, through FriendProfile, by the friend profile;
 * status holds one of the STATUS_ constants.
 */
package com.dalnetix.drivesmart.model;

import java.io.Serializable;

/**
 * Another user as the friends services list them: id, name, experience and the state
 * of the friendship seen from the logged user.
 */
public class Person implements Serializable {

    /**
     * A fixed id keeps serialized persons readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /** No friendship and no request between the two users. */
    public static final int STATUS_NONE = 0;
    /** The logged user has sent a request that is still pending. */
    public static final int STATUS_REQUEST_SENT = 1;
    /** This person has sent the logged user a request that is still pending. */
    public static final int STATUS_REQUEST_RECEIVED = 2;
    /**
     * The request was accepted, so the two users are friends.
     */
    public static final int STATUS_FRIEND = 3;

    private String userId;
    private String name;
    private int points;
    private int level;
    /**
     * An int field starts at 0, so a person whose status is never set reads as STATUS_NONE;
     * nothing here rejects values outside 0 to 3.
     */
    private int status;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
