package com.talvavo.apps.sync;

import android.content.Context;

import com.talvavo.apps.io.NewsListHandler;

/**
 * Syncs the news list of one news tab.
 */
public class NewsSyncUnit extends SyncUnit {

    public NewsSyncUnit(Context context, String authority, String url, String appId, String layoutId) {
        super(context, authority, url, new NewsListHandler(context, appId, layoutId));
    }
}
