// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the fused
// location provider needs the Play services app, absent here; the stand-in client reads
// android.location.LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
