/*
 * Turns one news-detail JSON response into a batch of content provider operations. deserializes()
 * parses the JSON with Gson and keeps the NewsResponse in a field, and parse() then reads that
 * field, so a successful deserializes() must come first. parse() queues an insert-or-update for
 * the news row, then a delete of the news's item links, then one insert per item that has a
 * non-empty id.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvavo.apps.io.model.ItemsResult;
import com.talvavo.apps.io.model.NewsResponse;
import com.talvavo.apps.io.model.NewsResult;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class NewsHandler extends JSONHandler {

	private static final String TAG = "NewsHandler";
	private String mAppId;
	private String mLayoutId;
	/**
	 * Set by deserializes() and read only by parse(). If parse() runs before deserializes() has
	 * set it, or after a call that left result null, parse() throws a NullPointerException.
	 */
	private NewsResponse response;

	public NewsHandler(Context context, String appId, String layoutId) {
		super(context);
		this.mAppId = appId;
		this.mLayoutId = layoutId;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		NewsResult result = response.result;
		ContentProviderOperation.Builder builder;
		String newsId = result.news_id;
		Uri uri = ScheduleContract.Apps.buildNewsUri(mAppId, mLayoutId, newsId);
		builder = ContentProviderUtils.InsertOrUpdateBuilder(mContext,uri);
		// The updated column gets the wall-clock milliseconds at the moment parse() builds the
		// batch, not when the batch is applied.
		builder.withValue("updated", System.currentTimeMillis());
		builder.withValue("app_id", mAppId);
		builder.withValue("layout_id", mLayoutId);
		builder.withValue("news_id", newsId);
		builder.withValue("news_type", result.type);
		builder.withValue("news_description", result.description);
		builder.withValue("news_title", result.title);
		builder.withValue("news_address", result.addr);
		builder.withValue("news_times", result.wed_date);
		builder.withValue("news_start_time", result.start_date);
		builder.withValue("news_end_time", result.end_date);
		builder.withValue("news_postdate", result.postdate);
		builder.withValue("news_place_name", result.restaurant);
		builder.withValue("news_telephone", result.tel);
		builder.withValue("news_map", result.staticmap);
		// The detail response stores big_image here, while NewsListHandler writes small_image into
		// the same column.
		builder.withValue("news_img", result.big_image);
		batch.add(builder.build());

		if(response.result != null 
				&& response.result.item_list != null) {
			// add news items
			uri = ScheduleContract.News.buildItemsUri(newsId);
			// The delete of every item link for this news is queued before the inserts. Without
			// it, repeated syncs would keep links to items the response no longer lists.
			batch.add(ContentProviderOperation.newDelete(uri).build());
			for(ItemsResult item : response.result.item_list) {
				String itemId = item.item_id;
				// An item without an id is logged and skipped rather than inserted with an empty
				// key; the other items are still inserted.
				if(TextUtils.isEmpty(itemId)) {
					Log.w(TAG, "Found news with empty ID in API response.");
					continue;
				}
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("news_item_news_id", newsId);
				builder.withValue("news_item_item_id", item.item_id);
				batch.add(builder.build());
			}
		}
		
		return batch;
	}
	
	@Override
	public boolean deserializes(String json) {
		Gson gson = new Gson();
		try {
			response = gson.fromJson(json, NewsResponse.class);
			return (response != null && response.result != null);
		} catch (JsonSyntaxException e) {
			return false;
		}
	}

	@Override
	public int getCount() {
		// Always one, because a detail response describes a single news record.
		return 1;
	}

}
