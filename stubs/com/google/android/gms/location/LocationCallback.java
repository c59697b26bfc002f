// Stand-in for Google Play services' LocationCallback: where FusedLocationProviderClient delivers fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
