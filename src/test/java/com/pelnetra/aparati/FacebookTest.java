package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.Session;

import java.util.Arrays;

import org.junit.Test;

public class FacebookTest extends AppTestBase
{
    @Test
    public void cachedTokenOpensTheSessionAndStoresTheServersProfile() throws Exception
    {
        cacheFacebookToken("token-1");
        final AppsBuilderMain activity = start(null, null);
        final AppsBuilderApplication.ABResult[] result = { null };
        app.facebookLoginClicked(activity, "123456", null, r -> result[0] = r);
        // The profile is waited for on its own, as it may be stored after the callback reports
        // SUCCESS.
        waitFor(() -> result[0] == AppsBuilderApplication.ABResult.SUCCESS);
        waitFor(() -> app.enabledUserProfile(activity));
        assertEquals(Arrays.asList("token-1"), server.facebookTokens);
        // The server's reply echoes the token inside user_profile, so finding it shows the stored
        // profile is the one the server sent.
        assertTrue(app.getUserProfile(activity).contains("\"token\":\"token-1\""));
        assertTrue(app.getFacebookAuthenticate());
        assertNull(shadowOf(activity).getNextStartedActivity());

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void withoutTokenOfflineIsToldAndOnlineTheLoginScreenStarts() throws Exception
    {
        AppsBuilderMain activity = start(null, null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the click must only show the message and start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "123456", null, r -> { });
        assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The saved NetworkInfo is put back so the second click sees the device online and opens
        // the login screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.facebookLoginClicked(activity, "123456", null, r -> { });
        assertEquals("com.facebook.LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
