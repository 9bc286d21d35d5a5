package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API, whose map
 * renderer cannot be had here. It moves nothing; it holds where the camera is asked to go: a target
 * and a zoom, or bounds and a padding in pixels.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The target of newLatLngZoom, or null. */
    public LatLng getTarget() {
        return target;
    }

    /**
     * The library's class has no such getter; zoom is 0 for a bounds update.
     */
    public float getZoom() {
        return zoom;
    }

    /** The bounds of newLatLngBounds, or null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }

    @Override
    public String toString() {
        return bounds != null ? "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}"
                : "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
    }
}
