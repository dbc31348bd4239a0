/*
 * Exercises the schedule content provider through a ContentResolver. The tests check how query,
 * update and delete narrow rows by the Uri's path segments, by the caller's selection and by a
 * limit query parameter, including on a joined pictures query. setUp registers the provider and
 * inserts three items in layout 7: i1 and i2 under app a1 and i3 under a2, with i1 and i3 starred.
 * It also adds two pictures for i1.
 */
package com.talvavo.apps.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleProviderTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ScheduleProvider.class, ScheduleContract.CONTENT_AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // i3 sits under another app, so Uri filtering by app shows up in the counts.
        insertItem("a1", "7", "i1", 1);
        insertItem("a1", "7", "i2", 0);
        insertItem("a2", "7", "i3", 1);
        for (String url : new String[]{"http://p.example/1.png", "http://p.example/2.png"}) {
            ContentValues v = new ContentValues();
            v.put("item_id", "i1");
            v.put("image_url", url);
            cr.insert(ScheduleContract.Items.buildPicturesUri("i1"), v);
        }
    }

    private void insertItem(String app, String layout, String item, int starred) {
        ContentValues v = new ContentValues();
        v.put("updated", 1L);
        v.put("app_id", app);
        v.put("layout_id", layout);
        v.put("item_id", item);
        v.put("item_name", "name " + item);
        v.put("item_starred", starred);
        cr.insert(ScheduleContract.Apps.buildItemsUri(app, layout), v);
    }

    private int count(Uri uri, String selection, String... args) {
        // An empty varargs array becomes null selection args; only the row count is used.
        Cursor c = cr.query(uri, new String[]{"_id", "item_id"}, selection, args.length == 0 ? null : args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void queryFiltersByUriAndCallerSelection() {
        Uri layoutItems = ScheduleContract.Apps.buildItemsUri("a1", "7");
        // The a1/7 Uri excludes i3, giving 2 rows; adding item_starred=1 leaves only i1.
        assertEquals(2, count(layoutItems, null));
        assertEquals(1, count(layoutItems, "item_starred=?", "1"));
        // The starred Uri spans apps, so it returns i1 and i3.
        assertEquals(2, count(ScheduleContract.Items.CONTENT_STARRED_URI, null));
        assertEquals(1, count(ScheduleContract.Apps.buildItemUri("a2", "7", "i3"), null));
    }

    @Test
    public void joinedQueryQualifiesSharedColumns() {
        // item_id exists on both sides of the pictures join. The query succeeding, with i1 in
        // column 1, shows the provider qualifies the shared column.
        Cursor c = cr.query(ScheduleContract.Items.buildPicturesUri("i1"),
                new String[]{"_id", "item_id", "item_name", "image_url"}, null, null, "image_url");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("i1", c.getString(1));
        assertEquals("name i1", c.getString(2));
        assertEquals("http://p.example/1.png", c.getString(3));
        c.close();
        // A limit=1 query parameter caps the result at one row even when the projection is null.
        Cursor limited = cr.query(ScheduleContract.Items.buildPicturesUri("i1").buildUpon()
                .appendQueryParameter("limit", "1").build(), null, null, null, null);
        assertEquals(1, limited.getCount());
        limited.close();
    }

    private String column(Uri uri, String column) {
        // Ordering by _id returns values in insert order, each followed by a semicolon.
        Cursor c = cr.query(uri, new String[]{column}, null, null, "_id ASC");
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            values.append(c.getString(0)).append(';');
        }
        c.close();
        return values.toString();
    }

    @Test
    public void boothIndexAndWallpostPicturesUrisDeleteOnlyTheirRows() {
        for (String url : new String[]{"b0", "b1", "b2"}) {
            ContentValues v = new ContentValues();
            v.put("app_id", "a1");
            v.put("layout_id", "5");
            v.put("booth_image_url", url);
            cr.insert(ScheduleContract.Apps.buildBoothUri("a1", "5"), v);
        }
        // Index 1 picks the second inserted booth row, b1, so deleting it leaves b0 and b2.
        Uri second = ScheduleContract.Apps.buildBoothIndexUri("a1", "5", 1);
        assertEquals("a1", ScheduleContract.Apps.getPhotoBoothAppId(second));
        assertEquals(1, cr.delete(second, null, null));
        assertEquals("b0;b2;", column(ScheduleContract.Apps.buildBoothUri("a1", "5"), "booth_image_url"));

        // One wallpost has an empty msg_url and one has a picture url. The pictures Uri deletes
        // only the row with a url, which leaves the text row.
        for (String url : new String[]{"", "http://p.example/3.png"}) {
            ContentValues v = new ContentValues();
            v.put("updated", 1L);
            v.put("app_id", "a1");
            v.put("layout_id", "5");
            v.put("msg_word", url.isEmpty() ? "text" : "picture");
            v.put("msg_url", url);
            cr.insert(ScheduleContract.Apps.buildWallpostUri("a1", "5"), v);
        }
        assertEquals(1, cr.delete(ScheduleContract.Apps.buildWallpostPicturesUri("a1", "5"), null, null));
        assertEquals("text;", column(ScheduleContract.Apps.buildWallpostUri("a1", "5"), "msg_word"));
    }

    @Test
    public void updateAndDeleteReachOnlyTheUrisRows() {
        ContentValues v = new ContentValues();
        v.put("item_name", "renamed");
        // The single-item Uri updates only i2; the change is read back through the global items
        // Uri.
        assertEquals(1, cr.update(ScheduleContract.Apps.buildItemUri("a1", "7", "i2"), v, null, null));
        Cursor c = cr.query(ScheduleContract.Items.buildItemsUri("i2"), new String[]{"item_name"}, null, null, null);
        c.moveToFirst();
        assertEquals("renamed", c.getString(0));
        c.close();

        // The layout Uri plus an item_id selection deletes only i1, leaving i2 in a1/7.
        assertEquals(1, cr.delete(ScheduleContract.Apps.buildItemsUri("a1", "7"), "item_id=?", new String[]{"i1"}));
        assertEquals(1, count(ScheduleContract.Apps.buildItemsUri("a1", "7"), null));
        // Both pictures of i1 are deleted; afterwards two items remain in total, i2 and i3.
        assertEquals(2, cr.delete(ScheduleContract.Items.buildPicturesUri("i1"), null, null));
        assertEquals(2, count(ScheduleContract.Items.CONTENT_URI, null));
    }
}
