/*
 * Stand-in for Google Maps (a renderer, not served by a registry reachable here): draws no map,
 * only keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
