package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' BitmapDescriptorFactory (Google Play services).
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
