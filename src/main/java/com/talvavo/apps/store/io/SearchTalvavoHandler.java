/*
 * Replaces the stored app search results with the apps from a JSON app list. deserializes parses
 * the text into an AppListResponse kept in a field. parse turns that into one delete on the app
 * search URI followed by inserts, so deserializes must return true first. Apps with an empty ID
 * are dropped with a warning, and the number of inserts is capped.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppListResponse;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A parser for search results that contain apps only.
 */
public class SearchTalvavoHandler extends JSONHandler {
    private static final String TAG = "SearchTalvavoHandler";
    private AppListResponse response;

    public SearchTalvavoHandler(Context context, boolean local) {
        super(context);
    }



    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        LogUtils.LOGI(TAG, "Updating insert search's apps");
        // No null check here: this relies on deserializes having confirmed that result is present.
        insert_apps(response, batch);
        return batch;
    }
    private void insert_apps(AppListResponse response, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder;

        batch.add(ContentProviderOperation.newDelete(
                ScheduleContract.addCallerIsSyncAdapterParameter(
                        ScheduleContract.Apps.CONTENT_SEARCH_URI)).build());

        // Counts only inserts actually added; apps dropped for an empty ID do not count.
        int sno = 0;
        for (App item : response.result) {
            // The check runs before each app, so it stops after 101 inserts: once the 101st insert
            // is added sno is 101, and 101 > 100 breaks.
            if(sno > 100)
                break;
            final String appId = item.id;

            if (TextUtils.isEmpty(appId)) {
                LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
            }
            else {
                builder = ContentProviderOperation
                        .newInsert(
                                ScheduleContract.addCallerIsSyncAdapterParameter(
                                ScheduleContract.Apps
                                .CONTENT_SEARCH_URI))
                        .withValue("updated", System.currentTimeMillis())
                        .withValue("app_id", item.id)
                        .withValue("app_icon", item.icon)
                        .withValue("app_actor", item.username)
                        .withValue("app_name", item.appname)
                        .withValue("app_postdate", item.postdate)
                        .withValue("app_download", item.download)
                        .withValue("app_latitude", item.latitude)
                        .withValue("app_longitude", item.longitude)
                        .withValue("app_city", item.city)
                        .withValue("app_country", item.country)
                        .withValue("app_address", item.addr)
                        .withValue("app_is_fav", item.isfav);
                batch.add(builder.build());
                sno++;
            }
        }
    }

    /**
     * False on malformed JSON or a missing result array, which insert_apps iterates.
     */
    @Override
    public boolean deserializes(String json) {
        try {
            response = new Gson().fromJson(json, AppListResponse.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return response != null && response.result != null;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
