package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' OnMapReadyCallback (Google Play services).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
