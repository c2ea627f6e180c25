/*
 * End-to-end tests of the launcher against the StandInServer. They cover a full release start up
 * to the category list, device registration happening only once, the push shortcut, the integrity
 * check stopping the start, and the promo popup holding the chain until its OK is pressed.
 */
package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AppsBuilderMainTest extends AppTestBase
{
    @Test
    public void releaseStartListsTheShippedCategoriesAndRegistersTheDeviceOnce() throws Exception
    {
        final AppsBuilderMain activity = start(null, null);
        // The shipped JSON lists News, Events and Contacts. No promo is set on the server, so no
        // popup is shown.
        waitFor(() -> screen(activity).equals("News\nEvents\nContacts\n"));
        assertNull(activity.findViewById(R.id.promopopupContainer));
        assertEquals(1042, AppsBuilderApplication.getAppId());
        waitFor(() -> server.devices.containsKey(AppsBuilderApplication.getAppsBuilderId(activity)));
        int devices = server.devices.size();

        // A second launch keeps the stored id, so the server's device count does not grow.
        final AppsBuilderMain again = start(null, null);
        waitFor(() -> screen(again).startsWith("News"));
        assertEquals(devices, server.devices.size());
    }

    @Test
    public void pushShowsThePushedText() throws Exception
    {
        AppsBuilderMain activity = start(null, new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today"));
        assertEquals("Sale today", text(activity, R.id.mbMessage));
        // The chain never ran, so the screen TextView is still empty.
        assertEquals("", screen(activity));
    }

    @Test
    public void integrityFailureIsShownAndStopsTheStart() throws Exception
    {
        // An app JSON with no categories fails the check, and null and an empty object fail as
        // well.
        AppsBuilderMain activity = start("{'categories': []}", null);
        assertEquals("The app's data check FAILED.", text(activity, R.id.mbMessage));
        assertEquals("", screen(activity));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject()));

        // Cleared so that the next start reads the unparseable JSON instead of the one cached by
        // the first start.
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "jsonApp", null);
        AppsBuilderMain unreadable = start("{", null);
        assertEquals("The app's data check FAILED.", text(unreadable, R.id.mbMessage));
    }

    @Test
    public void promoShowsWithTheServerAsBaseAndOkGoesOn() throws Exception
    {
        server.promo = "<p>Sale <a href=\"/shop\">now</a></p>";
        final AppsBuilderMain activity = start(null, null);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        WebView web = (WebView) activity.findViewById(R.id.content);
        assertEquals(server.promo, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The page loads with the server as its base URL, so the relative link /shop points to the
        // server.
        assertEquals("http://localhost:8765", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // The chain waits on the popup, so no categories are listed yet.
        assertEquals("", screen(activity));

        // The popup's own OK button resumes the chain at the beacons step, which then leads to the
        // category list.
        activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
        waitFor(() -> screen(activity).startsWith("News"));
    }
}
