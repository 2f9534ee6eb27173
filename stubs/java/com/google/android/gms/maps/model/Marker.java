// Stand-in for Google Maps' Marker (not served here): a marker a GoogleMap keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final Runnable showInfoWindow;

    /** Made by GoogleMap.addMarker: owner is the map's list of markers, showInfoWindow asks the map to show its window. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable showInfoWindow) {
        this.options = options;
        this.owner = owner;
        this.showInfoWindow = showInfoWindow;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        showInfoWindow.run();
    }

    public void remove() {
        owner.remove(this);
    }
}
