package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API, whose map
 * renderer cannot be had here. It draws nothing; it keeps what a map would show: the map type, the
 * camera last moved or animated to, the markers and which one shows its info window, and calls the
 * listeners as the real map does. Beyond the real API, getMarkers() and getCameraUpdate() let a run
 * see that state, and clickInfoWindow(Marker) taps a marker's info window as a user would.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate cameraUpdate;
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean loaded;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Takes a bounds update even before layout, where the real map throws for having no size yet.
     */
    public void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    /**
     * Applies the update at once; the real map moves there gradually.
     */
    public void animateCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Called once the map has loaded; at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded) {
            fireMapLoaded();
        }
    }

    void onLoaded() {
        loaded = true;
        fireMapLoaded();
    }

    private void fireMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        if (callback != null) {
            onMapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /** The markers added, in order (stand-in only). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The camera update last given to moveCamera or animateCamera, or null (stand-in only). */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    /** A user's tap on the marker's info window: the window shows, then the listener hears the tap (stand-in only). */
    public void clickInfoWindow(Marker marker) {
        marker.showInfoWindow();
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
