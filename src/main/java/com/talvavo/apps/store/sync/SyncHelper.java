/*
 * Fills the content provider from the store server. Each performSync method GETs one or more lists
 * through JSONHandler.executeGet, using a handler per list. It joins their operations into one
 * batch and applies it once. An IOException from any GET therefore leaves nothing written for that
 * sync. The two detail methods take JSON the caller has already fetched. Every request URL comes
 * from buildUrl, which adds the client key, the login info and the locale.
 */
package com.talvavo.apps.store.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;

import com.talvavo.apps.io.ItemsHandler;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.AppHandler;
import com.talvavo.apps.store.io.AppListHandler;
import com.talvavo.apps.store.io.CategoryListHandler;
import com.talvavo.apps.store.io.SearchHandler;
import com.talvavo.apps.store.io.SearchTalvavoHandler;
import com.talvavo.apps.store.io.TrackHandler;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Pulls the store lists (home, tracked, search) and single app or item details into the provider.
 */
public class SyncHelper {
    private static final String TAG = "StoreSyncHelper";
    private static final String STORE_URL = "https://appstore.example/m3/";
    private Context mContext;

    public SyncHelper(Context context) {
        mContext = context;
    }

    /**
     * The latest, hottest and the user's favourite apps.
     */
    public void performSync_miiStore(SyncResult syncResult, int flags) throws IOException {
        LogUtils.LOGI(TAG, "Remote syncing store home");
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        // The three GETs run in order, and the batch is applied only after all of them succeed. If
        // the third fails, the first two lists are not stored either.
        batch.addAll(JSONHandler.executeGet(buildUrl("app_list.php") + "&type=lastest",
                new AppListHandler(mContext, false).lastest()));
        batch.addAll(JSONHandler.executeGet(buildUrl("app_list.php") + "&type=hotest",
                new AppListHandler(mContext, false).hotest()));
        batch.addAll(JSONHandler.executeGet(buildUrl("app_list.php") + "&type=favourite",
                new AppListHandler(mContext, false).favourite()));
        applyBatch(batch, syncResult);
    }

    /**
     * The items and apps the user follows, and the app categories.
     */
    public void performSync_track(SyncResult syncResult, int flags) throws IOException {
        LogUtils.LOGI(TAG, "Remote syncing tracked items and apps");
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        batch.addAll(JSONHandler.executeGet(buildUrl("track.php"), new TrackHandler(mContext, false)));
        batch.addAll(JSONHandler.executeGet(buildUrl("category.php"), new CategoryListHandler(mContext, false)));
        applyBatch(batch, syncResult);
    }

    /**
     * Items found by SearchHandler, then the store's apps found by SearchTalvavoHandler.
     */
    public void performSync_search(SyncResult syncResult, int flags, String keyword) throws IOException {
        LogUtils.LOGI(TAG, "Remote searching " + keyword);
        // The keyword is encoded once and the same parameter is sent to both search scripts.
        String query = "&keyword=" + Uri.encode(keyword);
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        batch.addAll(JSONHandler.executeGet(buildUrl("search.php") + query, new SearchHandler(mContext, false)));
        batch.addAll(JSONHandler.executeGet(buildUrl("search_app.php") + query,
                new SearchTalvavoHandler(mContext, false)));
        applyBatch(batch, syncResult);
    }

    /**
     * Stores an app.php response. Returns false when it cannot be parsed or written.
     */
    public boolean updateAppDetail(String json) {
        AppHandler handler = new AppHandler(mContext);
        try {
            if (!handler.deserializes(json)) {
                return false;
            }
            // Parsing depends on the model filled by the deserializes call above, so the two calls
            // must stay in this order.
            ArrayList<ContentProviderOperation> batch = handler.parse();
            if (batch == null) {
                return false;
            }
            mContext.getContentResolver().applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Cannot store app detail", e);
            return false;
        }
        return true;
    }

    /**
     * Stores an app_item.php response under the given layout. Returns false when it cannot be
     * written.
     */
    public boolean updateItemDetail(String json, String layoutId) {
        try {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(
                    new ItemsHandler(mContext, layoutId).parse(json));
            mContext.getContentResolver().applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Cannot store item detail", e);
            return false;
        }
        return true;
    }

    /**
     * Keeps the clinic role where AppHelper.isClinicDoctor and getClinicCid read it.
     */
    public static void UpdateWhetherDoctor(Context context, String appId, boolean isDoctor, String cid) {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        batch.add(ContentProviderUtils
                .InsertOrUpdateBuilder(context, ScheduleContract.Apps.buildAppPreferencesUri(appId))
                .withValue("app_id", appId)
                .withValue("clinic_is_doctor", isDoctor ? 1 : 0)
                .withValue("clinic_patient_id", cid)
                .build());
        try {
            context.getContentResolver().applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException e) {
            // Provider failures are rethrown unchecked here, unlike in the detail methods, which
            // return false.
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }

    private String buildUrl(String script) {
        // The query string already starts with '?', so callers append more parameters beginning
        // with '&'. For example, with an English (US) default locale, buildUrl("track.php") ends
        // in "&lang=en_US".
        return STORE_URL + script + "?clientKey=YOUR_CLIENT_KEY" + AccountUtils.getUserLoginInfo(false)
                + "&lang=" + Locale.getDefault().toString();
    }

    private void applyBatch(ArrayList<ContentProviderOperation> batch, SyncResult syncResult) {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            resolver.applyBatch(ScheduleContract.CONTENT_AUTHORITY, batch);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
        // syncResult may be null. Otherwise it counts one update and one entry per batch, not per
        // operation.
        if (syncResult != null) {
            syncResult.stats.numUpdates++;
            syncResult.stats.numEntries++;
        }
    }
}
