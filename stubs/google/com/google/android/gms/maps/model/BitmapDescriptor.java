package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' BitmapDescriptor (Google Play services): a marker's image, here a
 * drawable resource.
 */
public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
