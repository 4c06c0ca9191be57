/*
 * Stand-in for Google Maps (a renderer, not served by a registry reachable here): draws no map,
 * only keeps what the app sets on it.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the real one clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
