package com.talvavo.apps.util;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.android.Facebook;

public class FBUtils {

    public static Facebook facebook;

    /**
     * Puts the token saved at the Facebook login back into the session.
     */
    public static void restore(Facebook session, Context context) {
        String token = AccountUtils.getFbToken();
        if (!TextUtils.isEmpty(token)) {
            session.setAccessToken(token);
        }
    }
}
