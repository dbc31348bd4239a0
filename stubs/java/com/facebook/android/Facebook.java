// Stand-in for the old Facebook Android SDK's Facebook session (not served): it signs no one in itself; a token comes only from an activity that answers its sign-in request.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {

    /** Answered, with RESULT_OK and "access_token" (and "expires_in" seconds), by whatever signs in. */
    private static final String ACTION_AUTHORIZE = "com.facebook.android.AUTHORIZE";
    private static final int AUTHORIZE_REQUEST_CODE = 32665;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private DialogListener mAuthorizeListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        Intent intent = new Intent(ACTION_AUTHORIZE).putExtra("client_id", mAppId)
                .putExtra("scope", TextUtils.join(",", permissions));
        // When no activity answers the sign-in request, this stub cancels at once, whereas the SDK
        // falls back to its web sign-in dialog.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onCancel();
            return;
        }
        mAuthorizeListener = listener;
        activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = mAuthorizeListener;
        if (requestCode != AUTHORIZE_REQUEST_CODE || listener == null) {
            return;
        }
        mAuthorizeListener = null;
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null) {
            listener.onCancel();
            return;
        }
        long expiresIn = data.getLongExtra("expires_in", 0);
        setAccessToken(token);
        setAccessExpires(expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);
        listener.onComplete(data.getExtras());
    }

    /** Facebook's web dialogs can't be reached from here. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        // This always fails here, unlike the SDK, which shows the requested dialog in a web view.
        listener.onError(new DialogError("Facebook dialog \"" + action + "\" is not available"));
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
