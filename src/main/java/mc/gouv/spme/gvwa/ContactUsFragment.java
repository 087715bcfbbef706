/*
 * Shows the contact page with a map marker for each entry of MainApplication.locations. The
 * inflated layout is registered with MainActivity for inset handling when the view is created and
 * removed when it is destroyed. The nested map fragment delivers the map asynchronously to
 * onMapReady, which adds the markers, opens the first one's info window and zooms to it.
 */
package mc.gouv.spme.gvwa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ContactUsFragment extends Fragment implements OnMapReadyCallback {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(
                R.layout.fragment_contact_us, container, false);
        ((MainActivity) getActivity()).addViewToInset(layout);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map);
        // The map fragment is found only when the layout declares it with id map; without it no
        // markers are ever added.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        return layout;
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).removeViewToInset(getView());
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each locations entry is read as latitude then longitude, and its labels use the index as
        // key suffix, for example location.0, locationStreet.0 and locationDetail.0.
        Marker locations[] = new Marker[MainApplication.locations.length];
        for (int i = 0; i < MainApplication.locations.length; i++) {
            locations[i] = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_launcher))
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(MainApplication.locations[i][0], MainApplication.locations[i][1]))
                    .title(MainApplication.getLabel("location." + i) + ", " +
                            MainApplication.getLabel("locationStreet." + i))
                    .snippet(MainApplication.getLabel("locationDetail." + i))
            );
        }
        // Requires at least one location, since the first marker is opened and used as the camera
        // target at zoom level 14.
        locations[0].showInfoWindow();
        googleMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(locations[0].getPosition(), 14));
    }
}
