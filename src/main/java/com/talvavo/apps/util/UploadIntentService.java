/*
 * IntentService hands each intent to onHandleIntent on its worker thread, one at a time.
 * onHandleIntent shows the sending notification, collects form fields (login info first, then
 * fields for the chosen action), and posts them with the picture file through PostFormCompat. It
 * then reads the JSON reply: an accepted avatar has its new address saved, and any other accepted
 * upload refreshes its list. PostFormCompat writes the multipart body by hand over
 * HttpURLConnection and is static, so other code can call it.
 */
package com.talvavo.apps.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talvavo.app.R;
import com.talvavo.apps.sync.SyncHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ly.network.entities.UploadAction;

/**
 * Uploads a picture as the avatar, a wall post or a chat room message, with the user's login,
 * while notification 1123 shows. Then "wallpost.picture.upload.action" is broadcast.
 */
public class UploadIntentService extends IntentService {
    private static final String TAG = UploadIntentService.class.getSimpleName();
    /**
     * Used by both notify and cancel, so the cancel at the end removes exactly this notice.
     */
    private static final int NOTIFY_UPLOAD_IMG = 1123;

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFY_UPLOAD_IMG, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_feedback_sending)
                .setContentTitle(TemplateUtils.getAppName(this))
                .setContentText(getString(R.string.sending))
                .setTicker(getString(R.string.sending))
                .build());

        // The int extra indexes UploadAction's constants in declaration order; when it is absent
        // the index is 0, the first constant.
        UploadAction action = UploadAction.values()[intent.getIntExtra("some.action.code.pass.to.command.task", 0)];
        String appId = TemplateUtils.getAppId(this);
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // Login fields go first, so they precede the action fields in the form.
        for (NameValuePair pair : AccountUtils.postUserLoginInfo()) {
            keys.add(pair.getName());
            values.add(pair.getValue());
        }
        String url;
        switch (action) {
            case GENERAL_AVATAR:
                // The avatar upload sends only the login fields.
                url = "https://app.example/m3/avatar.php";
                break;
            case WALLPOST_PIC:
                url = "https://api.example/m3/wallpost.php";
                // A wall post uses the current app's id and its wall-post layout id, while the
                // chat room branch takes its ids from the intent.
                addField(keys, values, "aid", appId);
                addField(keys, values, "lid", SyncHelper.getWallPostLayoutId(appId));
                addField(keys, values, "msg_type", "2");
                break;
            // Every action other than the two above posts to the chat room; a missing extra gives
            // a null value, which PostFormCompat sends as "null".
            default:
                url = "https://api.example/m3/chatroom.php";
                addField(keys, values, "aid", intent.getStringExtra("this.app.id"));
                addField(keys, values, "lid", intent.getStringExtra("com.talvavo.mapp.LAYOUT_ID"));
                addField(keys, values, "cid", intent.getStringExtra("com.talvavo.mapp.CID"));
                addField(keys, values, "msg_type", "2");
                break;
        }

        // The picture goes as a single file part named "upload", read from the path extra.
        String response = PostFormCompat(url + "?clientKey=YOUR_CLIENT_KEY", keys.toArray(new String[0]),
                values.toArray(new String[0]), new String[] {"upload"},
                new File[] {new File(intent.getStringExtra("wallpost.picture.path.string"))}, this);
        try {
            // A null response, from a failed or non-200 post, makes the JSONObject constructor
            // throw; the catch below logs it.
            JSONObject json = new JSONObject(response);
            // The status is compared without regard to case, so "ok" is accepted too.
            if ("OK".equalsIgnoreCase(json.optString("status"))) {
                // The avatar's new address comes back as the result; a posted picture shows when
                // its list reloads.
                if (action == UploadAction.GENERAL_AVATAR) {
                    SharedPrefUtils.saveAvatar(json.optString("result"));
                } else {
                    HelpUtils.tryRefreshFragment(this);
                }
            } else {
                LogUtils.LOGW(TAG, "Upload refused: " + json.optString("result"));
            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Upload failed: " + url, e);
        }
        // Runs after success, refusal and unreadable replies alike, so the notice always goes and
        // listeners always hear that the upload ended.
        nm.cancel(NOTIFY_UPLOAD_IMG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wallpost.picture.upload.action"));
    }

    private static void addField(List<String> keys, List<String> values, String key, String value) {
        keys.add(key);
        values.add(value);
    }

    /**
     * Posts the fields and files as multipart/form-data; a null value goes as "null", as in the
     * query strings. Returns the response body, or null when the post failed or the server
     * answered with an error status.
     */
    public static String PostFormCompat(String url, String[] keys, String[] values, String[] fileKeys,
                                        File[] files, Context context) {
        // The current time in the boundary separates the parts of the body.
        String boundary = "----talvavo" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds to connect and 30 seconds to read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // A null keys array sends no fields; otherwise values must hold at least as many
            // entries as keys.
            for (int i = 0; keys != null && i < keys.length; i++) {
                // writeBytes keeps only the low byte of each char, so the part headers, field
                // names and file names go out as single bytes; values are encoded as UTF-8 on the
                // next line.
                out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + keys[i] + "\"\r\n\r\n");
                out.write(String.valueOf(values[i]).getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }
            // fileKeys must not be null, and files needs at least as many entries as fileKeys.
            for (int i = 0; i < fileKeys.length; i++) {
                out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKeys[i]
                        + "\"; filename=\"" + files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // Each file is read whole into memory before it is written.
                out.write(FileUtils.readFileToByteArray(files[i]));
                out.writeBytes("\r\n");
            }
            // The closing delimiter is the boundary followed by "--".
            out.writeBytes("--" + boundary + "--\r\n");
            out.close();
            // Any status other than 200, including other 2xx codes, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtils.LOGW(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // The body is decoded as UTF-8.
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Post failed: " + url, e);
            return null;
        } finally {
            // Disconnects on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
