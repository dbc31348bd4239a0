package com.talvavo.apps.sync;

import android.content.Context;

import com.talvavo.apps.io.ItemsHandler;

/**
 * Syncs a single item of the given layout.
 */
public class ItemSyncUnit extends SyncUnit {

    public ItemSyncUnit(Context context, String authority, String url, String layoutId) {
        super(context, authority, url, new ItemsHandler(context, layoutId));
    }
}
