/*
 * Builds insert operations for one item's details, its pictures and its comments from a JSON
 * response, without deleting any existing rows first. deserializes stores the Gson-parsed response
 * and parse reads it, so deserializes must have returned true before parse runs. parse reads
 * small_image[0], youtube and comments without checks, so it expects all three to be present and
 * small_image to be non-empty. Columns absent from the response get fixed values, such as starred
 * 0 and latitude and longitude "0".
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.talvavo.apps.io.model.ItemsResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class ItemsInsertHandler extends JSONHandler {
	private static final String TAG = "ItemsInsertHandler";
	private ItemsResponse response;

	public ItemsInsertHandler(Context context, boolean flag) {
		super(context);
	}

	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> operList = Lists.newArrayList();
		LogUtils.LOGI(TAG, "Updating item detail data");
		// The item row goes to the items table through a URI marked by
		// addCallerIsSyncAdapterParameter, and it carries a timestamp taken when parse runs.
		ItemsResponse.Result result = this.response.result;
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(
						ScheduleContract
								.addCallerIsSyncAdapterParameter(ScheduleContract.Items.CONTENT_URI))
				.withValue("updated", System.currentTimeMillis())
				.withValue("item_id", result.item_id)
				.withValue("item_type", result.type)
				.withValue("item_name", result.name)
				.withValue("item_description", result.short_description)
				.withValue("item_category", result.category)
				.withValue("item_price", result.price)
				.withValue("item_endtime", result.end_time)
				.withValue("item_starred", 0)
				.withValue("item_thumb_url", result.small_image[0].image)
				.withValue("item_external_link", "")
				.withValue("item_address", "")
				.withValue("item_latitude", "0")
				.withValue("item_longitude", "0")
				.withValue("item_country", "")
				.withValue("item_external_link", result.youtube.url);
		// item_external_link is put twice in the builder. Values are keyed by column, so the
		// youtube URL replaces the empty string.
		operList.add(builder.build());
		Uri picturesUri = ScheduleContract.Items
				.buildPicturesUri(this.response.result.item_id);
		ContentProviderOperation.Builder itemBuilder;
		// Queues one picture row per small image, with no caption column.
		for (ItemsResponse.SomeImages someImages : result.small_image) {
			itemBuilder = ContentProviderOperation
					.newInsert(picturesUri)
					.withValue("item_id", result.item_id)
					.withValue("image_url", someImages.image);
			operList.add(itemBuilder.build());
		}
		Uri commentsUri = ScheduleContract.Items
				.buildCommentsUri(this.response.result.item_id);
		// Queues one comment row per response comment, using the same column names as
		// ItemsHandler.
		for (ItemsResponse.SomeComments someComments : result.comments) {
			itemBuilder = ContentProviderOperation.newInsert(commentsUri)
					.withValue("item_id", result.item_id)
					.withValue("comment_avatar", someComments.avatar)
					.withValue("comment_msg", someComments.comment)
					.withValue("comment_author", someComments.name)
					.withValue("post_time", someComments.post_time);
			operList.add(itemBuilder.build());
		}
		return operList;
	}

	public int getCount() {
		// Always 0, whatever the response holds.
		return 0;
	}

	/**
	 * Returns false on malformed JSON or when there is no result. A syntax error leaves the
	 * earlier response in place.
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
