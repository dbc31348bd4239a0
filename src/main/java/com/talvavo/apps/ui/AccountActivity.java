package com.talvavo.apps.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.GoogleAccount;
import com.talvavo.apps.util.LogUtils;

/**
 * Gets an auth token for the device's Google account and returns it under {@link #TOKEN}; without
 * an account or a token the result is RESULT_CANCELED.
 */
public class AccountActivity extends Activity {
    private static final String TAG = "AccountActivity";

    public static final String TOKEN = "intent.key.GOOGLE_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] accounts = GoogleAccount.get(this);
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The account manager asks the user to grant access when needed
        AccountManager.get(this).getAuthToken(new Account(accounts[0], "com.google"),
                AccountUtils.AUTH_TALVAVO_TOKEN, null, this, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        String token = null;
                        try {
                            token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        } catch (Exception e) {
                            LogUtils.LOGW(TAG, "No Google auth token", e);
                        }
                        if (token != null) {
                            setResult(RESULT_OK, new Intent().putExtra(TOKEN, token));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                }, null);
    }
}
