/*
 * Turns a search JSON response into a batch of content provider operations that replace the stored
 * item and app search results. deserializes parses the text with Gson into a TrackResponse kept in
 * a field, and parse reads that field, so deserializes must return true before parse runs. For
 * each list in the response, the batch gets a delete on that list's search URI, then one insert
 * per entry with a non-empty ID. Entries without an ID are logged and dropped.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppItem;
import com.talvavo.apps.store.io.model.TrackResponse;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A parser for search results containing items and apps.
 */
public class SearchHandler extends JSONHandler {
    private static final String TAG = "SearchHandler";
    private String mCategoryId;
    /**
     * Written by deserializes and read by parse; null until deserializes has stored a value.
     */
    private TrackResponse response;
    private boolean mLocal;
    private Context ctx;

    public SearchHandler(Context context, boolean local) {
        super(context);
        ctx = context;
        mLocal = local;
    }



    /**
     * Reads response without a null check, so calling it before deserializes has stored a value
     * throws NullPointerException. An absent list is skipped along with its delete, so old search
     * rows of that kind stay. Example: three items, one with an empty ID, and no app list give one
     * delete and two inserts.
     */
    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        if (response.result.item_list != null) {
            LogUtils.LOGI(TAG, "Updating insert search's items");
            insert_items(response, batch);
        }
        if (response.result.app_list != null) {
            LogUtils.LOGI(TAG, "Updating insert search's apps");
            insert_apps(response, batch);
        }
        return batch;
    }
    private void insert_items(TrackResponse response, ArrayList<ContentProviderOperation> batch) {
        // Delete the previously searched items before inserting the new results.
        ContentProviderOperation.Builder builder;
        batch.add(ContentProviderOperation.newDelete(
                ScheduleContract.addCallerIsSyncAdapterParameter(
                        ScheduleContract.Items.CONTENT_SEARCH_URI)).build());

        // Repeats the guard from parse, so a missing result or list adds only the delete.
        if (response.result != null && response.result.item_list != null) {
            for (AppItem item : response.result.item_list) {
                final String itemId = item.item_id;

                // TextUtils.isEmpty is true for both null and "", so either kind of ID drops the
                // entry.
                if (TextUtils.isEmpty(itemId)) {
                    LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
                    // If there's no item ID, we can't store this in the database :-(
                }
                else {

                    // Each row reads System.currentTimeMillis() when its builder is made.
                    // auction_type goes to item_type and small_image to item_thumb_url.
                    builder = ContentProviderOperation
                            .newInsert(
                                    ScheduleContract.addCallerIsSyncAdapterParameter(
                                            ScheduleContract.Items
                                                    .CONTENT_SEARCH_URI))
                            .withValue("updated", System.currentTimeMillis())
                            .withValue("item_id", item.item_id)
                            .withValue("item_type", item.auction_type)
                            .withValue("item_name", item.name)
                            .withValue("item_description", item.short_description)
                            .withValue("item_category", item.category)
                            .withValue("item_price", item.price)
                            .withValue("item_endtime", item.end_time)
                            .withValue("item_thumb_url",item.small_image)
                            .withValue("app_name",item.appname)
                            .withValue("app_id",item.app_id);
                    batch.add(builder.build());
                }
            }
        }
    }

    private void insert_apps(TrackResponse response, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder;

        // The delete comes first, so when the batch is applied in order the old app search rows
        // are gone before the new ones are written.
        batch.add(ContentProviderOperation.newDelete(
                ScheduleContract.addCallerIsSyncAdapterParameter(
                        ScheduleContract.Apps.CONTENT_SEARCH_URI)).build());

        if (response.result != null && response.result.app_list != null) {
            for (App item : response.result.app_list) {
                final String appId = item.id;

                if (TextUtils.isEmpty(appId)) {
                    LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
                    // If there's no item ID, we can't store this in the database :-(
                }
                else {

                    // The model field icon (JSON key icon1024) goes to app_icon, username to
                    // app_actor and addr to app_address.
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
                            .withValue("app_is_fav",item.isfav);
                    batch.add(builder.build());
                }
            }
        }
    }

    /**
     * Returns false on malformed JSON, or when the response or its result is missing; Gson gives
     * null for empty input. On a syntax error the previous response stays in the field.
     */
    @Override
    public boolean deserializes(String json) {
        try {
            response = new Gson().fromJson(json, TrackResponse.class);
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
