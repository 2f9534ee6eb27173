/*
 * Pairs a badge id with the date it was earned; Persistence stores the date as epoch milliseconds,
 * and null stays null.
 */
package com.dalnetix.drivesmart.model;

import java.util.Date;

/**
 * A badge the user has earned, and when.
 */
public class UserBadge {

    private int id;
    private Date date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
