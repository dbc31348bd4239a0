/*
 * Rebuilds the about data for one app and layout in the local content provider from a JSON
 * response. deserializes parses the JSON with Gson into the response field and reports whether it
 * holds a result, and parse then reads that stored response, so parse must run only after
 * deserializes has returned true. parse returns a batch of ContentProviderOperations that deletes
 * the about, picture, URL and contact rows for the app and layout first and then inserts rows
 * built from the response. Applying the batch in order therefore replaces the old data rather than
 * adding to it. When the app id or the layout id is empty, parse returns an empty list.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.io.model.AboutResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link JSONHandler} that parses about data into the local database.
 */
public class AboutHandler extends JSONHandler {
    private static final String TAG = "AboutHandler";
    private String mLayoutId;
    private String mAppId;
    /**
     * Set by deserializes and read by every insert helper; stays null until deserializes has run.
     */
    private AboutResponse response;

    /**
     * Both ids must be non-empty for parse to produce any operations.
     */
    public AboutHandler(Context context, String appId, String layoutId) {
        super(context);
        this.mLayoutId = layoutId;
        this.mAppId = appId;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        ArrayList<ContentProviderOperation> operList = Lists.newArrayList();
        // With either id empty no URIs are built and the returned list is empty, so applying it
        // changes nothing.
        if (!TextUtils.isEmpty(this.mAppId) && !TextUtils.isEmpty(this.mLayoutId)) {
            Uri about_url = ScheduleContract.Apps.buildAboutsUri(this.mAppId, this.mLayoutId);
            Uri about_pic = ScheduleContract.Apps.buildAboutsPicturesUri(this.mAppId,
                    this.mLayoutId);
            Uri about_urls = ScheduleContract.Apps.buildAboutsUrlsUri(this.mAppId, this.mLayoutId);


            Uri about_contacts = ScheduleContract.Apps.buildAboutsContactUri(this.mAppId, this.mLayoutId);

            // Delete About
            operList.add(ContentProviderOperation.newDelete(about_url).build());
            operList.add(ContentProviderOperation.newDelete(about_pic).build());
            operList.add(ContentProviderOperation.newDelete(about_urls).build());
            operList.add(ContentProviderOperation.newDelete(about_contacts).build());

            // The inserts are queued after all four deletes, so the new rows survive when the
            // batch runs in order. Each helper reads response.result without a null check, which
            // deserializes returning true guarantees.
            insert_about(response, operList, about_url);
            insert_about_pic(response, operList, about_pic);
            insert_about_urls(response, operList, about_urls);
            insert_about_contacts(response, operList, about_contacts);
        }
        return operList;
    }

    /**
     * Adds exactly one about row. Unlike the picture, URL and contact inserts, its URI passes
     * through addCallerIsSyncAdapterParameter, and the row also gets an "updated" timestamp taken
     * when parse runs.
     */
    private void insert_about(AboutResponse response2, ArrayList<ContentProviderOperation> operList, Uri about_url) {
        AboutResponse.Result aboutResult = response2.result;
        ContentProviderOperation.Builder localBuilder = ContentProviderOperation
                .newInsert(ScheduleContract.addCallerIsSyncAdapterParameter(about_url))
                .withValue("updated", System.currentTimeMillis())
                .withValue("app_id", this.mAppId)
                .withValue("layout_id", this.mLayoutId)
                .withValue("about_name",
                        aboutResult.appname)
                .withValue("about_shop_name",
                        aboutResult.shopname)
                .withValue("about_description",
                        aboutResult.description);


        operList.add(localBuilder.build());
    }

    /**
     * Adds one picture row per shop_image entry. A null or empty array adds no rows, so the table
     * stays empty after the delete queued in parse.
     */
    private void insert_about_pic(AboutResponse response2, ArrayList<ContentProviderOperation> operList, Uri about_pic_url) {
        AboutResponse.Result aboutResult = response2.result;
        if (aboutResult.shop_image != null) {
            for (AboutResponse.SomeImages someImage : aboutResult.shop_image) {
                operList.add(ContentProviderOperation.newInsert(about_pic_url)
                        .withValue("app_id", this.mAppId)
                        .withValue("layout_id", this.mLayoutId)
                        .withValue("image_url", someImage.image)
                        .build());
            }
        }
    }

    private void insert_about_urls(AboutResponse response2, ArrayList<ContentProviderOperation> operList, Uri about_urls_url) {
        AboutResponse.Result aboutResult = response2.result;

        // parse has already queued a delete for this same URI. Both deletes come before the
        // inserts below, so the table ends up holding only this response's links.
        operList.add(ContentProviderOperation.newDelete(about_urls_url).build());
        if (aboutResult.urls != null) {
            for (AboutResponse.SomeUrl someUrl : aboutResult.urls) {
                operList.add(ContentProviderOperation.newInsert(about_urls_url)
                        .withValue("app_id", this.mAppId)
                        .withValue("layout_id", this.mLayoutId)
                        .withValue("text", someUrl.text)
                        .withValue("url", someUrl.url)
                        .build());
            }
        }
    }

    /**
     * Adds one contact row per addr_set entry and renames the fields as it goes: addr_title
     * becomes about_contact_name, wed_date becomes about_times and restaurant becomes
     * about_place_name. A null addr_set adds no rows.
     */
    private void insert_about_contacts(AboutResponse response2, ArrayList<ContentProviderOperation> operList, Uri about_contact_url) {
        AboutResponse.Result aboutResult = response2.result;

        if (aboutResult.addr_set != null) {
            for (AboutResponse.AboutsContact aboutContact : aboutResult.addr_set) {
                ContentProviderOperation.Builder operbuilder = ContentProviderOperation
                        .newInsert(about_contact_url)
                        .withValue("app_id", this.mAppId)
                        .withValue("layout_id", this.mLayoutId)
                        .withValue("about_contact_name", aboutContact.addr_title)
                        .withValue("about_telephone", aboutContact.tel)
                        .withValue("about_latitude", aboutContact.lat)
                        .withValue("about_longitude",
                                aboutContact.lng)
                        .withValue("about_map", aboutContact.staticmap)
                        .withValue("about_address",
                                aboutContact.address)
                        .withValue("about_times",
                                aboutContact.wed_date)
                        .withValue("about_place_name", aboutContact.restaurant);
                operList.add(operbuilder.build());
            }
        }
    }

    /**
     * Always 1, because a response carries a single about record.
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Returns false when Gson throws on malformed JSON, or when parsing yields no object or no
     * result, which is the case for empty input. A syntax error leaves the previous response in
     * place, while any other outcome overwrites it.
     */
    @Override
    public boolean deserializes(String json)
    {
        boolean isValid = false;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(json, AboutResponse.class);
        } catch (JsonSyntaxException e) {
            return isValid;
        }

        if (response != null && response.result != null)
            isValid = true;

        return isValid;
    }
}
