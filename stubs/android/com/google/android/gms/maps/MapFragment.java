// Stand-in for the Google Maps SDK's MapFragment (play-services-maps), which needs Google Play
// services: a framework fragment, placed in layouts with <fragment android:name=...>, whose view is
// a plain FrameLayout and whose getMapAsync hands over the stand-in GoogleMap on the main looper.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.setView(view);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Posts at once, even before onCreateView, while the real fragment calls back only once
        // the map is initialised.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map this fragment shows (not part of the real API). */
    public GoogleMap getMapForTest() {
        return map;
    }
}
