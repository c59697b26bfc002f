// Stand-in for the Google Maps Android API's OnMapReadyCallback: answers MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
