package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap (Google Play services): keeps the markers added, whose
 * info windows show on the placeholder view of SupportMapFragment.
 */
public class GoogleMap {

    private final TextView placeholder;
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap(TextView placeholder) {
        this.placeholder = placeholder;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, placeholder);
        markers.add(marker);
        return marker;
    }

    /**
     * The placeholder has no camera to move.
     */
    public void animateCamera(CameraUpdate update) {
    }
}
