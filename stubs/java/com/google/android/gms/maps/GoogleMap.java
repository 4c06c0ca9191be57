/*
 * Stand-in for Google Maps (a renderer, not served by a registry reachable here): draws no map,
 * only keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private boolean myLocationEnabled;
    private CameraUpdate cameraPosition;
    private final List<MarkerOptions> markers = new ArrayList<>();

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update;
    }

    /**
     * The last update set; the real map gives a CameraPosition.
     */
    public CameraUpdate getCameraPosition() {
        return cameraPosition;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
