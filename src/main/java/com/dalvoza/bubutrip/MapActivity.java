package com.dalvoza.bubutrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvoza.bubutrip.view.TopBar;

/**
 * Shows the attractions passed in the intent as markers. Tapping a marker's info window asks
 * another app for directions to it.
 */
public class MapActivity extends FragmentActivity {

    public static final String ATTRACTION_NAME = "name";
    public static final String ATTRACTION_LNG = "attraction_lng";
    public static final String ATTRACTION_LAT = "attraction_lat";

    /**
     * Parallel arrays: the same index describes one attraction. name sets the marker count, so lat
     * and lng must be at least as long as name.
     */
    private double[] lat;
    private double[] lng;
    private String[] name;

    private GoogleMap map;
    private Marker[] markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getIntentData();
        connectLayout();
        setUpMapIfNeeded();
    }

    private void getIntentData() {
        lat = getIntent().getDoubleArrayExtra(ATTRACTION_LAT);
        lng = getIntent().getDoubleArrayExtra(ATTRACTION_LNG);
        name = getIntent().getStringArrayExtra(ATTRACTION_NAME);
    }

    private void connectLayout() {
        TopBar topBar = (TopBar) findViewById(R.id.topbar_map);
        topBar.setTitle("路線搜尋");
    }

    private void setUpMapIfNeeded() {
        // The map is looked up only once. If getMap returns null, no markers or listeners are set.
        if (map == null) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            map = mapFragment.getMap();
            if (map != null)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            showAttraction();
        }
    }

    private void showAttraction() {
        if (map != null) {
            // The camera starts on the first attraction at zoom 17. With a single marker it stays
            // there.
            LatLng myPoint = new LatLng(lat[0], lng[0]);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPoint, 17));

            markers = new Marker[name.length];
            for (int i = 0; i < name.length; i++) {
                markers[i] = map.addMarker(new MarkerOptions().position(new LatLng(lat[i], lng[i])).title(name[i]));
            }

            // The first attraction's info window opens at start. This assumes at least one name
            // was passed.
            markers[0].showInfoWindow();

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    LatLng position = marker.getPosition();

                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+position.latitude+","+position.longitude);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(gmmIntentUri);
                    // Starting the intent only when some activity resolves it avoids an
                    // ActivityNotFoundException. Otherwise the user is offered the store page
                    // instead.
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                        builder.setMessage("未安裝Google Map，是否前往下載Google Map?")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        Uri Googlemap = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps");
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                                        mapIntent.setData(Googlemap);
                                        startActivity(mapIntent);
                                    }
                                })
                                .setNegativeButton("否", new DialogInterface.OnClickListener(){
                                    public  void onClick(DialogInterface dialog, int id){
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Fitting the bounds waits for onMapLoaded because bounds-based camera updates
                    // need the map laid out. Each edge gets 100 px of padding. A single marker
                    // keeps the earlier zoom.
                    if(markers.length > 1) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker : markers) {
                            builder.include(marker.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                        map.animateCamera(cu);
                    }

                }
            });
        }
    }

}
