/*
 * Replaces the stored starred items and apps with those in a JSON response. deserializes parses
 * the text into a TrackResponse kept in a field and accepts it only when both lists are present.
 * parse then builds the batch from that field, so it must come after a successful deserializes.
 * The batch holds, in order: a delete on the starred items URI, item inserts, a delete on the
 * starred apps URI and app inserts. Entries with empty IDs are logged and dropped.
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
 * A parser for the starred items and apps.
 */
public class TrackHandler extends JSONHandler {
    private static final String TAG = "TrackHandler";
    private String mCategoryId;
    private TrackResponse response;
    /**
     * When false, an error string that mentions a missing profile or auth token is logged as a
     * warning.
     */
    private boolean mLocal;
    private Context ctx;

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public TrackHandler category(String catId) {
        mCategoryId = catId;
        return this;
    }

    public TrackHandler(Context context, boolean local) {
        super(context);
        ctx = context;
        mLocal = local;
    }



    /**
     * Items are added before apps, so when the batch runs in order their delete and inserts are
     * applied first.
     */
    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

            LogUtils.LOGI(TAG, "Updating insert_news");
            insert_items(response, batch);

        LogUtils.LOGI(TAG, "Updating apps list");
        insert_apps(response,batch);

        return batch;
    }
    private void insert_items(TrackResponse response, ArrayList<ContentProviderOperation> batch) {
        // Only a primitive JSON error value is read as a string; an object or array error is
        // ignored. This block only logs, and the delete below runs whatever the error says.
        if (response.error != null && response.error.isJsonPrimitive()) {
            final String errorMessageLower = response.error.getAsString().toLowerCase();
            if (!mLocal) {
                if (errorMessageLower.contains("no profile")
                        || errorMessageLower.contains("no auth token")) {
                    LogUtils.LOGW(TAG, "The user has no developers.google.com profile or this "
                            + "call is not authenticated. Retaining locally starred sessions.");
                }
            }

        }

        // Remove all starred items
        batch.add(ContentProviderOperation.newDelete(
                ScheduleContract.addCallerIsSyncAdapterParameter(
                        ScheduleContract.Items.CONTENT_STARRED_URI)).build());

        if (response.result != null && response.result.item_list != null) {
            for (AppItem item : response.result.item_list) {
                final String itemId = item.item_id;

                if (TextUtils.isEmpty(itemId)) {
                    LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
                    // If there's no item ID, we can't store this in the database :-(
                }
                else {

                    // Unlike the search handler, rows go to the plain items URI and also carry
                    // item_starred (JSON key favorite) and layout_id.
                    final ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(
                                    ScheduleContract.addCallerIsSyncAdapterParameter(
                                                    ScheduleContract.Items
                                                    .CONTENT_URI))
                            .withValue("updated", System.currentTimeMillis())
                            .withValue("item_id", item.item_id)
                            .withValue("item_type", item.auction_type)
                            .withValue("item_name", item.name)
                            .withValue("item_description", item.short_description)
                            .withValue("item_category", item.category)
                            .withValue("item_price", item.price)
                            .withValue("item_endtime", item.end_time)
                            .withValue("item_starred",item.favourite)
                            .withValue("layout_id",item.layout_id)
                            .withValue("item_thumb_url",item.small_image)
                            .withValue("app_name",item.appname)
                            .withValue("app_id",item.app_id);
                    batch.add(builder.build());
                }
            }
        }
    }

    /**
     * Deletes through the starred apps URI, then inserts each app with a non-empty id through the
     * plain apps URI, using the same columns as the search handlers.
     */
    private void insert_apps(TrackResponse response, ArrayList<ContentProviderOperation> batch) {
        // Remove all starred apps
        batch.add(ContentProviderOperation.newDelete(
                ScheduleContract.addCallerIsSyncAdapterParameter(
                        ScheduleContract.Apps.CONTENT_STARRED_URI)).build());


        ContentProviderOperation.Builder builder = null;

        if (response.result != null && response.result.item_list != null) {
            for (App item : response.result.app_list) {
                final String appId = item.id;

                if (TextUtils.isEmpty(appId)) {
                    LogUtils.LOGW(TAG, "Found items with empty ID in API response.");
                    // If there's no item ID, we can't store this in the database :-(
                }
                else {

                    builder = ContentProviderOperation
                            .newInsert(
                                    ScheduleContract.addCallerIsSyncAdapterParameter(
                                            ScheduleContract.Apps
                                                    .CONTENT_URI))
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
                }
            }
        }
    }
    /**
     * Stricter than SearchHandler, because both app_list and item_list must be present before
     * parse may walk them.
     */
    @Override
    public boolean deserializes(String json) {
        try {
            response = new Gson().fromJson(json, TrackResponse.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return response != null && response.result != null && response.result.app_list != null && response.result.item_list != null;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
