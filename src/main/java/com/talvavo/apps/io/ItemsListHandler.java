/*
 * Synchronises the locally stored item list for one app layout with the list the server sends as
 * JSON. parse first queries the provider for the item ids already stored under the layout. It then
 * queues deletes for each local item missing from the server list, along with that item's
 * pictures, comments, URLs and appointment services, then an insert-or-update for each server
 * item, and finally replaces the layout's categories. The query runs at once, while the returned
 * operations take effect only when a caller applies them. deserializes must have returned true
 * beforehand, because parse, getCount and getResult read the response it stores.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.io.model.ItemsListResponse;
import com.talvavo.apps.io.model.ItemsResult;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link JSONHandler} that parses item data into the local database.
 */
public class ItemsListHandler extends JSONHandler {
    private static final String TAG = "ItemsListHandler";

    private String mAppId;
    private String mLayoutId;
    /**
     * Set by deserializes, which accepts a response only when its result and item_list are both
     * non-null.
     */
    private ItemsListResponse result;

    public ItemsListHandler(Context context, String appid, String lyid) {
        super(context);
        mAppId = appid;
        mLayoutId = lyid;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        ArrayList<ContentProviderOperation> operList = Lists.newArrayList();

        // Either id empty means no query and an empty list.
        if (!TextUtils.isEmpty(mAppId) &&  !TextUtils.isEmpty(mLayoutId)) {

            Uri all_item_uri = ScheduleContract.Apps.buildItemsUri(mAppId, mLayoutId);
            //prepare local item ids for comparison
            ArrayList<String> localItemIds = new ArrayList<String>();
            Cursor c = mContext.getContentResolver().query(
                    all_item_uri, new String[]{
                            "item_id"
                    },
                    "layout_id=?", new String[]{this.mLayoutId}, null);

            // The finally block closes the cursor even when reading a row throws.
            try {
                while (c.moveToNext()) localItemIds.add(c.getString(0));
            } finally {
                if (c != null)
                    c.close();
            }

            //prepare supplied item ids for comparison
            ArrayList<String> serverItemIds = new ArrayList<String>();
            // The server ids are gathered into a list, and contains scans it linearly for each
            // local id.
            for (ItemsResult itemsResult : result.result.item_list) {
                serverItemIds.add(itemsResult.item_id);
            }

            // delete items not in server anymore
            for (String item_id : localItemIds) {
                // For example, local ids {a, b, c} against server ids {b, d} queue five deletes
                // each for a and c, then upserts for b and d.
                if (!serverItemIds.contains(item_id)) {
                    Uri arg = ScheduleContract.Apps.buildItemUri(mAppId, mLayoutId, item_id);
                    operList.add(ContentProviderOperation.newDelete(arg).build());

                    // delete item_pictures
                    arg = ScheduleContract.Items.buildPicturesUri(item_id);
                    operList.add(ContentProviderOperation.newDelete(arg).build());

                    // delete item_comments
                    arg = ScheduleContract.Items.buildCommentsUri(item_id);
                    operList.add(ContentProviderOperation.newDelete(arg).build());

                    // delete item_url
                    arg = ScheduleContract.Items.buildUrlsUri(item_id);
                    operList.add(ContentProviderOperation.newDelete(arg).build());

                    // delete appointment services
                    arg = ScheduleContract.Clinic.buildApointmentServiceUri(item_id);
                    operList.add(ContentProviderOperation.newDelete(arg).build());
                }
            }

            // Every server item is upserted, including items already stored locally, so their
            // fields are refreshed.
            for (ItemsResult itemsResult : result.result.item_list) {
                Uri arg = ScheduleContract.Apps.buildItemUri(mAppId, mLayoutId, itemsResult.item_id);

                ContentProviderOperation.Builder operbuilder = ContentProviderUtils.InsertOrUpdateBuilder(mContext, arg)
                        .withValue("updated", System.currentTimeMillis())
                        .withValue("app_id", mAppId)
                        .withValue("layout_id", mLayoutId)
                        .withValue("item_id", itemsResult.item_id)
                        .withValue("item_type", itemsResult.type)
                        .withValue("item_name", itemsResult.name)
                        .withValue("item_description", itemsResult.short_description)
                        .withValue("item_category", itemsResult.category)
                        .withValue("item_price", itemsResult.price)
                        .withValue("item_endtime", itemsResult.end_time)
                        .withValue("item_postdate", itemsResult.postdate)
                        .withValue("item_starred", itemsResult.favorite)
                        .withValue("item_thumb_url", itemsResult.big_image);

                // Without a youtube object this column is left out of the values, so this
                // operation does not write it.
                if (itemsResult.youtube != null)
                        operbuilder.withValue("item_external_link",itemsResult.youtube.url);

                operList.add(operbuilder.build());
            }

            // parse category
            insert_category(operList, result);
        }

        return operList;
    }

    /**
     * Always queues a delete of all categories for the layout, then one insert per name, both
     * through a URI marked by addCallerIsSyncAdapterParameter. A null category_list therefore
     * leaves the layout with no categories and logs an error.
     */
    private void insert_category(ArrayList<ContentProviderOperation> operList, ItemsListResponse result) {
        Uri cuu = ScheduleContract.Apps.buildCategoriesUri(mAppId, mLayoutId);

        cuu = ScheduleContract.addCallerIsSyncAdapterParameter(cuu);

        operList.add(ContentProviderOperation.newDelete(cuu)
                .build());

        if (result.result.category_list != null) {
            for (String name : result.result.category_list) {
                ContentProviderOperation.Builder operbuilder = ContentProviderOperation
                        .newInsert(cuu)
                        .withValue("app_id", mAppId)
                        .withValue("layout_id", mLayoutId)
                        .withValue("item_category_id", name);

                operList.add(operbuilder.build());
            }
        } else {
            LogUtils.LOGE(TAG, "category_list is null");
        }
    }

    @Override
    public int getCount() {
        // The number of items the server sent, including those that were already stored locally.
        return result.result.item_list.length;
    }

    @Override
    public GenericResponse getResult() {
        return result;
    }

    /**
     * Returns false on malformed JSON or when result or item_list is missing. A syntax error keeps
     * the previous response.
     */
    @Override
    public boolean deserializes(String json) {
        boolean isValid = false;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(json, ItemsListResponse.class);
        } catch (JsonSyntaxException e) {
            return isValid;
        }

        if (result != null && result.result != null && result.result.item_list != null)
            isValid = true;

        return isValid;
    }
}
