/*
 * Models one download step of a sync tree. A unit fetches JSON from its URL into its JSONHandler.
 * It then applies the handler's parse result as one batch of content provider operations under its
 * authority. After that it syncs its child units in list order. A shared static listener gets one
 * progress call per unit that reaches the batch step. A static map lets units registered under a
 * tag be looked up from anywhere. getCount gives the number of progress steps a tree is expected
 * to report.
 */
package com.talvavo.apps.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.util.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SyncUnit {
    private static final String TAG = "SyncUnit";
    private static SyncHelper.OnSyncListener sOnSyncListener;
    /**
     * Shared by all units, and entries stay until cleanUnitMap is called. A tag added twice keeps
     * only the last unit.
     */
    private static HashMap<String, SyncUnit> sUnitMap = new HashMap<String, SyncUnit>();
    private String mAuth;
    private ArrayList<SyncUnit> mChildren = new ArrayList<SyncUnit>();
    private Context mContext;
    private JSONHandler mHandler;
    private String mUrl;

    public interface OnSyncFinishedListener {
        void onSyncFinished();
    }

    public static void setOnSyncListener(SyncHelper.OnSyncListener listener) {
        sOnSyncListener = listener;
    }

    public static SyncHelper.OnSyncListener getOnSyncListener() {
        return sOnSyncListener;
    }

    public SyncUnit(Context c, String auth, String url, JSONHandler handler) {
        this.mContext = c;
        this.mAuth = auth;
        this.mUrl = url;
        this.mHandler = handler;
    }

    public void addChild(SyncUnit child) {
        this.mChildren.add(child);
    }

    /**
     * Registers the child in the shared tag map as well as adding it to this unit's children.
     */
    public void addChild(SyncUnit child, String tag) {
        addSyncUnit(child, tag);
        this.mChildren.add(child);
    }

    public ArrayList<SyncUnit> getChildren() {
        return this.mChildren;
    }

    public void clearChildren() {
        this.mChildren.clear();
    }

    public static void cleanUnitMap() {
        sUnitMap.clear();
    }

    public static SyncUnit getSyncUnitByTag(String tag) {
        return sUnitMap.get(tag);
    }

    public static void addSyncUnit(SyncUnit unit, String tag) {
        sUnitMap.put(tag, unit);
    }

    public final boolean sync() {
        return sync(true, null);
    }

    public final boolean sync(boolean syncChildren) {
        return sync(syncChildren, null);
    }

    public final boolean sync(OnSyncFinishedListener listener) {
        return sync(true, listener);
    }

    /**
     * Returns true only when fetch succeeds and the batch applies. A child failure is logged and
     * does not change the result. The finish listener runs after all children.
     */
    public boolean sync(boolean syncChildren, OnSyncFinishedListener listener) {
        boolean synced = false;
        if (fetch()) {
            ContentResolver cr = this.mContext.getContentResolver();
            try {
                cr.applyBatch(this.mAuth, parse());
            } catch (Exception e) {
                // A failed batch returns here, so children are not synced and the finish listener
                // is not called.
                return false;
            } finally {
                // Progress is reported whether or not the batch succeeded
                if (sOnSyncListener != null) {
                    sOnSyncListener.progress();
                }
            }
            if (syncChildren) {
                Iterator<SyncUnit> iterator = this.mChildren.iterator();
                while (iterator.hasNext()) {
                    SyncUnit child = iterator.next();
                    try {
                        // Each child always syncs its own children and gets no listener, whatever
                        // this call was given.
                        child.sync();
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, "Sync failed, child: " + child.toString());
                    }
                }
            }
            if (listener != null) {
                listener.onSyncFinished();
            }
            synced = true;
        } else {
            LogUtils.LOGE(TAG, "Fetch failed, stop syncing: " + this);
        }
        return synced;
    }

    public boolean fetch() {
        // If the connection or read fails, the handler receives this empty string, and its
        // deserializes result decides whether the fetch counts as a success.
        String json = "";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(this.mUrl).openConnection();
            urlConnection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine drops line breaks, so the lines are joined without separators.
                builder.append(line);
            }
            json = builder.toString();
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return this.mHandler.deserializes(json);
    }

    public ArrayList<ContentProviderOperation> parse() {
        try {
            // Any exception from the handler's parse becomes a null return.
            return this.mHandler.parse();
        } catch (Exception e) {
            return null;
        }
    }

    public JSONHandler getHandler() {
        return this.mHandler;
    }

    public final int getCount() {
        return getCount(true);
    }

    public int getCount(boolean includeChild) {
        // The unit itself counts 1, as its sync reports progress once before its children.
        int count = 1;
        // An exact SyncUnit counts 1 without fetching. A subclass fetches first, then, when
        // children are included, adds each child's full count. For example, a subclass with two
        // plain SyncUnit children gives 1 + 1 + 1 = 3.
        if (getClass() == SyncUnit.class) {
            return 1;
        }
        fetch();
        if (!includeChild) {
            return 1;
        }
        Iterator<SyncUnit> iterator = this.mChildren.iterator();
        while (iterator.hasNext()) {
            count += iterator.next().getCount();
        }
        return count;
    }

    public String toString() {
        return "SyncUnit[ hashCode: " + hashCode() + ", url: " + this.mUrl + " ]";
    }
}
