/*
 * Runs the app's real sync and write paths against the server. The provider is registered, the
 * configured app is synced into it, a wall message is posted, and the wall is synced back. The
 * test then checks that the message comes back marked as the user's own.
 */
package com.talvavo.apps.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.provider.ScheduleProvider;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.TemplateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Against the replacement server that stubs/server.sh started: the app's own sync and write paths,
 * through the *.example hosts of stubs/hosts and the server's TLS certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    @Test
    public void appSyncFillsTheProviderAndAWallPostComesBack() throws Exception {
        // Registers the provider under the app's authority so that the resolver's queries and the
        // sync's writes reach it.
        Robolectric.setupContentProvider(ScheduleProvider.class, ScheduleContract.CONTENT_AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        String appId = context.getString(R.string.app_id);
        TemplateUtils.setAppId(appId);

        new SyncHelper(context).performSync(null, 0);

        Cursor app = resolver.query(ScheduleContract.Apps.buildAppUri(appId), new String[] {"app_name"}, null, null, null);
        assertTrue(app.moveToFirst());
        assertEquals("Corner Bakery", app.getString(0));
        // The wall-post layout id comes from the data the sync just stored; it is null if the sync
        // stored none.
        String lid = SyncHelper.getWallPostLayoutId(appId);
        assertNotNull(lid);

        // An array so the anonymous listener can record the result; it stays null if the listener
        // is never called.
        final Boolean[] posted = new Boolean[1];
        String text = "Fresh rolls? " + System.nanoTime();
        PostCommandTask task = new PostCommandTask(context, null, new PostCommandTask.OnPostActionCompleteListener() {
            @Override
            public void onPostActionComplete(boolean isSuccess, Bundle args) {
                posted[0] = isSuccess;
            }
        }).wallpost(appId, lid, text);
        task.execute();
        // get waits up to 30 seconds for the background work; idling the main looper then runs
        // what the task posted to it, such as the listener call.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, posted[0]);

        Uri wall = ScheduleContract.Apps.buildWallpostUri(appId, lid);
        // Syncs just the wall; sync() returns true when it succeeds.
        assertTrue(SyncHelper.getSyncUnit(context, wall).sync());
        Cursor mine = resolver.query(wall, new String[] {"msg_is_me"}, "msg_word=?", new String[] {text}, null);
        assertTrue(mine.moveToFirst());
        // The server marks the message as posted by this user.
        assertEquals(1, mine.getInt(0));
    }
}
