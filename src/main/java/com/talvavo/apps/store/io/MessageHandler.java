/*
 * Converts a page of chat-room or wall-post messages into content-provider operations. A caller
 * first picks the target with chatroom, clinicChatroom or wallpost, which set the type and the IDs
 * used to build the destination URI. The caller then calls deserializes and parse. parse deletes
 * the target's stored messages and inserts one row per message, adding layout and chat IDs
 * according to the type.
 */
package com.talvavo.apps.store.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.clinic.io.model.ChatRoomMsgResponse;
import com.talvavo.apps.io.JSONHandler;
import com.talvavo.apps.io.model.Message;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.MessageFragment;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

public class MessageHandler extends JSONHandler {	
	private static final String TAG = "MessageHandler";
	private ChatRoomMsgResponse response;
	
	private MessageFragment.Type mType;
	private String mAppId;
	private String mCid;
	private String mLayoutId;
	
	public MessageHandler(Context context) {
		super(context);
	}
	
	/**
	 * Chat rooms need all three IDs. clinicChatroom leaves mLayoutId untouched and wallpost leaves
	 * mCid untouched, so values from an earlier call stay in the fields, though those cases do not
	 * write them.
	 */
	public MessageHandler chatroom(String appId, String layoutId, String cid) {
		mType = MessageFragment.Type.CHAT;
		
		mAppId = appId;
		mLayoutId = layoutId;
		mCid = cid;

		return this;
	}
	
	public MessageHandler clinicChatroom(String appId, String cid) {
		mType = MessageFragment.Type.CLINIC_CHAT;
		mAppId = appId;
		mCid = cid;
		
		return this;
	}

	public MessageHandler wallpost(String appId, String layoutId) {
		mType = MessageFragment.Type.WALLPOST;
		
		mAppId = appId;
		mLayoutId = layoutId;
		
		return this;
	}

	@Override
	public ArrayList<ContentProviderOperation> parse() throws IOException {
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		// With no app ID, or with no type chosen, an empty batch is returned and nothing is
		// cleared.
		if (!TextUtils.isEmpty(mAppId)) {
			if (mType == null) {
				LogUtils.LOGE(TAG, "FAILED on unknown Message type");
			} else {
				Uri uri = null;
				
				switch (mType) {
				case CHAT:
					uri = ScheduleContract.Apps.buildChatroomIdUri(mAppId, mLayoutId, mCid);
					break;
				case CLINIC_CHAT:
					uri = ScheduleContract.Clinic.buildChatroomIdUri(mAppId, mCid);
					break;
				case WALLPOST:
					uri = ScheduleContract.Apps.buildWallpostUri(mAppId, mLayoutId);
					break;
				}
				
				// The delete precedes the inserts, so applying the batch replaces the stored
				// messages instead of appending duplicates.
				batch.add(ContentProviderOperation.newDelete(uri).build());
				
				for(Message record : response.result) {
						ContentProviderOperation.Builder builder = 			
							ContentProviderOperation.newInsert(uri)
								.withValue("updated", System.currentTimeMillis())
								
								.withValue("app_id", mAppId)								
								.withValue("msg_id", record.id)
								.withValue("msg_type", record.type)
								.withValue("msg_word", record.msg)
								.withValue("msg_avatar", record.avatar)
								.withValue("msg_name", record.name)
								.withValue("msg_is_me", record.isMe)
								.withValue("msg_timestamp", record.time)
								;
						
						// Messages without media still get a row, just without msg_url.
						if (record.media != null) {
							builder.withValue("msg_url", record.media.image);
						}
						else {
							LogUtils.LOGE(TAG, "media is null");
						}
						
						// This second switch stores the identifying IDs that the first switch put
						// into the URI: CHAT stores both the layout and chat IDs, CLINIC_CHAT only
						// the chat ID, and WALLPOST only the layout ID.
						switch (mType) {
						case CHAT:
							builder.withValue("layout_id", mLayoutId);
							builder.withValue("msg_cid", mCid);
							break;
						case CLINIC_CHAT:
							builder.withValue("msg_cid", mCid);
							break;
						case WALLPOST: 
							builder.withValue("layout_id", mLayoutId);
							break;
						}

						batch.add(builder.build());				           
				}
			}
		}
		
		return batch;
	}

	@Override
	public boolean deserializes(String json) {
		try {
			response = new Gson().fromJson(json, ChatRoomMsgResponse.class);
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
