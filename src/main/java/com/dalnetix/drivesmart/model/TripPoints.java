/*
 * Mutable bean whose collections start empty, so getRules and getBadges never return null unless a
 * setter was given null.
 */
package com.dalnetix.drivesmart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The experience points of a trip: the total, the rules that gave them, the badges the trip
 * earned (one id-0 rule each, in the same order) and whether it is the user's best trip.
 */
public class TripPoints {

    private int tripPoints;
    /**
     * The list is returned and stored by reference, so changes made through the getter change this
     * object.
     */
    private List<Rule> rules = new ArrayList<>();
    /**
     * Each badge id lines up with an id-0 rule in order, e.g. badges {7, 9} go with the first and
     * second id-0 rules of the list.
     */
    private int[] badges = new int[0];
    private boolean pointExperienceRecord;

    public int getTripPoints() {
        return tripPoints;
    }

    public void setTripPoints(int tripPoints) {
        this.tripPoints = tripPoints;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public int[] getBadges() {
        return badges;
    }

    public void setBadges(int[] badges) {
        this.badges = badges;
    }

    public boolean isPointExperienceRecord() {
        return pointExperienceRecord;
    }

    public void setPointExperienceRecord(boolean pointExperienceRecord) {
        this.pointExperienceRecord = pointExperienceRecord;
    }
}
