package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class MailingListTest extends AppTestBase
{
    private static final String JSON = "{'categories': [{'name': 'News'}], 'mailing_list': {'enable': true, 'message': 'Join?', 'message_thx': 'Thanks!'}}";

    private static void answer(AppsBuilderMain activity, String email)
    {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.yes).performClick();
    }

    @Test
    public void validEmailReachesTheServerAndOkGoesOn() throws Exception
    {
        final AppsBuilderMain activity = start(JSON, null);
        assertEquals("Join?", text(activity, R.id.message));
        answer(activity, "me@example.org");
        // The thanks shows at once while the email reaches the server asynchronously, hence the
        // waitFor after it.
        assertEquals("Thanks!", text(activity, R.id.mbMessage));
        waitFor(() -> server.emails.contains("me@example.org"));
        // The categories stay hidden until the message box's button is pressed.
        assertEquals("", screen(activity));

        activity.findViewById(R.id.mbButton).performClick();
        waitFor(() -> screen(activity).equals("News\n"));
    }

    @Test
    public void invalidEmailIsRefusedAndAskedAgain() throws Exception
    {
        AppsBuilderMain activity = start(JSON, null);
        // "me@" has no domain and is refused before any request is sent, which is why
        // server.emails stays empty below.
        answer(activity, "me@");
        assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
        assertTrue(activity.findViewById(R.id.login).isShown());
        assertEquals("", screen(activity));
        assertTrue(server.emails.isEmpty());
    }

    @Test
    public void noGoesOnAndIsNotAskedAgain() throws Exception
    {
        final AppsBuilderMain activity = start(JSON, null);
        activity.findViewById(R.id.no).performClick();
        waitFor(() -> screen(activity).equals("News\n"));

        // The no answer is remembered: a second start without JSON puts up no prompt and shows
        // News directly.
        final AppsBuilderMain again = start(null, null);
        assertNull(again.findViewById(R.id.login));
        waitFor(() -> screen(again).equals("News\n"));
    }
}
