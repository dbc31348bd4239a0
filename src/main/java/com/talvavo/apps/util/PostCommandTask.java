/*
 * Builds and sends one server command. A builder call such as nickname(..) sets the action and
 * URL, adds name/value form fields and puts extras in mArgs; then the task is executed. In the
 * background, the user's login pairs are put first, the command's own fields follow, and the form
 * is posted without files. Success means the JSON reply's status equals "OK", ignoring case. On
 * success onPostExecute brings local data up to date for some actions, and after that the listener
 * gets the outcome and mArgs either way.
 */
package com.talvavo.apps.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.talvavo.apps.sync.SyncHelper;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ly.network.entities.CommandAction;

/**
 * Sends one write command, chosen by a chained call such as nickname(..), to the server's
 * command page with the user's login (AccountUtils.postUserLoginInfo). On success the
 * local rows follow; the listener gets the command's Bundle either way.
 */
public class PostCommandTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = PostCommandTask.class.getSimpleName();

    public interface OnPostActionCompleteListener {
        void onPostActionComplete(boolean isSuccess, Bundle args);
    }

    /**
     * Application context, so a task that outlives its screen keeps no activity.
     */
    private final Context mContext;
    private final OnPostActionCompleteListener mListener;
    /**
     * Bundle handed to the listener: the need-login flag, the action index and each command's own
     * extras.
     */
    private final Bundle mArgs = new Bundle();
    /**
     * Parallel lists: mKeys.get(i) pairs with mValues.get(i).
     */
    private final List<String> mKeys = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();
    private CommandAction mAction;
    private String mUrl;

    public PostCommandTask(Context context, FragmentManager fm, OnPostActionCompleteListener listener) {
        this(context, fm, listener, false);
    }

    /**
     * @param needLogin when true, nothing is sent unless the user is logged in
     */
    public PostCommandTask(Context context, FragmentManager fm, OnPostActionCompleteListener listener,
                           boolean needLogin) {
        // Holds the application context, not the one passed in.
        mContext = context.getApplicationContext();
        mListener = listener;
        mArgs.putBoolean("async.task.is.need.login.or.not", needLogin);
    }

    /**
     * Latitude and longitude stay strings, both in the form and in the extras.
     */
    public PostCommandTask checkIn(String appId, String lat, String lng) {
        mArgs.putString("about.checkin.latitude", lat);
        mArgs.putString("about.checkin.longitude", lng);
        return command(CommandAction.CHECK_IN, "https://backend.example/m3/checkin.php",
                "app_id", appId, "lat", lat, "lng", lng);
    }

    /**
     * The flag is sent as "1" or "0" and also kept in mArgs for the listener.
     */
    public PostCommandTask appFavourite(String appId, boolean favourite) {
        mArgs.putBoolean("set.favourite.to.true.or.false", favourite);
        return command(CommandAction.APP_FAVOURITE, "https://appstore.example/m3/app_favourite.php",
                "app_id", appId, "favourite", favourite ? "1" : "0");
    }

    public PostCommandTask itemFavourite(String itemId, boolean favourite) {
        mArgs.putBoolean("set.favourite.to.true.or.false", favourite);
        return command(CommandAction.ITEM_FAVOURITE, "https://service.example/m3/item_favourite.php",
                "item_id", itemId, "favourite", favourite ? "1" : "0");
    }

    public PostCommandTask nickname(String nickname) {
        mArgs.putString("com.talvavo.mapp.shop.BUNDLE_NICKNAME", nickname);
        return command(CommandAction.NICKNAME, "https://app.example/m3/nickname.php", "nickname", nickname);
    }

    public PostCommandTask resetAvatar() {
        // Sends only the login pairs, since no fields are added.
        return command(CommandAction.RESET_AVATAR, "https://app.example/m3/reset_avatar.php");
    }

    public PostCommandTask comment(String itemId, String comment) {
        mArgs.putString("intent.key.comment.id", itemId);
        return command(CommandAction.COMMENT, "https://service.example/m3/comment.php",
                "item_id", itemId, "comment", comment);
    }

    /**
     * Text posts send msg_type "1"; the sticker variant uses the same URL with "3" and the sticker
     * name as msg.
     */
    public PostCommandTask wallpost(String appId, String layoutId, String msg) {
        return command(CommandAction.WALLPOST, "https://api.example/m3/wallpost.php",
                "aid", appId, "lid", layoutId, "msg_type", "1", "msg", msg);
    }

    public PostCommandTask wallpostSticker(String appId, String layoutId, String sticker) {
        return command(CommandAction.WALLPOST_STICKER, "https://api.example/m3/wallpost.php",
                "aid", appId, "lid", layoutId, "msg_type", "3", "msg", sticker);
    }

    public PostCommandTask chatroom(String appId, String layoutId, String chatroomId, String msg) {
        // These extras are what onPostExecute reads to update the local chatroom row.
        mArgs.putString("this.app.id", appId);
        mArgs.putString("com.talvavo.mapp.LAYOUT_ID", layoutId);
        mArgs.putString("com.talvavo.mapp.CID", chatroomId);
        mArgs.putString("wallpost.share.text.outside", msg);
        return command(CommandAction.CHATROOM, "https://api.example/m3/chatroom.php",
                "aid", appId, "lid", layoutId, "cid", chatroomId, "msg_type", "1", "msg", msg);
    }

    /**
     * Stores no extras, so success only refreshes the screen.
     */
    public PostCommandTask chatroomSticker(String appId, String layoutId, String chatroomId, String sticker) {
        return command(CommandAction.CHATROOM_STICKER, "https://api.example/m3/chatroom.php",
                "aid", appId, "lid", layoutId, "cid", chatroomId, "msg_type", "3", "msg", sticker);
    }

    /**
     * Like chatroom, but without a layout id.
     */
    public PostCommandTask clinicChatroom(String appId, String chatroomId, String msg) {
        mArgs.putString("this.app.id", appId);
        mArgs.putString("com.talvavo.mapp.CID", chatroomId);
        mArgs.putString("wallpost.share.text.outside", msg);
        return command(CommandAction.CLINIC_CHATROOM, "https://api.example/m3/clinic_chatroom.php",
                "aid", appId, "cid", chatroomId, "msg_type", "1", "msg", msg);
    }

    public PostCommandTask clinicChatroomSticker(String appId, String chatroomId, String sticker) {
        return command(CommandAction.CLINIC_CHATROOM_STICKER, "https://api.example/m3/clinic_chatroom.php",
                "aid", appId, "cid", chatroomId, "msg_type", "3", "msg", sticker);
    }

    public PostCommandTask privateCode(String appId, String code) {
        mArgs.putString("com.talvavo.mapp.shop.PRIVATE_CODE", code);
        return command(CommandAction.PRIVATE_CODE, "https://api.example/m3/private_code.php",
                "app_id", appId, "code", code);
    }

    public PostCommandTask readnotice(String msgId) {
        mArgs.putString("clinic.apointment.notice.id.string", msgId);
        return command(CommandAction.READ_NOTICE, "https://api.example/m3/read_notice.php", "msg_id", msgId);
    }

    /**
     * @param cancel true cancels the caller's appointment at that date and time, false books it
     */
    public PostCommandTask apointment(String date, String time, boolean cancel, String reason, String itemId) {
        // The date, time, reason and item id extras are later stored as the local record when
        // booking.
        mArgs.putString("clinic.apointment.date.string", date);
        mArgs.putString("clinic.apointment.time.string", time);
        // Stored under the add-or-remove key: true means cancel, which onPostExecute turns into a
        // removal.
        mArgs.putBoolean("clinic.apointment.add.or.remove.boolean", cancel);
        mArgs.putString("clinic.apointment.reason.string", reason);
        mArgs.putString("clinic.apointment.doctor.item.id", itemId);
        return command(CommandAction.APOINTMENT, "https://service.example/m3/apointment.php", "date", date,
                "time", time, "cancel", cancel ? "1" : "0", "reason", reason, "item_id", itemId);
    }

    /**
     * Sets the action and URL, then appends fields taken as name/value pairs, e.g. ("nickname",
     * "Bo") adds key nickname with value Bo; an odd count throws at fields[i + 1].
     */
    private PostCommandTask command(CommandAction action, String url, String... fields) {
        mAction = action;
        // The action's index goes into the Bundle, so the listener can tell which command
        // finished.
        mArgs.putInt("some.action.code.pass.to.command.task", action.index);
        // Every command URL gets the same client key query parameter.
        mUrl = url + "?clientKey=YOUR_CLIENT_KEY";
        for (int i = 0; i < fields.length; i += 2) {
            mKeys.add(fields[i]);
            mValues.add(fields[i + 1]);
        }
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Without a login when one is required, nothing is posted, and the listener still gets
        // false.
        if (mArgs.getBoolean("async.task.is.need.login.or.not") && !AccountUtils.isLoggedIn()) {
            return false;
        }
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // Login pairs come first and the command fields after them, with names and values kept in
        // step.
        for (NameValuePair pair : AccountUtils.postUserLoginInfo()) {
            keys.add(pair.getName());
            values.add(pair.getValue());
        }
        keys.addAll(mKeys);
        values.addAll(mValues);
        // Sent as a form with empty file arrays, so nothing is uploaded.
        String response = UploadIntentService.PostFormCompat(mUrl, keys.toArray(new String[0]),
                values.toArray(new String[0]), new String[0], new File[0], mContext);
        try {
            // A reply that is not a JSON object throws here and ends as false.
            JSONObject json = new JSONObject(response);
            LogUtils.LOGD(TAG, mAction + ": " + json.optString("result"));
            // The status is compared ignoring case, so "ok" counts as success; a missing status
            // fails.
            return "OK".equalsIgnoreCase(json.optString("status"));
        } catch (Exception e) {
            LogUtils.LOGW(TAG, mAction + " failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Local changes happen only after the server accepted the command.
        if (isSuccess) {
            // These two extras are null for actions that never stored them; only the two chatroom
            // branches use them.
            String appId = mArgs.getString("this.app.id");
            String msg = mArgs.getString("wallpost.share.text.outside");
            switch (mAction) {
                case CHATROOM:
                    // Updates the stored chatroom entry with the sent message before the screen
                    // refreshes.
                    new SyncHelper(mContext).updateChatroomlist(appId, mArgs.getString("com.talvavo.mapp.LAYOUT_ID"),
                            mArgs.getString("com.talvavo.mapp.CID"), msg);
                    HelpUtils.tryRefreshFragment(mContext);
                    break;
                case CLINIC_CHATROOM:
                    new SyncHelper(mContext).updateClinicChatroomLastMessage(appId, mArgs.getString("com.talvavo.mapp.CID"), msg);
                    HelpUtils.tryRefreshFragment(mContext);
                    break;
                case COMMENT:
                case WALLPOST:
                case WALLPOST_STICKER:
                case CHATROOM_STICKER:
                case CLINIC_CHATROOM_STICKER:
                    // The list reloads from the server, which replaces the rows still sending.
                    HelpUtils.tryRefreshFragment(mContext);
                    break;
                case APOINTMENT:
                    String itemId = mArgs.getString("clinic.apointment.doctor.item.id");
                    // The record is kept under the app that owns the doctor item.
                    String aid = AppHelper.getAppidOfItem(mContext, itemId);
                    // True means the command cancelled the booking.
                    if (mArgs.getBoolean("clinic.apointment.add.or.remove.boolean")) {
                        SyncHelper.removeApointmentRecord(mContext, aid, itemId);
                    } else {
                        // The whole Bundle is passed, so the stored record takes its date, time
                        // and reason from the extras.
                        SyncHelper.addApointmentRecord(mContext, aid, mArgs);
                    }
                    break;
                // Check-in, favourites, nickname, avatar, private code and notice have no local
                // step here.
                default:
                    break;
            }
        }
        // The listener is optional and runs after any local update, on both success and failure.
        if (mListener != null) {
            mListener.onPostActionComplete(isSuccess, mArgs);
        }
    }
}
