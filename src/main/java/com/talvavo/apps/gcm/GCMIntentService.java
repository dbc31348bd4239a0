/*
 * Receives push messages for the app, turns each into local data changes and, where the user
 * allows, a status-bar notification. onMessage parses the intent into a NotifyMessage, picks the
 * notification light colour from the app's template theme into the shared static ON_COLOR, then
 * hands off to notifyUser. notifyUser builds the notification text, title, ticker and tap intent,
 * pulls fresh data from the server, and only then checks access and preferences. Control codes
 * change app state and stop early; content codes pass the per-app and per-type preference checks
 * before a notification is posted.
 */
package com.talvavo.apps.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talvavo.app.R;
import com.talvavo.apps.io.NewsHandler;
import com.talvavo.apps.io.model.NotifyMessage;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.sync.ItemSyncUnit;
import com.talvavo.apps.sync.NotifyCode;
import com.talvavo.apps.sync.SyncHelper;
import com.talvavo.apps.sync.SyncUnit;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UpdateHelper;
import com.talvavo.apps.util.Utils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Hashtable;

public class GCMIntentService extends GCMBaseIntentService {

    public static final String MSG_RECEIVED_TYPE = "talvavo.appdm.notify.MSGRECVD_TOPIC";
    public static final String MSG_RECEIVED_MSG = "talvavo.appdm.notify.MSGRECVD_MSGBODY";
    public static final String MSG_RECEIVED_INTENT = "talvavo.appdm.notify.MSGRECVD";

    private static final String TAG = "GCM";

    // notification light blink timing
    private static final int ON_MS = 500;
    private static final int OFF_MS = 2000;
    /**
     * Static, so it is shared by every instance; onMessage sets it before each notifyUser call,
     * which reads it for setLights.
     */
    private static int ON_COLOR;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * The GCM base service calls this once the device holds a registration id, and the id is
     * forwarded to the server helper.
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        ServerUtilities.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Messages whose code maps to NotifyCode.INVALID are dropped here with no side effect.
        NotifyMessage msgData = new NotifyMessage(intent);

