/*
 * Replaces the booth image list of one app layout with the images from a JSON response.
 * deserializes() keeps the Gson PhotoBoothResponse, and parse() reads it afterwards, so a
 * successful deserializes() must come first. parse() queues a single delete of the layout's booth
 * rows, then one insert per result carrying its image URL.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.io.model.PhotoBoothResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link JSONHandler} that parses photobooth listing returned from the 
 * cloud.
 */
public class PhotoBoothHandler extends JSONHandler {

	private static final String TAG = "PhotoBoothHandler";
	private String mLayoutId;
	private PhotoBoothResponse result;
	private String mAppId;

	public PhotoBoothHandler(Context context, String appId, String layoutId) {
		super(context);
		this.mAppId = appId;
		this.mLayoutId = layoutId;
	}

	@Override
	public boolean deserializes(String json) {
		Gson gson = new Gson();
		try {
			result = gson.fromJson(json, PhotoBoothResponse.class);
			return (result != null && result.result != null);
		} catch (JsonSyntaxException e) {
			return false;
		}
	}

	@Override
	public int getCount() {
		// Fixed at one, however many booth images the response holds.
		return 1;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		if (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mLayoutId)) {
			// delete old ones
			Uri uri = ScheduleContract.Apps.buildBoothUri(mAppId, mLayoutId);
			// The delete comes first in the batch, so applying the batch replaces the rows instead
			// of appending to them. An empty result array leaves the layout with no booth rows.
			batch.add(ContentProviderOperation.newDelete(uri).build());
			
			// add new ones
			ContentProviderOperation.Builder builder;
			LogUtils.LOGI(TAG, "Updating data");

			for (PhotoBoothResponse.BoothResult r : result.result) {
				// Inserts go to the booth URI with the sync-adapter caller parameter added, while
				// the delete above uses the plain URI.
				Uri insertUri = ScheduleContract.addCallerIsSyncAdapterParameter(uri);
				builder = ContentProviderOperation.newInsert(insertUri);
				builder.withValue("app_id", mAppId);
				builder.withValue("layout_id", mLayoutId);
				builder.withValue("booth_image_url", r.image);

				batch.add(builder.build());
			}
		}
		return batch;
	}
}
