/*
 * Turns a single-app JSON response into a batch of content-provider operations. deserializes
 * parses the text with Gson and must have returned true before parse is called, since parse reads
 * the stored response. parse queues an insert-or-update of the app detail row, then an
 * insert-or-update and an update of the app's layout row. It then rebuilds the app's
 * layout-component rows: it deletes them, inserts a home entry, and adds one row per supported
 * server tab. The operations are only returned, not applied, so the caller decides when the batch
 * runs.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.talvavo.app.R;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.TalvavoApplication;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppResponse;
import com.talvavo.apps.store.io.model.LayoutComponents;
import com.talvavo.apps.util.ContentProviderUtils;
import com.talvavo.apps.util.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import ly.network.entities.LayoutType;

public class AppHandler extends JSONHandler {
	private static final String TAG = "AppHandler";

	private AppResponse response;

	public AppHandler(Context context) {
		super(context);
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		// A null result yields null rather than an empty list, although deserializes already
		// rejects this case.
		App result = response.result;

		if (result == null) {
			return null;
		} else {
			ContentProviderOperation.Builder builder = null;

			// app details
			Uri appDetailUri = ScheduleContract.Apps.buildAppUri(result.id);

			// The updated column stamps the local time of this parse; the other columns copy the
			// server's app fields.
			builder = ContentProviderUtils
					.InsertOrUpdateBuilder(mContext, appDetailUri)
					.withValue("updated",
							System.currentTimeMillis())
					.withValue("app_id", result.id)
					.withValue("app_icon", result.icon)
					.withValue("app_type", result.type)
					.withValue("app_actor", result.username)
					.withValue("app_name", result.appname)
					.withValue("app_version", result.versionCode)
					.withValue("app_postdate", result.postdate)
					.withValue("app_download", result.download)
					.withValue("app_latitude", result.latitude)
					.withValue("app_longitude", result.longitude)
					.withValue("app_city", result.city)
					.withValue("app_country", result.country)
					.withValue("app_is_fav", result.isfav)
					.withValue("app_address", result.addr)
					.withValue("app_description", result.description)
					.withValue("app_type", result.type)
					.withValue("app_is_public", result.isPublic)
					.withValue("app_allow_anonymous", result.allowAnonymous)
					.withValue("app_cartlink", result.cart_link)
					.withValue("app_session_id", result.session_id)
					.withValue("app_item_count", result.item_number);			

			batch.add(builder.build());

			// em_layout
			//
			Uri appLayoutUri = ScheduleContract.Apps.buildAppLayoutUri(result.id);

			builder = ContentProviderUtils
					.InsertOrUpdateBuilder(mContext, appLayoutUri)
					.withValue("app_id", result.id)
					.withValue("app_layout_font_color", result.fontColor)
					.withValue("app_layout_splash", result.splash)
					.withValue("app_layout_background", result.background)
					.withValue("app_layout_vendor_logo", result.vendor_logo);
			
			batch.add(builder.build());
			
			// Layout types are written with a plain update on the same URI. It is queued after the
			// insert-or-update above, so when the batch is applied it targets the row that
			// operation wrote.
			builder = ContentProviderOperation.newUpdate(appLayoutUri)
					.withValue("app_layout_types", result.app_layout.type);
			batch.add(builder.build());
			
			// layout component
			//
			Uri layoutCompUri = ScheduleContract.Apps.buildLayoutComponentUri(result.id);			
			// Old components are cleared so that tabs the server dropped disappear. The delete is
			// only queued, so the unread queries below still see the stored rows.
			batch.add(ContentProviderOperation.newDelete(layoutCompUri).build());
			
			// home tab entry, inserted ahead of the server's layout components
			{
				// The home entry uses lid -1 and an empty url and cid, which sets it apart from
				// server tabs, whose lids start at 0.
				String homeTitle = TalvavoApplication.getAppContext().getResources().
						getString(R.string.title_home);				
				builder = ContentProviderOperation.newInsert(layoutCompUri)
						.withValue("app_id", result.id)
						.withValue("layout_component_id", LayoutType.COMPAT_HOME.name())
						.withValue("layout_component_lid", "-1")					
						.withValue("layout_component_name", homeTitle)
						.withValue("layout_component_icon", result.home_icon)
						.withValue("layout_component_url", "")
						.withValue("layout_component_cid", "")
						.withValue("layout_component_unread", 0);				
				batch.add(builder.build());
			}
			
			// lid is the index in the server array, so skipped tabs leave gaps: if entry 1 is
			// unsupported, the stored lids are 0 and 2.
			for (int lid = 0; lid < result.app_layout.layout.length; ++lid) {
				LayoutComponents comp = result.app_layout.layout[lid];
				
				// Upper-cased with Locale.US so that matching against LayoutType constant names
				// does not depend on the device locale, for example a Turkish dotted i.
				String id = comp.tab_id.toUpperCase(Locale.US);
				
				// Ignore unsupported layouts
				try {
					LayoutType.valueOf(id);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Unsupported layout: " + id);
					continue;
				}
				
				int unread = 0;
				Cursor cursor = null;
				try {
					// The unread count is the server count plus the count already stored for a
					// component with the same data source: a server "3" and a stored 2 give 5. A
					// non-numeric count or any query error resets it to 0, and the cursor is
					// closed either way.
					unread = Integer.valueOf(comp.unread);
					
					cursor = mContext.getContentResolver().query(layoutCompUri,
								new String[] {"layout_component_unread"},
								
								"layout_component_url" + "=?",
								new String[] {comp.datasource},
								
								null
							);
					if (cursor != null && cursor.moveToFirst()) {
						unread += cursor.getInt(0);
					}
				} catch (Exception e) {
					Log.w(TAG, "Failed to parse unread count, ", e);
					unread = 0;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				
				builder = ContentProviderOperation.newInsert(layoutCompUri)
						.withValue("app_id", result.id)
						.withValue("layout_component_id", id)
						.withValue("layout_component_lid", Integer.toString(lid))					
						.withValue("layout_component_name", comp.name)
						.withValue("layout_component_icon", comp.icon)
						.withValue("layout_component_cid", comp.cid)
						.withValue("layout_component_url", comp.datasource)
						
						.withValue("layout_component_auth", comp.is_avail)
						.withValue("layout_component_auth_url", comp.webview)
						
						.withValue("layout_component_unread", unread);				
				batch.add(builder.build());
			}
		}
		
		return batch;
	}

	@Override
	public GenericResponse getResult() {
		return response;
	}

	@Override
	public boolean deserializes(String json) {
		try {
			// Gson throws JsonSyntaxException on malformed text, which is reported as false. A
			// parse that yields no result object is also rejected.
			response = new Gson().fromJson(json, AppResponse.class);
		} catch (JsonSyntaxException e) {
			return false;
		}
		
		return response != null && response.result != null;
	}

	@Override
	public int getCount() {
		return 1;
	}
}
