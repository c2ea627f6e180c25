package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class AppsBuilderMainTest extends AppTestBase
{
    private static String screen(AppsBuilderMain activity)
    {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void releaseStartListsTheShippedCategories() throws Exception
    {
        final AppsBuilderMain activity = start(null, null);
        waitFor(() -> screen(activity).equals("News\nEvents\nContacts\n"));
        assertEquals(1042, AppsBuilderApplication.getAppId());
        waitFor(() -> AppsBuilderApplication.getAppsBuilderId(activity).equals("device-1"));
    }

    @Test
    public void pushShowsThePushedText() throws Exception
    {
        AppsBuilderMain activity = start(null, new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today"));
        assertEquals("Sale today", text(activity, R.id.mbMessage));
        assertEquals("", screen(activity));
    }
}
