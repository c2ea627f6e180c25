package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends AppTestBase
{
    /**
     * The auth block's message is what the login page shows before anyone signs in; single quotes
     * parse because org.json's parser is lenient.
     */
    private static final String JSON = "{'categories': [{'name': 'News'}], 'pageoption': {'auth': {'message': 'Members only'}}}";

    private static void login(AppsBuilderMain activity, String username, String password)
    {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The yes button submits whatever the fields hold, so both must be set before the click.
        activity.findViewById(R.id.yes).performClick();
    }

    @Test
    public void rightCredentialsLetInUntilLogout() throws Exception
    {
        server.users.put("alice", "secret");
        final AppsBuilderMain activity = start(JSON, null);
        assertEquals("Members only", text(activity, R.id.message));
        login(activity, "alice", "secret");
        waitFor(() -> screen(activity).equals("News\n"));
        assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

        // This start is given no JSON, yet News still appears and no login view exists, so both
        // the categories and the login carried over from the first start.
        final AppsBuilderMain again = start(null, null);
        assertNull(again.findViewById(R.id.login));
        waitFor(() -> screen(again).equals("News\n"));

        // The one-element array lets the logout callback hand its reply back to the test thread,
        // which polls it with waitFor.
        final String[] reply = { null };
        app.logout(again, response -> reply[0] = response._result);
        waitFor(() -> reply[0] != null);
        assertEquals("{\"logged_out\": true}", reply[0]);
        assertFalse(app.getButtonLogoutEnabled(again));
        // Once logged out, a fresh start puts the members-only message up again.
        assertEquals("Members only", text(start(null, null), R.id.message));
    }

    @Test
    public void wrongCredentialsAreToldAndAskedAgain() throws Exception
    {
        server.users.put("alice", "secret");
        final AppsBuilderMain activity = start(JSON, null);
        login(activity, "alice", "guess");
        waitFor(() -> "Wrong username or password.".equals(text(activity, R.id.mbMessage)));
        assertTrue(activity.findViewById(R.id.login).isShown());
        // -1 is the timeout when nobody is logged in; Start uses the same test to print "logged
        // in".
        assertEquals(-1, app.getTimeoutAuthentication(activity));
        assertEquals("", screen(activity));
    }

    @Test
    public void noAuthOrDisabledPassesAtOnceAndNoFinishes() throws Exception
    {
        AppsBuilderMain activity = start(JSON, null);
        final AppsBuilderApplication.ABResult[] result = { null };
        // result is read right after each call with no waitFor, so in these cases the callback
        // must run before checkAuthApp returns.
        app.checkAuthApp(activity, null, new JSONObject("{'pageoption': {}}"), r -> result[0] = r, true);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
        result[0] = null;
        app.checkAuthApp(activity, null, new JSONObject("{'pageoption': {'auth': {'enable': false}}}"), r -> result[0] = r, true);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);

        // On the login page the no button finishes the activity instead of going on.
        activity.findViewById(R.id.no).performClick();
        assertTrue(activity.isFinishing());
    }
}
