package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API, whose map
 * renderer cannot be had here. A marker the GoogleMap stand-in keeps: its position, its title and
 * whether its info window shows (one marker's at a time, as on the real map). It draws nothing.
 */
public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers are the markers of the same map. */
    public Marker(List<Marker> mapMarkers, LatLng position, String title) {
        // Unlike the library's Marker, this constructor is public.
        this.mapMarkers = mapMarkers;
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        for (Marker marker : mapMarkers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + title + " " + position + "}";
    }
}
