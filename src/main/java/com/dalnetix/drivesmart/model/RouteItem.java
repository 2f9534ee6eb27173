/*
 * Mutable bean that ties a recorded warning to its place on the map. Every field is null or zero
 * until set, and marker stays null until a map marker is assigned.
 */
package com.dalnetix.drivesmart.model;

import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningLevel;
import com.dalnetix.drivesmart.recorder.DriveRecorder.WarningType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * One driving event of a route: where it happened, its type and level, the distance into the
 * trip and the map marker that shows it.
 */
public class RouteItem {

    /**
     * Level and type use DriveRecorder's enums, so new warning kinds are added there, not here.
     */
    private WarningLevel warningLevel;
    private WarningType warningType;
    private double distance;
    private LatLng coordinates;
    /**
     * A map Marker belongs to the GoogleMap that created it, so this reference means something
     * only while that map exists.
     */
    private Marker marker;

    public WarningLevel getWarningLevel() {
        return warningLevel;
    }

    public void setWarningLevel(WarningLevel warningLevel) {
        this.warningLevel = warningLevel;
    }

    public WarningType getWarningType() {
        return warningType;
    }

    public void setWarningType(WarningType warningType) {
        this.warningType = warningType;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
