// Stand-in for Google Play services (not served by any registry): only the members the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
