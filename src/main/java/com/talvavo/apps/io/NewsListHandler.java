/*
 * Syncs one layout's news list from a JSON response into the content provider. deserializes()
 * stores the Gson NewsListResponse, and getCount() and parse() read it afterwards, so both need a
 * prior successful deserializes(). parse() first reads the news ids already stored for the layout
 * and queues deletes for ids missing from the response. It then queues an insert-or-update for
 * each response entry, recording the entry's position as news_order.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.io.model.NewsListResponse;
import com.talvavo.apps.io.model.NewsResult;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link JSONHandler} that parses news listing returned from the 
 * cloud.
 */
public class NewsListHandler extends JSONHandler {

	private static final String TAG = "NewsListHandler";
	private String mLayoutId;
	private NewsListResponse result;
	private String mAppId;

	public NewsListHandler(Context context, String appId, String layoutId) {
		super(context);
		this.mAppId = appId;
		this.mLayoutId = layoutId;
	}

	@Override
	public boolean deserializes(String json) {
		Gson gson = new Gson();
		try {
			result = gson.fromJson(json, NewsListResponse.class);
			return (result != null && result.result != null);
		} catch (JsonSyntaxException e) {
			return false;
		}
	}

	@Override
	public GenericResponse getResult() {
		// Returns the stored response, or null before any deserializes() call.
		return result;
	}

	@Override
	public int getCount() {
		// Number of news entries in the response: an empty array gives 0. A call before a
		// successful deserializes() throws.
		return result.result.length;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		// If the app id or the layout id is empty, nothing is queried and an empty batch is
		// returned.
		if (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mLayoutId)) {
			Uri uri = ScheduleContract.Apps.buildNewsListUri(mAppId,mLayoutId);
			ArrayList<String> existedNews = new ArrayList<String>();
			// Reads only the news_id column of rows whose layout_id matches. The finally block
			// closes the cursor even if reading fails.
			Cursor c = mContext.getContentResolver().query(uri,new String[] { "news_id" },"layout_id=?",new String[] { mLayoutId },null);
			try {
				while (c.moveToNext()) {
					existedNews.add(c.getString(0));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// delete local news that are no longer in the response
			ArrayList<String> resultNewsIds = new ArrayList<String>();
			for (NewsResult r : result.result) {
				resultNewsIds.add(r.news_id);
			}
			ContentProviderOperation.Builder builder;
			for (String id : existedNews) {
				// Example: stored ids {a, b, c} and response ids {b, c, d} queue a delete for a
				// only; b, c and d are then written below. ArrayList.contains scans the whole list
				// once for each stored id.
				if (!resultNewsIds.contains(id)) {
					Uri deleteUri = ScheduleContract.News.buildNewsUri(id);
					batch.add(ContentProviderOperation.newDelete(deleteUri).build());
				}
			}

			for (int i = 0; i < result.result.length; i++) {
				NewsResult r = result.result[i];
				uri = ScheduleContract.Apps.buildNewsUri(mAppId,mLayoutId, r.news_id);
				builder = ContentProviderUtils.InsertOrUpdateBuilder(mContext, uri);
				builder.withValue("updated",System.currentTimeMillis());
				builder.withValue("app_id", mAppId);
				builder.withValue("layout_id", mLayoutId);
				builder.withValue("news_id", r.news_id);
				builder.withValue("news_type", r.type);
				builder.withValue("news_description",r.description);
				builder.withValue("news_title", r.title);
				builder.withValue("news_address", r.addr);
				builder.withValue("news_times", r.wed_date);
				builder.withValue("news_link", r.url);
				builder.withValue("news_start_time", r.start_date);
				builder.withValue("news_end_time", r.end_date);
				builder.withValue("news_postdate", r.postdate);
				// news_order keeps the position in the response, so the first entry gets 0 and the
				// third gets 2. Readers can sort by this to get the server order.
				builder.withValue("news_order", i);
				builder.withValue("news_place_name", r.restaurant);
				builder.withValue("news_img", r.small_image);
				batch.add(builder.build());
			}
		}
		return batch;
	}

}
