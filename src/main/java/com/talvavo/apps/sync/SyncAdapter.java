/*
 * Runs background syncs. Each download request reads an action index and optional flags from its
 * extras, then hands the work to the SyncHelper method chosen by that index. The helper is kept
 * between syncs and rebuilt only when it is absent or reports no valid app id.
 */
package com.talvavo.apps.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.talvavo.apps.util.ShareUtils;

import java.io.IOException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";
    private SyncHelper mSyncHelper;
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.mContext = context;
    }

    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Upload-only requests are ignored, so only download syncs do any work.
        if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
            // Reusing the helper keeps its state across syncs. A new one is built when none exists
            // yet or when its app id is no longer valid.
            if (this.mSyncHelper == null || !this.mSyncHelper.containValidAppId()) {
                this.mSyncHelper = new SyncHelper(this.mContext);
            }
            try {
                // A missing action key reads as 0, which matches no SyncAction index, so the
                // request ends with no work done.
                int actionSync = extras.getInt(SyncAction.BUNDLE_KEY_SYNC_ACTION);
                // Flags default to 0 when the extras do not carry them.
                int syncFlags = 0;
                if (extras.containsKey(ShareUtils.ShareItems.BUNDLE_KEY_SYNC_FLAGS)) {
                    syncFlags = extras.getInt(ShareUtils.ShareItems.BUNDLE_KEY_SYNC_FLAGS);
                }
                if (SyncAction.APP_DETAIL.index() == actionSync) {
                    this.mSyncHelper.performSync(syncResult, syncFlags);
                } else if (SyncAction.ITEM_APP_TRACK.index() == actionSync) {
                    this.mSyncHelper.performSync_track(syncResult, syncFlags);
                } else if (SyncAction.ITEM_APP_SEARCH.index() == actionSync) {
                    this.mSyncHelper.performSync_search(syncResult, syncFlags, extras.getString(ShareUtils.ShareItems.BUNDLE_KEY_SEARCH_KEYWORDS));
                } else if (SyncAction.MII_HOME.index() == actionSync) {
                    this.mSyncHelper.performSync_miiStore(syncResult, syncFlags);
                } else if (SyncAction.GENERAL_INFO.index() == actionSync) {
                    this.mSyncHelper.performSync_general(syncResult, syncFlags, extras.getBoolean(SyncAction.BUNDLE_KEY_SYNC_CLINIC));
                }
            } catch (IOException e) {
                // An I/O failure is recorded in the sync stats instead of being thrown to the
                // framework.
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
