/*
 * Plain mutable bean whose id, name and points are set one at a time; a rule whose id is never set
 * reads as id 0 and so looks like a badge rule.
 */
package com.dalnetix.drivesmart.model;

/**
 * One line of a trip's experience points: the rule that gave them. Id 0 is a badge rule.
 */
public class Rule {

    private int id;
    private String name;
    private int points;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
