package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' SupportMapFragment (Google Play services), whose map needs Google's
 * servers. Its view is a plain placeholder showing the open info window; the map is handed to
 * the callbacks once that view exists.
 */
public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setGravity(Gravity.CENTER);
        map = new GoogleMap(placeholder);
        return placeholder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : callbacks)
            callback.onMapReady(map);
        callbacks.clear();
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /**
     * Called before the view exists, the callback waits for it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && getView() != null)
            callback.onMapReady(map);
        else
            callbacks.add(callback);
    }
}
