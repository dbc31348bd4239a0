/*
 * Refreshes the stored category list from a JSON response. deserializes fills the response, then
 * parse returns a batch that deletes every category row and inserts one row per category with its
 * ID, title and local update time. Both kinds of operation carry the sync-adapter parameter.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.model.AppCategoryResponse;
import com.talvavo.apps.store.io.model.Category;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class CategoryListHandler extends JSONHandler {
    private static final String TAG = "CategoryListHandler";
	private AppCategoryResponse response;
    private boolean mLocal;
	private Context ctx;
    private boolean newsOnly;

    public CategoryListHandler(Context context, boolean local) {
    	this(context, local, false);
    }

	/**
	 * local is kept in mLocal and is read only by the error check in insert_category.
	 */
	public CategoryListHandler(Context context, boolean local, boolean news_only) {
		super(context);
		ctx = context;
        mLocal = local;
        newsOnly = news_only;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
	
		insert_category(response, batch);
		
		return batch;
	}

	
	private void insert_category(AppCategoryResponse response,
			ArrayList<ContentProviderOperation> batch) {
		boolean warnOnEmpty = !mLocal;

		// The error field is inspected only when it is a JSON primitive. The match is
		// case-insensitive because the message is lower-cased first, and the warning is logged
		// only for non-local data.
		if (response.error != null && response.error.isJsonPrimitive()) {
			String errorMessageLower = response.error.getAsString().toLowerCase();

			// log a warning if the call had no profile or auth token.
			if (!mLocal && (errorMessageLower.contains("no profile") || errorMessageLower.contains("no auth token"))) {
				warnOnEmpty = false;
				LogUtils.LOGW(TAG, "The user has no developers.google.com profile or this call is not authenticated. " +
						"Retaining locally starred sessions.");
			}
		}

		// The delete comes first in the batch, so applying it leaves only this response's
		// categories.
		batch.add(ContentProviderOperation.newDelete(
				ScheduleContract.addCallerIsSyncAdapterParameter(ScheduleContract.Categories.CONTENT_URI)
					).build());
        
		// An empty result array yields just the delete, which clears the table.
		for(Category category : response.result) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        ScheduleContract.addCallerIsSyncAdapterParameter(ScheduleContract.Categories.CONTENT_URI))
                        .withValue("updated", System.currentTimeMillis())
	                    .withValue("cat_id", category.id)
	                    .withValue("cat_title", category.title)
	                    ;
            
            // Insert
                batch.add(builder.build());
        }
	}
    

	@Override
	public boolean deserializes(String json) {
		try {
			response = new Gson().fromJson(json, AppCategoryResponse.class);
		} catch (JsonSyntaxException e) {
			return false;
		}
		
		return response != null && response.result != null;
	}

	@Override
	public int getCount() {
		return 0;
	}

}
