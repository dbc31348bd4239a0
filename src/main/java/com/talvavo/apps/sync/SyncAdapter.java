package com.talvavo.apps.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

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
        // Requests carrying the upload flag do nothing here; only download syncs are dispatched.
        if (!extras.getBoolean("upload", false)) {
            // The helper is rebuilt when it is missing or no longer holds a valid app id, so a
            // changed id is picked up on the next sync.
            if (this.mSyncHelper == null || !this.mSyncHelper.containValidAppId()) {
                this.mSyncHelper = new SyncHelper(this.mContext);
            }
            try {
                // A missing action reads as 0, which matches no SyncAction index, so such a
                // request does no work.
                int actionSync = extras.getInt("com.talvavo.app.SYNC_ACTION");
                int syncFlags = 0;
                if (extras.containsKey("bundle.key.sync.flags")) {
                    syncFlags = extras.getInt("bundle.key.sync.flags");
                }
                if (SyncAction.APP_DETAIL.index() == actionSync) {
                    this.mSyncHelper.performSync(syncResult, syncFlags);
                } else if (SyncAction.ITEM_APP_TRACK.index() == actionSync) {
                    this.mSyncHelper.performSync_track(syncResult, syncFlags);
                } else if (SyncAction.ITEM_APP_SEARCH.index() == actionSync) {
                    this.mSyncHelper.performSync_search(syncResult, syncFlags, extras.getString("com.talvavo.app.SEARCH_KEYWORDS"));
                } else if (SyncAction.MII_HOME.index() == actionSync) {
                    this.mSyncHelper.performSync_miiStore(syncResult, syncFlags);
                } else if (SyncAction.GENERAL_INFO.index() == actionSync) {
                    this.mSyncHelper.performSync_general(syncResult, syncFlags, extras.getBoolean("com.talvavo.app.SYNC_CLINIC"));
                }
            } catch (IOException e) {
                // IO failures are counted in the sync result instead of being rethrown.
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
