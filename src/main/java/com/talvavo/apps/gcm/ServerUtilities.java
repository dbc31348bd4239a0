/*
 * Sends two kinds of blocking form posts to the app server through one shared helper. The helper
 * starts with the user's login fields, appends the caller's name/value pairs, posts them with the
 * client key, and reads the "status" field of the JSON reply. register also records the outcome in
 * GCMRegistrar. isAlive ignores the outcome.
 */
package com.talvavo.apps.gcm;

import android.content.Context;

import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.UploadIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells the app server about this device's GCM registration and answers its ISALIVE pushes. Both
 * block, so they run off the main thread.
 */
public final class ServerUtilities {
    private static final String TAG = "ServerUtilities";

    /** Returns whether the server took the registration id; that is also kept in GCMRegistrar. */
    public static boolean register(Context context, String regId) {
        boolean registered = post(context, "https://api.example/m3/gcm_register.php",
                "regId", regId, "app_id", context.getString(R.string.app_id));
        // A failed post is recorded as well, so the registrar always holds the result of the last
        // attempt.
        GCMRegistrar.setRegisteredOnServer(context, registered);
        return registered;
    }

    public static void isAlive(Context context, String title, String data) {
        // The outcome is dropped; a failure shows only as the warning logged in post.
        post(context, "https://api.example/m3/isalive.php", "title", title, "data", data);
    }

    /**
     * fields alternate name and value. For example ("title", t, "data", d) adds two pairs after
     * the login pairs. An odd count throws at fields[i + 1].
     */
    private static boolean post(Context context, String url, String... fields) {
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (NameValuePair pair : AccountUtils.postUserLoginInfo()) {
            keys.add(pair.getName());
            values.add(pair.getValue());
        }
        for (int i = 0; i < fields.length; i += 2) {
            keys.add(fields[i]);
            values.add(fields[i + 1]);
        }
        // No files are sent, so both file arrays are empty.
        String response = UploadIntentService.PostFormCompat(url + "?clientKey=YOUR_CLIENT_KEY",
                keys.toArray(new String[0]), values.toArray(new String[0]), new String[0], new File[0], context);
        try {
            // True only when the reply is a JSON object whose status is "OK" in any letter case. A
            // null or non-JSON reply throws, is caught and gives false.
            return "OK".equalsIgnoreCase(new JSONObject(response).optString("status"));
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "No answer from " + url, e);
            return false;
        }
    }
}
