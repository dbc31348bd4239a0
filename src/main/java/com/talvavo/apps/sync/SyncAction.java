/*
 * Lists the sync jobs a request can ask for, each with the int index carried in the request extras
 * under the bundle keys declared here.
 */
package com.talvavo.apps.sync;

public enum SyncAction {
    /**
     * Indexes start at 2, so the 0 that a missing extra reads as matches no action.
     */
    APP_DETAIL(2),
    ITEM_APP_TRACK(3),
    ITEM_APP_SEARCH(4),
    MII_HOME(5),
    GENERAL_INFO(6);
    public static final String BUNDLE_KEY_SYNC_ACTION = "com.talvavo.app.SYNC_ACTION";
    public static final String BUNDLE_KEY_SYNC_CATEGORY_ID = "com.talvavo.app.SYNC_CATEGORY_ID";
    public static final String BUNDLE_KEY_SYNC_CLINIC = "com.talvavo.app.SYNC_CLINIC";
    public final int index;

    private SyncAction(int index) {
        this.index = index;
    }

    public int index() {
        return this.index;
    }
}
