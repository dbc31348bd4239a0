/*
 * Replaces the cached chatroom list for either a clinic or a shop layout with the chatrooms from a
 * JSON response. The caller first picks the target with clinic or shop, which set the ids and the
 * type and return this for chaining. deserializes then stores the Gson-parsed response, which
 * parse, getCount and getResult read afterwards. parse queues one delete for the whole chatroom
 * URI followed by one insert per usable entry, so the batch replaces the list rather than merging
 * into it.
 */
package com.talvavo.apps.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talvavo.apps.clinic.io.model.ChatRoomResponse;
import com.talvavo.apps.io.model.ChatroomEntry;
import com.talvavo.apps.io.model.GenericResponse;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.MessageHandler;
import com.talvavo.apps.util.Lists;
import com.talvavo.apps.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link JSONHandler} that parses chatroom data into the local database.
 */
public class ChatroomHandler extends JSONHandler {
    private static final String TAG = "ChatroomHandler";

    /**
     * Selects which contract builds the chatroom URI: Clinic takes only the app id, Apps takes
     * both app and layout ids.
     */
    public static enum Type {
        CLINIC_CHATROOM, SHOP_CHATROOM;
    }

    private String mAppId;
    private String mLayoutId;
    private Type mType;
    /**
     * Set by deserializes; parse, getCount and getResult all require it to be non-null.
     */
    private ChatRoomResponse result;

    public ChatroomHandler(Context context) {
        super(context);
    }

    /**
     * Does not touch mLayoutId, so the inserted rows carry whatever layout id was set before,
     * which is null unless shop was called earlier.
     */
    public ChatroomHandler clinic(String appid) {
        mAppId = appid;
        mType = Type.CLINIC_CHATROOM;
        return this;
    }

    public ChatroomHandler shop(String appid, String lyid) {
        mAppId = appid;
        mLayoutId = lyid;
        mType = Type.SHOP_CHATROOM;
        return this;
    }

    @Override
    public ArrayList<ContentProviderOperation> parse() throws IOException {
        ArrayList<ContentProviderOperation> operList = Lists.newArrayList();
        // An empty app id yields an empty list. A missing type, when neither clinic nor shop was
        // called, only logs an error and also yields an empty list.
        if (!TextUtils.isEmpty(mAppId)) {
            if (null == mType) {
                LogUtils.LOGE(TAG, "FAILED on unknown Chatroom Type");
            } else {

                MessageHandler helper = new MessageHandler(mContext);
                Uri chatroom_uri = null;
                if (Type.SHOP_CHATROOM == mType) {
                    chatroom_uri = ScheduleContract.Apps.buildChatroomUri(mAppId, mLayoutId);
                } else if (Type.CLINIC_CHATROOM == mType) {
                    chatroom_uri = ScheduleContract.Clinic.buildChatroomUri(mAppId);
                }

                // Clears every cached chatroom for this target before the inserts, so rooms absent
                // from the response disappear.
                operList.add(ContentProviderOperation.newDelete(chatroom_uri).build());

                for (ChatroomEntry chatroom : this.result.result) {
                    // Entries with an empty cid are dropped. For example, three entries with one
                    // empty cid produce one delete plus two inserts.
                    if (TextUtils.isEmpty(chatroom.cid)) {
                        continue;
                    }
                    ContentProviderOperation.Builder operbuilder = ContentProviderOperation.newInsert(chatroom_uri)
                            .withValue("updated", System.currentTimeMillis())
                            .withValue("layout_id", this.mLayoutId)
                            .withValue("app_id", this.mAppId)
                            .withValue("chatroom_cid",
                                    chatroom.cid).withValue("chatroom_thumb",
                                    chatroom.thumb).withValue("chatroom_title",
                                    chatroom.title)
                            .withValue("chatroom_last_msg", chatroom.last_msg)
                            .withValue("chatroom_timestamp", chatroom.last_timestamp);
                    operList.add(operbuilder.build());
                }
            }
        }
        return operList;
    }

    @Override
    public int getCount() {
        // Counts every entry in the response, including those that parse skips for lacking a cid.
        return result.result.length;
    }

    @Override
    public GenericResponse getResult() {
        return result;
    }

    @Override
    public boolean deserializes(String json)
    {
        boolean isValid = false;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(json, ChatRoomResponse.class);
        } catch (JsonSyntaxException e) {
            return isValid;
        }

        if (result != null && result.result != null)
            isValid = true;

        return isValid;
    }
}
