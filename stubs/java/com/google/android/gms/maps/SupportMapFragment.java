package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API, whose
 * map renderer cannot be had here. It draws nothing: its view is a plain, empty View. It keeps one
 * GoogleMap (getMap()) and reports that map as loaded once its view has been laid out.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = new View(inflater.getContext());
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                map.onLoaded();
            }
        });
        return view;
    }

    /**
     * Never null here; the library's gives null until the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
