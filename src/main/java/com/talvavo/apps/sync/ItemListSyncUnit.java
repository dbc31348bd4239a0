package com.talvavo.apps.sync;

import android.content.Context;

import com.talvavo.apps.io.ItemsListHandler;

/**
 * Syncs the item list of one items alike tab.
 */
public class ItemListSyncUnit extends SyncUnit {

    public ItemListSyncUnit(Context context, String authority, String url, String appId, String layoutId) {
        super(context, authority, url, new ItemsListHandler(context, appId, layoutId));
    }
}
