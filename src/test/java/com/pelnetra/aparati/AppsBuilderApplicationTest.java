/*
 * Tests AppsBuilderApplication's helpers against the shipped app JSON. They cover walking the
 * category tree by index path and adding children to it, one-time feed storage, the demo switch on
 * the server URL, the first-start flag, the image queue and cache, the message bar, and the
 * location client. Each test starts the launcher first so the application has run its init. The
 * first-start check is the exception, because it needs the flag untouched.
 */
package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AppsBuilderApplicationTest extends AppTestBase
{
    /**
     * Turns indexes into the ArrayList path that the category methods take; no indexes gives an
     * empty path.
     */
    private static ArrayList<Integer> path(Integer... indexes)
    {
        return new ArrayList<Integer>(Arrays.asList(indexes));
    }

    @Test
    public void categoryTreeFollowsTheChildPath() throws Exception
    {
        AppsBuilderMain activity = start(null, null);
        // Path (1, 1) is the second child of the second category. An empty path gives the root
        // JSON itself, and an index past the end gives null.
        assertEquals("Theatre", AppsBuilderApplication.getABCategory(activity, path(1, 1)).optString("name"));
        assertSame(AppsBuilderApplication.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, path()));
        assertNull(AppsBuilderApplication.getABCategory(activity, path(7)));

        // Children added at (1, 0) are reached with one more index, so (1, 0, 0) is the first
        // added item.
        app.addContentToTree(activity, path(1, 0), new JSONArray("[{'name': 'Jazz'}]"));
        assertEquals("Jazz", AppsBuilderApplication.getABCategory(activity, path(1, 0, 0)).optString("name"));
    }

    @Test
    public void feedIsReadOncePerKey() throws Exception
    {
        AppsBuilderMain activity = start(null, null);
        String key = app.setNextFeed(activity, new JSONObject("{'items': [1, 2]}"));
        // Reading a feed removes its key from the preferences, so the stored copy is gone after
        // one read.
        assertEquals("{\"items\":[1,2]}", app.getFeed(activity, key).toString());
        assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(key));
    }

    @Test
    public void releaseKeepsTheBaseUrlAndDemoTheStoredServer() throws Exception
    {
        AppsBuilderMain activity = start(null, null);
        app.setServer(activity, "http://demo.example:9000");
        // In release mode setServer is ignored and the base URL stays.
        assertEquals("http://localhost:8765", app.getServer());

        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "demo", true);
        app.setServer(activity, "http://demo.example:9000");
        // The cached server field is cleared so that getServer reads the stored value again.
        ReflectionHelpers.setField(app, "server", null);
        assertEquals("http://demo.example:9000", app.getServer());
        // demo is static, so it is set back for the tests that follow.
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "demo", false);
    }

    @Test
    public void firstStartIsTrueOnce()
    {
        // Relies on each test starting with empty preferences, so the first call sees a first
        // start and records it.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));
    }

    @Test
    public void imagesGoThroughOneQueueCachedUnderTheAppCache() throws Exception
    {
        // Both statics are cleared so that this test builds the queue and the loader itself.
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "requestImgQueue", null);
        ReflectionHelpers.setStaticField(AppsBuilderApplication.class, "mImageLoader", null);
        AppsBuilderMain activity = start(null, null);
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        assertSame(loader, AppsBuilderApplication.getImageLoader(activity));
        // 4194304 bytes is the budget the application gives to BitmapLruImageCache.
        assertEquals(4194304, ((BitmapLruImageCache) ReflectionHelpers.getStaticField(AppsBuilderApplication.class, "mImageCache")).maxSize());

        final VolleyError[] error = new VolleyError[1];
        AppsBuilderApplication.addImageRequest(activity, new ImageRequest("http://localhost:8765/missing.png", null, 0, 0, Bitmap.Config.ARGB_8888, e -> error[0] = e));
        waitFor(() -> error[0] != null);
        // The StandInServer answers the unknown path with 404, which Volley passes on as the
        // error's network response.
        assertEquals(404, error[0].networkResponse.statusCode);
        // Images are cached under app_<app id>/images in the cache directory; 1042 is the shipped
        // app id.
        assertTrue(new File(activity.getCacheDir(), "app_1042/images").isDirectory());
    }

    @Test
    public void messageBarButtonHidesItAndCallsTheListener() throws Exception
    {
        AppsBuilderMain activity = start(null, null);
        final boolean[] clicked = { false };
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> clicked[0] = true);
        assertEquals("Saved", text(activity, R.id.mbMessage));
        activity.findViewById(R.id.mbButton).performClick();
        assertTrue(clicked[0]);
        // After the click the bar is GONE, so text returns null.
        assertNull(text(activity, R.id.mbMessage));
    }

    @Test
    public void locationClientGivesTheDevicesLastLocation() throws Exception
    {
        // Set before start so that the location client connected during start sees it.
        setDeviceLocation(45.46, 9.19);

        start(null, null);
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
        // With the static cleared, getGoogleServicesLocationClient must supply a client itself. A
        // delta of 0 requires the exact latitude.
        AppsBuilderApplication.mLocationClient = null;
        assertEquals(45.46, AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation().getLatitude(), 0);
    }
}
