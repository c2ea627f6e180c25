/*
 * Reads a scripted run from system properties. promo, users, a JSON file and a device location are
 * set up first, then each semicolon-separated action is carried out and the screen and app state
 * are printed after it. Actions are type:ID:TEXT, click:TEXT, restart, logout, facebook:ARG:TOKEN
 * and facebook-logout; anything else is skipped without printing. launch replaces the activity
 * field, so later actions act on the newest activity.
 */
package com.pelnetra.aparati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (see README): Robolectric launches the manifest's launcher activity against the
 * stand-in server, does the actions of -Dactions as a user would, and prints the screen after each.
 */
public class Start extends AppTestBase
{
    private Activity activity;

    @Test
    public void start() throws Exception
    {
        server.promo = System.getProperty("promo", "");
        server.addUsers(System.getProperty("users", ""));
        if (System.getProperty("json") != null)
            storeJson(new String(Files.readAllBytes(Paths.get(System.getProperty("json"))), "UTF-8"));
        if (System.getProperty("location") != null)
            setDeviceLocation(Double.parseDouble(System.getProperty("location").split(",")[0]), Double.parseDouble(System.getProperty("location").split(",")[1]));

        launch();
        // An empty actions property splits into one empty string, which matches nothing and is
        // skipped, so only the start is printed.
        for (String action : System.getProperty("actions", "").split(";")) {
            // Limit 3 keeps colons inside typed text, e.g. type:email:a:b sets the view whose
            // resource name is email to a:b.
            String[] part = action.split(":", 3);
            if (part[0].equals("type"))
                ((EditText) activity.findViewById(app.getResources().getIdentifier(part[1], "id", app.getPackageName()))).setText(part[2]);
            else if (part[0].equals("click"))
                click(activity.findViewById(android.R.id.content), part[1]);
            else if (part[0].equals("restart"))
                launch();
            else if (part[0].equals("logout"))
                app.logout(activity, null);
            else if (part[0].equals("facebook")) {
                // The token is cached before the click so the login takes the cached-token path,
                // as in FacebookTest.
                cacheFacebookToken(part[2]);
                app.facebookLoginClicked(activity, part[1], null, result -> System.out.println("facebook login: " + result));
            }
            else if (part[0].equals("facebook-logout"))
                app.onClickLogout(activity);
            else
                continue;
            print(action);
        }
    }

    private void launch() throws Exception
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the run follows whichever activity
        // the manifest names; setup() brings it through create, start and resume to visible.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        print("start " + intent.getComponent().getShortClassName());
    }

    private static boolean click(View view, String text)
    {
        // Children are tried last to first, so the view drawn on top is clicked first; the search
        // ends at the first click performClick reports as handled.
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
                if (click(((ViewGroup) view).getChildAt(i), text))
                    return true;
        // Only a shown TextView, buttons included, whose text equals exactly counts; if its
        // performClick returns false, the search goes on.
        return view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.performClick();
    }

    private void print(String action) throws Exception
    {
        // 100 rounds of idling the main looper with 10 ms sleeps, about a second, let background
        // replies post back before the screen is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== after " + action + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.findViewById(android.R.id.content));
        DBBeaconsAdapter beacons = new DBBeaconsAdapter(app);
        beacons.open();
        Cursor stored = beacons.getAllBeacons();
        // "logged in" means the authentication timeout is not -1.
        System.out.println("device id: " + AppsBuilderApplication.getAppsBuilderId(app) + ", logged in: " + (app.getTimeoutAuthentication(app) != -1)
                + ", facebook: " + app.getFacebookAuthenticate() + ", user profile: " + app.getUserProfile(app)
                + ", beacons stored: " + stored.getCount()
                + ", location: " + AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation());
        stored.close();
        beacons.close();
    }

    private static void print(View view)
    {
        // Hidden views and everything under them are skipped, so only what a user would see is
        // printed.
        if (!view.isShown())
            return;
        if (view instanceof WebView)
            System.out.println("  [web] " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().trim().replace("\n", "\n  "));
    }
}
