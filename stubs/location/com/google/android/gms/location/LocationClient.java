/*
 * Stand-in for Google Play Services' LocationClient, which no registry here serves: only the
 * members this app calls. The last location is the device's own, from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient
{
    private final Context context;
    private boolean connected;

    public LocationClient(Context context)
    {
        this.context = context;
    }

    public void connect()
    {
        // Connects at once and calls no listener, unlike Play Services, whose connect() returns
        // before connecting and reports through callbacks.
        connected = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * The newest last known location of the device's enabled providers, or null.
     */
    public Location getLastLocation()
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return last;
    }
}
