/*
 * Checks that app.beacons brings the beacons table in line with the app JSON's beacons list. Ids
 * still listed are updated, new ids are added, and ids no longer listed stay in the table but are
 * disabled. The first start stores beacons 1 and 2. setJsonApp then swaps in a list with beacon 1
 * changed and beacon 3 new, and the table is read back through DBBeaconsAdapter.
 */
package com.pelnetra.aparati;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppTestBase
{
    @Test
    public void syncUpdatesAddsAndDisablesDroppedBeacons() throws Exception
    {
        final AppsBuilderMain activity = start("{'categories': [{'name': 'News'}], 'beacons': ["
                + "{'id': 1, 'enabled': true, 'uuid': 'a'}, {'id': 2, 'enabled': true, 'uuid': 'b'}]}", null);
        waitFor(() -> screen(activity).equals("News\n"));

        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{'beacons': [{'id': 1, 'enabled': true, 'uuid': 'c', 'major': 5}, {'id': 3, 'enabled': true, 'uuid': 'd'}]}"));
        final AppsBuilderApplication.ABResult[] result = { null };
        app.beacons(activity, r -> result[0] = r);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);

        DBBeaconsAdapter db = new DBBeaconsAdapter(app);
        db.open();
        Cursor c = db.getAllBeacons();
        StringBuilder rows = new StringBuilder();
        // Each row prints as id, uuid, major and on/off; beacon 3 is listed without major and
        // reads back as 0.
        while (c.moveToNext())
            rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getString(c.getColumnIndex("uuid"))).append(c.getInt(c.getColumnIndex("major")))
                    .append(c.getInt(c.getColumnIndex("enabled")) == 1 ? " on, " : " off, ");
        c.close();
        db.close();
        assertEquals("1c5 on, 2b0 off, 3d0 on, ", rows.toString());

        result[0] = null;
        // JSON with no beacons key at all must still give SUCCESS.
        AppsBuilderApplication.setJsonApp(activity, new JSONObject("{'categories': []}"));
        app.beacons(activity, r -> result[0] = r);
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
    }
}
