/*
 * Stand-in for Google Maps (a renderer, not served by a registry reachable here): draws no map,
 * only keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
