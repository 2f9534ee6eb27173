/*
 * Carries one trip's data: an id, start and end dates, total distance, a global score plus turn,
 * braking and acceleration scores, a pending flag and experience points kept as a JSON string. It
 * is a serializable bean filled field by field through setters, with no checks on the values.
 */
package com.dalnetix.drivesmart.model;

import java.io.Serializable;
import java.util.Date;

public class Trip implements Serializable {

    /**
     * A fixed serialVersionUID keeps Trip objects serialized earlier readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = -5681208846969544988L;

    private long id;
    /**
     * The setters keep the Date objects they are given, so later changes made to them by a caller
     * show through the getters.
     */
    private Date startDate;
    private Date endDate;
    private double totalDistance;
    private double scoreGlobal;
    private double scoreTurns;
    private double scoreBraking;
    private double scoreAcceleration;
    /**
     * A new trip counts as pending until setPending(false) is called.
     */
    private boolean pending = true;
    /**
     * Kept as raw text; nothing here parses or checks the JSON.
     */
    private String experiencePointsJSON;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getScoreGlobal() {
        return scoreGlobal;
    }

    public void setScoreGlobal(double scoreGlobal) {
        this.scoreGlobal = scoreGlobal;
    }

    public double getScoreTurns() {
        return scoreTurns;
    }

    public void setScoreTurns(double scoreTurns) {
        this.scoreTurns = scoreTurns;
    }

    public double getScoreBraking() {
        return scoreBraking;
    }

    public void setScoreBraking(double scoreBraking) {
        this.scoreBraking = scoreBraking;
    }

    public double getScoreAcceleration() {
        return scoreAcceleration;
    }

    public void setScoreAcceleration(double scoreAcceleration) {
        this.scoreAcceleration = scoreAcceleration;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getExperiencePointsJSON() {
        return experiencePointsJSON;
    }

    public void setExperiencePointsJSON(String experiencePointsJSON) {
        this.experiencePointsJSON = experiencePointsJSON;
    }
}
