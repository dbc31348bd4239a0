/*
 * Writes one item's details, fetched as JSON, into the local content provider together with its
 * pictures, comments, appointment-service names and external links. parse(String) deserializes
 * first and calls parse() only when the response has a result; otherwise it returns an empty list.
 * The item row itself comes from ContentProviderUtils.InsertOrUpdateBuilder. Each child table that
 * has a list in the response is cleared and refilled, while a null list leaves that table's rows
 * untouched and only logs a warning. The app id comes from TemplateUtils instead of the
 * constructor.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvavo.apps.io.model.ExternalUrl;
import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.io.model.ItemsResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.TemplateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link JSONHandler} that parses item data into the local database.
 */
public class ItemsHandler extends JSONHandler {
    private static final String TAG = "ItemsHandler";

    private String mLayoutId;
    private ItemsResponse response;
    /**
     * Evaluated once per handler, after the superclass constructor has run, and never refreshed
     * afterwards.
     */
    private String appId = TemplateUtils.getAppId(this.mContext);

    public ItemsHandler(Context context, String layoutId) {
        super(context);
        mLayoutId = layoutId;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        ArrayList<ContentProviderOperation> operList = Lists.newArrayList();

        // Both ids must be non-empty; otherwise no operations are queued.
        if (!TextUtils.isEmpty(this.appId) && !TextUtils.isEmpty(this.mLayoutId)) {

            // The item id from the response keys the item row and all four child URIs, so parse
            // requires response.result to be non-null.
            String item_id = response.result.item_id;
            Uri item_uri = ScheduleContract.Apps.buildItemUri(this.appId,
                    this.mLayoutId, item_id);
            Uri item_pic_uri = ScheduleContract.Items.buildPicturesUri(item_id);
            Uri item_comments_uri = ScheduleContract.Items.buildCommentsUri(item_id);
            Uri item_url_uri = ScheduleContract.Items.buildUrlsUri(item_id);
            Uri item_clinic_uri = ScheduleContract.Clinic.buildApointmentServiceUri(item_id);
            ItemsResponse.Result itemResult = response.result;
            // The thumbnail is the first small image. For example, images [a.jpg, b.jpg] give
            // a.jpg, while a null or empty array leaves the thumbnail null.
            String thumbnail_url = null;
            if (itemResult.small_image != null && itemResult.small_image.length > 0)
                thumbnail_url = itemResult.small_image[0].image;
            // isDoctor maps "1" to 1 and any other string, or none, to 0.
            ContentProviderOperation.Builder operbuilder = ContentProviderUtils.InsertOrUpdateBuilder(this.mContext, item_uri)
                    .withValue("updated", System.currentTimeMillis())
                    .withValue("app_id", this.appId)
                    .withValue("layout_id", this.mLayoutId)
                    .withValue("item_id",
                            itemResult.item_id)
                    .withValue("item_type", itemResult.type)
                    .withValue("item_name", itemResult.name)
                    .withValue("item_description",
                            itemResult.short_description)
                    .withValue("item_category", itemResult.category)
                    .withValue("item_price", itemResult.price)
                    .withValue("item_endtime",
                            itemResult.end_time).withValue("item_postdate",
                            itemResult.postdate)
                    .withValue("item_external_link",
                            itemResult.youtube == null ? null : itemResult.youtube.url)
                    .withValue("item_more_comment", itemResult.more_comment)
                    .withValue("item_starred", itemResult.favorite)
                    .withValue("item_is_doctor",
                            "1".equals(itemResult.isDoctor) ? 1 : 0)
                    .withValue("item_buy_link", itemResult.buylink)
                    .withValue("item_cart_link", itemResult.cartlink)
                    .withValue("item_thumb_url", thumbnail_url);
            // The item row is queued ahead of all child-table operations. Its external link is
            // null when the response has no youtube object.
            operList.add(operbuilder.build());

            if (itemResult.small_image != null) {
                // An empty, non-null array still queues the delete, so every stored picture is
                // removed and none is added.
                operList.add(ContentProviderOperation.newDelete(item_pic_uri).build());
                for (ItemsResponse.SomeImages someImages : itemResult.small_image) {
                    // Insert Item Pictures
                    operList.add(ContentProviderOperation.newInsert(item_pic_uri)
                            .withValue("item_id", itemResult.item_id)
                            .withValue("image_url", someImages.image)
                            .withValue("image_caption", someImages.caption)
                            .build()
                    );
                }
            } else {
                Log.w(TAG, "small_image is null");
            }

            // Insert Item Comments
            if (itemResult.comments != null) {
                // Comments follow the same rule: delete and refill when the list is present, keep
                // the old rows when it is null.
                operList.add(ContentProviderOperation.newDelete(item_comments_uri).build());
                for (ItemsResponse.SomeComments comments : itemResult.comments) {
                    operList.add(ContentProviderOperation.newInsert(item_comments_uri)
                            .withValue("item_id", itemResult.item_id)
                            .withValue("comment_avatar", comments.avatar)
                            .withValue("comment_msg", comments.comment)
                            .withValue("comment_author", comments.name)
                            .withValue("post_time", comments.post_time)
                            .build()
                    );
                }
            } else {
                Log.w(TAG, "comments is null");
            }

            // Insert reserve list
            if (itemResult.reserve_list != null) {
                // Each reserve_list string becomes one appointment-service row for this item.
                operList.add(ContentProviderOperation.newDelete(item_clinic_uri).build());
                for (String name : itemResult.reserve_list) {
                    operList.add(ContentProviderOperation.newInsert(item_clinic_uri)
                            .withValue("item_id", itemResult.item_id)
                            .withValue("apointment_service_name", name)
                            .build()
                    );
                }
            } else {
                Log.w(TAG, "reserve_list is null");
            }

            // Insert Item URL List
            if (itemResult.url != null) {
                // Entries with an empty url are skipped after the delete. For example, three links
                // with one empty url give one delete plus two inserts.
                operList.add(ContentProviderOperation.newDelete(item_url_uri).build());
                for (ExternalUrl eachUrl : itemResult.url) {
                    if (TextUtils.isEmpty(eachUrl.url))
                        continue;
                    operList.add(ContentProviderOperation.newInsert(item_url_uri)
                            .withValue("item_id", itemResult.item_id)
                            .withValue("item_url_text", eachUrl.text)
                            .withValue("item_url_link", eachUrl.url)
                            .build()
                    );
                }
            } else {
                Log.w(TAG, "url is null");
            }
        }

        return operList;
    }

    @Override
    public Collection<? extends ContentProviderOperation> parse(String json_string) throws IOException {
        // Bundles the required order of calls: deserialize first, then build the operations only
        // when the data is usable.
        return this.deserializes(json_string) ? parse() : Lists.newArrayList();
    }

    @Override
    public int getCount() {
        // Always 1, because the response describes a single item.
        return 1;
    }

    @Override
    public GenericResponse getResult() {
        return response;
    }

    /**
     * Returns false on malformed JSON, on a null parse result or on a missing result. A syntax
     * error keeps the previous response.
     */
    @Override
    public boolean deserializes(String json)
    {
        boolean isValid = false;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(json, ItemsResponse.class);
        } catch (JsonSyntaxException e) {
            return isValid;
        }

        if (response != null && response.result != null)
            isValid = true;

        return isValid;
    }

}
