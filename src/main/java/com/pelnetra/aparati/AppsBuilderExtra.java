/*
 * Starts location updates from Google Play services when the app reports GPS as enabled. A
 * LocationClient is built on the application context, stored in the shared static
 * AppsBuilderApplication.mLocationClient and connected.
 */
package com.pelnetra.aparati;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * The user's location, through AppsBuilderApplication.mLocationClient.
 */
public class AppsBuilderExtra
{
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app)
    {
        if (app.getGpsEnabled())
            setUserLocationRetrieve(activity);
    }

    public void setUserLocationRetrieve(Context context)
    {
        // The application context is used so that the client does not hold on to the activity.
        AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext());
        AppsBuilderApplication.mLocationClient.connect();
    }
}
