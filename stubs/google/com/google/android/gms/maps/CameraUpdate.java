package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' CameraUpdate (Google Play services): a camera move, which the
 * placeholder map does not make.
 */
public class CameraUpdate {

    CameraUpdate() {
    }
}
