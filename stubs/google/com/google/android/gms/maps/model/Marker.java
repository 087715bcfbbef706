package com.google.android.gms.maps.model;

import android.widget.TextView;

/**
 * Stands in for Google Maps' Marker (Google Play services): its info window shows its icon,
 * title and snippet on the placeholder view of the map.
 */
public class Marker {

    private final MarkerOptions options;
    private final TextView infoWindow;

    public Marker(MarkerOptions options, TextView infoWindow) {
        this.options = options;
        this.infoWindow = infoWindow;
    }

    public void showInfoWindow() {
        infoWindow.setCompoundDrawablesWithIntrinsicBounds(0, options.icon == null ? 0 : options.icon.resourceId, 0, 0);
        infoWindow.setText(options.snippet == null ? options.title : options.title + "\n" + options.snippet);
    }

    public LatLng getPosition() {
        return options.position;
    }
}
