/*
 * Holds two counters, new friend requests and total friends, which both start at zero and are read
 * and replaced only through plain accessors.
 */
package com.dalnetix.drivesmart.model;

public class Notifications {

    private int newFriendRequests=0;
    private int totalFriends=0;

    public int getNewFriendRequests() {
        return newFriendRequests;
    }

    public void setNewFriendRequests(int newFriendRequests) {
        this.newFriendRequests = newFriendRequests;
    }

    public int getTotalFriends() {
        return totalFriends;
    }

    public void setTotalFriends(int totalFriends) {
        this.totalFriends = totalFriends;
    }

}