        if (msgData.notifyCode != NotifyCode.INVALID.index) {

            if(TemplateUtils.isWeddingTemplate(context, msgData.appId)){
                // Reads the accentColor attribute from the wedding theme; shop-style apps use
                // Theme_Shop instead, so the light colour follows the template.
                TypedArray a = getTheme().obtainStyledAttributes(R.style.Theme_wedding, new int [] { R.attr.accentColor });
                int attributeResourceId = a.getResourceId(0, 0);
                ON_COLOR = context.getResources().getColor(attributeResourceId);

            }else {
                TypedArray a = getTheme().obtainStyledAttributes(R.style.Theme_Shop, new int [] { R.attr.accentColor });
                int attributeResourceId = a.getResourceId(0, 0);
                ON_COLOR = context.getResources().getColor(attributeResourceId);
            }

            notifyUser(context, msgData);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        if (errorId.equals("ACCOUNT_MISSING")) {
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it; they listen
     * for MSG_RECEIVED_INTENT and read the code and body under the two extra keys.
     */
    private void broadcastReceivedMessage(NotifyMessage msgData) {
        Intent intent = new Intent();
        intent.setAction(MSG_RECEIVED_INTENT);
        intent.putExtra(MSG_RECEIVED_TYPE, msgData.notifyCode);
        intent.putExtra(MSG_RECEIVED_MSG, msgData.data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Hashtable<String, String> dataCache = new Hashtable<String, String>();

    /**
     * Every builder and fetchRemoteData run before the access check, so a message for a private
     * app with a wrong password still syncs data but changes no settings and posts nothing.
     */
    private void notifyUser(Context context, NotifyMessage msgData) {

        int notifyId = msgData.notifyCode;
        msgData.alert = buildAlertString(context, notifyId);
        String contextText = buildContextText(context, notifyId, msgData);
        String contextTitle = buildContextTitle(context, notifyId, msgData);
        String ticker = buildTicker(context, notifyId, msgData);
        PendingIntent pIntent = buildPendingIntent(context, notifyId, msgData);

        fetchRemoteData(context, notifyId, msgData);

        // The app must either be public or have a stored password that Utils.isPasswordCorrect
        // accepts.
        if (AppHelper.isPublicApp(context, msgData.appId) || Utils.isPasswordCorrect(AppHelper.getPassword(msgData.appId))) {

            // The control codes below act and return before the notify preferences are read, so
            // they take effect even when the user has turned notifications off; UPDATE_MESSAGE
            // broadcasts and then falls through.
            if (NotifyCode.VERSION_UPDATE.index == notifyId){
                UpdateHelper.setHasUpdate(true);
                return;
            }else if (NotifyCode.ISALIVE.index == notifyId) {
                ServerUtilities.isAlive(context, msgData.title, msgData.data);
                return;
            }else if (NotifyCode.UPDATE_APP_RESOURCES.index == notifyId) {
                // Matched ignoring case; any other data value updates nothing but still returns.
                if("SPLASH".equalsIgnoreCase(msgData.data)) {
                    AppHelper.updateSplash(context, msgData.appId, msgData.url);
                }else if("BACKGROUND".equalsIgnoreCase(msgData.data)){
                    AppHelper.updateBackground(context, msgData.appId, msgData.url);
                }
                return;
            }else if (NotifyCode.UPDATE_PRIVACY.index == notifyId) {
                // Only the data value "PUBLIC", in any case, makes the app public; every other
                // value makes it non-public.
                AppHelper.updatePrivacy(context, msgData.appId, msgData.data.equalsIgnoreCase("PUBLIC") == true);
                return;
            } else if (NotifyCode.UPDATE_PASSWORD.index == notifyId) {
                AppHelper.updatePassword(context, msgData.appId, "");
                return;
            } else if (NotifyCode.UPDATE_APP_LAYOUT.index == notifyId) {
                AppHelper.updateAppLayout(context, msgData.appId);
                return;
            }else if (NotifyCode.UPDATE_MESSAGE.index == notifyId){
                broadcastReceivedMessage(msgData);
            }

            if (!AppHelper.getNotifyReceivePref(msgData.appId)) {
                return;
            }

            // Stays true for types without their own preference, and for a non-clinic
            // UPDATE_MESSAGE whose sequence matches neither the wall-post nor the chatroom layout
            // id.
            boolean flagNotify = true;

            if (NotifyCode.UPDATE_NEWS.index == notifyId) {
                flagNotify = AppHelper.getNotifyNewsPref(msgData.appId);
            }else if (NotifyCode.UPDATE_ITEMS.index == notifyId) {
                flagNotify = AppHelper.getNotifyItemsPref(msgData.appId);
            } else if (NotifyCode.UPDATE_ABOUT.index == notifyId) {
                flagNotify = AppHelper.getNotifyAboutsPref(msgData.appId);
            } else if (NotifyCode.UPDATE_MESSAGE.index == notifyId) {
                if(TemplateUtils.isClinicTemplate(context, msgData.appId)){
                    flagNotify = AppHelper.getNotifyWallpostPref(msgData.appId);
                }else if (msgData.sequence.equals(SyncHelper.getWallPostLayoutId(msgData.appId))) {
                    flagNotify = AppHelper.getNotifyWallpostPref(msgData.appId);
                } else if (msgData.sequence.equals(SyncHelper.getChatroomLayoutId(msgData.appId))) {
                    flagNotify = AppHelper.getNotifyChatroomPref(msgData.appId);
                }
            }

            if (!flagNotify) {
                return;
            }

            NotificationManager notificationManager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder compat = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(ticker)
                    .setContentTitle(contextTitle)
                    .setContentText(contextText)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setLights(ON_COLOR, ON_MS, OFF_MS)
                    .setSound(Uri.parse(AppHelper.getSoundPref(msgData.appId)));

            Notification notif = compat.getNotification();

            // The notification id is the notify code, so at most one notification per type is
            // shown and a newer one of the same type replaces the older.
            notificationManager.notify(notifyId, notif);
        }
    }

    /**
     * Returns null for every type other than the four content types; the result is stored on
     * msgData.alert.
     */
    private String buildAlertString(Context context, int type) {
        String text = null;

        if (NotifyCode.UPDATE_MESSAGE.index == type) {
            text = getString(R.string.notify_notice_from, TemplateUtils.getAppName(context));
        } else if (NotifyCode.UPDATE_NEWS.index == type) {
            text = getString(R.string.notify_news_from, TemplateUtils.getAppName(context));
        } else if (NotifyCode.UPDATE_ITEMS.index == type) {
            text = getString(R.string.notify_items_from, TemplateUtils.getAppName(context));
        } else if (NotifyCode.UPDATE_ABOUT.index == type) {
            text = getString(R.string.notify_about_from, TemplateUtils.getAppName(context));
        }

        return text;
    }

    /**
     * Message notices show the app name as title; every other type uses the message data.
     */
    private String buildContextTitle(Context context, int type, NotifyMessage msg) {
        String text;
        if (NotifyCode.UPDATE_MESSAGE.index == type) {
            text = TemplateUtils.getAppName(context);
        } else {
            text = msg.data;
        }

        return text;
    }

    /**
     * For messages and items, tokens like emotion12 are masked, so "hi emotion12 there" becomes
     * "hi * there"; a bare "emotion" with no digits also becomes "*". Empty or null data gives "".
     */
    private String buildContextText(Context context, int type, NotifyMessage msg) {

        String text="";

        if (!TextUtils.isEmpty(msg.data)) {

            if (NotifyCode.UPDATE_MESSAGE.index == type) {
                // data display with emotionN converted to *
                String regex = "(emotion[0-9]*)";
                text = msg.data.replaceAll(regex, "*");
            } else if (NotifyCode.UPDATE_ITEMS.index == type) {
                // data display with emotionN converted to *
                String regex = "(emotion[0-9]*)";
                text = msg.data.replaceAll(regex, "*");
            } else {
                text = msg.data;
            }
        }
        return text;
    }

    /**
     * Same masking as buildContextText, applied to the title; an empty or null title gives an
     * empty ticker.
     */
    private String buildTicker(Context context, int type, NotifyMessage msg) {
        String text="";

        if (!TextUtils.isEmpty(msg.title)) {

            if (NotifyCode.UPDATE_MESSAGE.index == type) {
                // data display with emotionN converted to *
                String regex = "(emotion[0-9]*)";
                text = msg.title.replaceAll(regex, "*");
            }else if (NotifyCode.UPDATE_ITEMS.index == type) {
                // data display with emotionN converted to *
                String regex = "(emotion[0-9]*)";
                text = msg.title.replaceAll(regex, "*");
            } else {
                text = msg.title;
            }
        }
        return text;
    }

    /**
     * Called for every code, including control codes, so those reach the final branch and get
     * null, which leaves the notification with no tap action.
     */
    private PendingIntent buildPendingIntent(Context context, int type, NotifyMessage msg) {
        PendingIntent pIntent = null;

        // News and items open a VIEW intent on the record's content URI, restricted to this
        // package so only the app's own activities can resolve it.
        if (NotifyCode.UPDATE_NEWS.index == type) {
            Intent viewToIntent = new Intent(Intent.ACTION_VIEW);
            viewToIntent.setPackage(getPackageName());
            Uri uri_news = ScheduleContract.News.buildNewsUri(msg.id);
            viewToIntent.setData(uri_news);
            pIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewToIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (NotifyCode.UPDATE_ITEMS.index == type){
            Intent viewToIntent = new Intent(Intent.ACTION_VIEW);
            viewToIntent.setPackage(getPackageName());
            Uri uri_items = ScheduleContract.Items.buildItemsUri(msg.id);
            viewToIntent.setData(uri_items);
            pIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewToIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if (NotifyCode.UPDATE_MESSAGE.index == type) {
            // If the sequence matches neither layout id, uri and mime stay null and the intent
            // carries no data or type.
            Uri uri = null;
            String mime = null;
            if (msg.sequence.equals(SyncHelper.getWallPostLayoutId(msg.appId))) {
                uri = ScheduleContract.Apps.buildWallpostUri(msg.appId, msg.sequence);
                mime = "vnd.android.cursor.dir/vnd.talvavo.wallpost";
            } else if (msg.sequence.equals(SyncHelper.getChatroomLayoutId(msg.appId))) {
                // Clinic chatrooms are addressed by app and message id alone, while other
                // chatrooms also need the sequence.
                if(TemplateUtils.isClinicTemplate(context, msg.appId)){
                    uri = ScheduleContract.Clinic.buildChatroomIdUri(msg.appId, msg.id);
                    mime = "vnd.android.cursor.item/vnd.talvavo.clinic.chatroom";
                }else {
                    uri = ScheduleContract.Apps.buildChatroomIdUri(msg.appId, msg.sequence, msg.id);
                    mime = "vnd.android.cursor.item/vnd.talvavo.chatroom";
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName())
                    .setDataAndType(uri, mime).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }else {
            LogUtils.LOGE(TAG, "ignore pending intent, due to unknown type:" + type);
        }

        return pIntent;
    }

    /**
     * Runs on the service's worker thread and syncs synchronously before any notification is
     * posted, so the opened screen already has the new record.
     */
    private void fetchRemoteData(Context context, int type, NotifyMessage msg) {

        // Any action other than exactly "INSERT", "UPDATE" or "DELETE" is taken as INSERT, the
        // action NotifyMessage gives a message without one. This runs for every message type,
        // including ones that fetch nothing.
        ActionCode action = ActionCode.INSERT;
        try {
            action = ActionCode.valueOf(msg.action);
        } catch (IllegalArgumentException e) {
        }

        // All three actions fall into the same sync case, so for news and items the action never
        // changes what is fetched.
        if (NotifyCode.UPDATE_NEWS.index == type) {
            switch (action) {
                case INSERT:
                case UPDATE:
                case DELETE:
                    // The NewsHandler receives the app id and sequence so the fetched record is
                    // stored under the right app and layout.
                    SyncUnit unit = new SyncUnit(context, ScheduleContract.CONTENT_AUTHORITY,
                            "https://api.example/m3/app_news.php?clientKey=CLIENT_KEY_PLACEHOLDER&news_id=" + msg.id, new NewsHandler(context, msg.appId, msg.sequence));
                    unit.sync();
                    break;
            }
        }else if (NotifyCode.UPDATE_ITEMS.index == type) {
            new SyncHelper(context);
            switch (action){
                case INSERT:
                case UPDATE:
                case DELETE:
                    // The URL adds the item id and the login info from AccountUtils; ItemSyncUnit
                    // gets the sequence for storage.
                    new ItemSyncUnit(context, ScheduleContract.CONTENT_AUTHORITY,
                            "https://api.example/m3/app_item.php?clientKey=CLIENT_KEY_PLACEHOLDER&item_id=" + msg.id + AccountUtils.getUserLoginInfo(false), msg.sequence).sync();
                    break;
            }
        } else if (NotifyCode.UPDATE_MESSAGE.index == type) {
            // Clinic apps always sync the chatroom for the message id, with no check on the
            // sequence.
            if(TemplateUtils.isClinicTemplate(context, msg.appId)){
                SyncHelper.getSyncUnit(context, ScheduleContract.Clinic.buildChatroomIdUri(msg.appId, msg.id)).sync();
            }else {
                if (TextUtils.isEmpty(msg.sequence)) {
                    // no sequence info attached, do not sync
                } else if (msg.sequence.equals(SyncHelper.getWallPostLayoutId(msg.appId))) {
                    SyncHelper.getSyncUnit(context, ScheduleContract.Apps.buildWallpostUri(msg.appId, msg.sequence)).sync();
                } else if (msg.sequence.equals(SyncHelper.getChatroomLayoutId(msg.appId))) {
                    SyncHelper.getSyncUnit(context, ScheduleContract.Apps.buildChatroomIdUri(msg.appId, msg.sequence, msg.id)).sync();
                }
            }
        }

    }

    /**
     * Constant names must equal the message's action text exactly, case included, for valueOf to
     * match one.
     */
    public enum ActionCode {
        INSERT, UPDATE, DELETE
    }

    public interface NotifyPrefQuery {
        /**
         * Column names for the per-app notification preferences; the constants below are their
         * positions, so reorder both together.
         */
        String[] PROJECTION = {
                "app_pref_sound",//0
                "app_pref_notify",//1
                "app_pref_notify_news",//2
                "app_pref_notify_items",//3
                "app_pref_notify_abouts",//4
                "app_pref_notify_wallpost",//5
                "app_pref_notify_chatroom",//6
        };

        int APP_PREFERENCES_SOUND = 0;
        int APP_PREFERENCES_NOTIFY = 1;
        int APP_PREFERENCES_NOTIFY_NEWS = 2;
        int APP_PREFERENCES_NOTIFY_ITEMS = 3;
        int APP_PREFERENCES_NOTIFY_ABOUTS = 4;
        int APP_PREFERENCES_NOTIFY_WALLPOST = 5;
        int APP_PREFERENCES_NOTIFY_CHATROOM = 6;
    }
}
