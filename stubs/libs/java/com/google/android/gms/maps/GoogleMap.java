/* A small stand-in for the Google Maps SDK, written for this project because no registry here serves it. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing; keeps the map type, the markers and the camera so they can be read back. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public MarkerOptions addMarker(MarkerOptions options) {
        markers.add(options);
        return options;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** Target of the last moveCamera, or null. */
    public LatLng getCameraTarget() {
        return camera == null ? null : camera.target;
    }

    /** Zoom of the last moveCamera, or 0. */
    public float getCameraZoom() {
        return camera == null ? 0 : camera.zoom;
    }
}
