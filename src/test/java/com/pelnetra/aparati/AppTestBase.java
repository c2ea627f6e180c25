/*
 * Robolectric base for the app tests. Before each test it starts a StandInServer on 8765, the port
 * of R.string.baseurl, and clears the static app JSON and Facebook Session state so each test
 * reads its own data; after each test it stops the server. Helpers start the launcher with a given
 * JSON, set the GPS location and a Facebook token, and read what the launcher and its message bar
 * show. waitFor is how tests see the results of background requests, because it runs posted
 * main-thread work while it polls.
 */
package com.pelnetra.aparati;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

/**
 * The app as the manifest joins it, with the stand-in server on the port of R.string.baseurl.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected StandInServer server;
    protected AppsBuilderApplication app;

    @Before
    public void startServer() throws Exception
    {
        server = new StandInServer(8765);
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // Cleared so that the next start reads the JSON stored for this test rather than one left
        // over from an earlier test.
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "jsonApp", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        Session.setActiveSession(null);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Starts the launcher activity with the given app JSON stored, or the shipped one for null. */
    protected AppsBuilderMain start(String json, Intent intent)
    {
        if (json != null)
            storeJson(json);
        // setup takes the activity through create, start and resume, so onCreate's init and the
        // start chain have begun when it returns.
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    /** Stores an app JSON where getJsonApp looks before the shipped file. */
    protected void storeJson(String json)
    {
        // Must run before start, because the launcher reads the JSON during onCreate.
        app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().putString("json", json).commit();
    }

    /** Gives the device a last known GPS location. */
    protected void setDeviceLocation(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Caches a Facebook token with the SDK's own strategy, as an earlier login leaves it. */
    protected void cacheFacebookToken(String token)
    {
        Bundle bundle = new Bundle();
        TokenCachingStrategy.putToken(bundle, token);
        // The token expires one hour from now, so it stays valid for the whole test.
        TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
        TokenCachingStrategy.putSource(bundle, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        new SharedPreferencesTokenCachingStrategy(app).save(bundle);
    }

    /** Runs the main looper while background work goes on, until done holds. */
    protected static void waitFor(Callable<Boolean> done) throws Exception
    {
        // Up to 500 rounds of 10 ms, about five seconds. Each round runs whatever background
        // threads posted to the main looper. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** What the launcher's own screen shows. */
    protected static String screen(AppsBuilderMain activity)
    {
        // The TextView from setContentView is the content frame's first child, because the message
        // bar and login views are added after it.
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    protected static String text(AppsBuilderMain activity, int id)
    {
        View view = activity.findViewById(id);
        // Returns null both when the view is absent and when it or a parent is hidden, so a
        // dismissed bar reads as null.
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }
}
