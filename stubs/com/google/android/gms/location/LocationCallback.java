// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: receives
// the fixes of the stand-in FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
