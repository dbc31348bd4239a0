/*
 * Tests refreshing an app through the sync service. A screen, a broadcast or the test itself
 * records a sync request on the shadow content resolver, and ShadowSyncContentResolver runs it as
 * the system would. The assertions then read the SyncResult stats, AppHelper's sync time and the
 * provider. setUp empties the cached sync units and sets TemplateUtils to the configured app id
 * before each test, so every sync works on that app unless a test changes it.
 */
package com.talvavo.apps.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.GCMIntentServiceTest;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.HomeActivity;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.launch.ShadowSyncContentResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * App refresh through the sync service, run by the host as the system does, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSyncTest {
    private Context mContext;
    private String mAppId;
    private Account mAccount;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAppId = mContext.getString(R.string.app_id);
        SyncUnit.cleanUnitMap();
        TemplateUtils.setAppId(mAppId);
        mAccount = new Account(AccountUtils.getTalvavoAccount(mContext), mContext.getString(R.string.account_type));
    }

    @Test
    public void homeSyncsAnAppNotSyncedForAnHour() throws Exception {
        // Installs the app's data first, so the home screen below has an app to refresh.
        GCMIntentServiceTest.firstRun(mContext, mAppId);
        // 7,200,000 ms is two hours, which is more than the one hour the test name treats as
        // stale.
        long twoHoursAgo = System.currentTimeMillis() - 7200000L;
        ContentValues updated = new ContentValues();
        updated.put("updated", twoHoursAgo);
        mContext.getContentResolver().update(ScheduleContract.Apps.buildAppUri(mAppId), updated, null, null);
        // Removing news item 4002 lets the test see whether the sync brings it back.
        mContext.getContentResolver().delete(ScheduleContract.News.buildNewsUri("4002"), null, null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();
        Bundle requested = ShadowContentResolver.getStatus(mAccount, ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        // Opening the home screen of a stale app must request the APP_DETAIL sync.
        assertEquals(SyncAction.APP_DETAIL.index(), requested.getInt(SyncAction.BUNDLE_KEY_SYNC_ACTION));

        SyncResult result = ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);
        // Lets the home screen handle the finished sync on the main looper before its status text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, result.stats.numUpdates);
        assertTrue(AppHelper.getLastSyncMillis(mAppId) > twoHoursAgo);
        assertEquals(1, mContext.getContentResolver().query(ScheduleContract.News.buildNewsUri("4002"),
                null, null, null, null).getCount());
        // The status text is the last-sync label followed by AppHelper's date string for the new
        // sync time.
        assertEquals(home.getString(R.string.last_time_sync) + AppHelper.getLastSyncDateString(mAppId),
                ((TextView) home.findViewById(R.id.sync_status)).getText().toString());
    }

    @Test
    public void syncPanelRefreshesTheApp() throws Exception {
        GCMIntentServiceTest.firstRun(mContext, mAppId);
        long before = AppHelper.getLastSyncMillis(mAppId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, AppHelper.getHomeIntent(mContext, mAppId))
                .setup().get();
        // With create set to true, getStatus returns an empty status when none exists; zero
        // requests means a freshly synced home does not ask for a sync.
        assertEquals(0, ShadowContentResolver.getStatus(mAccount, ScheduleContract.CONTENT_AUTHORITY, true).syncRequests);

        // Sleeps a few milliseconds so the next sync time is strictly greater than before, even at
        // millisecond resolution.
        Thread.sleep(5);
        home.findViewById(R.id.sync_panel).performClick();
        SyncResult result = ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);

        assertEquals(1, result.stats.numUpdates);
        assertTrue(AppHelper.getLastSyncMillis(mAppId) > before);
    }

    @Test
    public void progressOfALaterSyncEndsAtItsMaximum() throws Exception {
        // Slot 0 counts progress calls and slot 1 holds the last maximum reported.
        final int[] progress = new int[2];
        new SyncHelper(mContext).performSync(null, SyncHelper.FLAG_SYNC_NONE, new SyncHelper.OnSyncListener() {
            public void progress() {
                progress[0]++;
            }

            public void setProgressMax(int max) {
                progress[1] = max;
            }
        });
        // Clears the listener held by SyncUnit so that syncs in later tests do not report to this
        // test's listener.
        SyncUnit.setOnSyncListener(null);

        assertTrue(progress[0] > 1);
        // Progress ends exactly at the announced maximum, so every step counted toward it reported
        // once.
        assertEquals(progress[1], progress[0]);
    }

    @Test
    public void anAppTheServerCannotServeIsAnIoErrorNotAnUpdate() throws Exception {
        // Points the sync at an app id the server cannot serve.
        TemplateUtils.setAppId("1999");
        Bundle extras = new Bundle();
        extras.putInt(SyncAction.BUNDLE_KEY_SYNC_ACTION, SyncAction.APP_DETAIL.index());
        ContentResolver.requestSync(mAccount, ScheduleContract.CONTENT_AUTHORITY, extras);
        SyncResult result = ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);

        assertEquals(0, result.stats.numUpdates);
        assertEquals(0, result.stats.numAuthExceptions);
        // The failed fetch is counted as one I/O error, not as an update or an auth error.
        assertEquals(1, result.stats.numIoExceptions);
    }

    @Test
    public void adapterDoesNothingForUploadsOrWithoutAnAction() throws Exception {
        Bundle upload = new Bundle();
        // With the upload flag set, the adapter must not act even though an action is present.
        upload.putBoolean("upload", true);
        upload.putInt(SyncAction.BUNDLE_KEY_SYNC_ACTION, SyncAction.APP_DETAIL.index());
        ContentResolver.requestSync(mAccount, ScheduleContract.CONTENT_AUTHORITY, upload);
        ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);

        // The trigger broadcast asks for a sync without an action.
        mContext.sendBroadcast(new Intent("com.talvavo.apps.action.TRIGGER_SYNC").setPackage(mContext.getPackageName()));
        // Runs the broadcast's receiver so that its sync request is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle triggered = ShadowContentResolver.getStatus(mAccount, ScheduleContract.CONTENT_AUTHORITY).syncExtras;
        assertFalse(triggered.containsKey(SyncAction.BUNDLE_KEY_SYNC_ACTION));
        SyncResult result = ShadowSyncContentResolver.runSync(mContext, mAccount, ScheduleContract.CONTENT_AUTHORITY);

        assertEquals(0, result.stats.numUpdates);
        // Neither run stored any info for the app.
        assertFalse(AppHelper.hasAppInfo(mAppId));
    }
}
