/*
 * Publishes the app's account authenticator to the system. The service builds one Authenticator in
 * onCreate and hands out its binder from onBind. AccountManager then calls the Authenticator. Each
 * call answers either with a finished result bundle or with a bundle holding an Intent for
 * AuthenticatorActivity, which the caller starts so the user can log in. The auth token is the
 * account's stored password, so a token exists only after AuthenticatorActivity has saved one.
 */
package com.talvavo.apps.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the app's account type.
 */
public class AuthenticatorService extends Service {
    /**
     * getAuthToken serves only this token type; any other type gets an error bundle, not a login
     * prompt.
     */
    private static final String AUTHTOKEN_TYPE = "com.talvavo.AUTHTOKEN_TYPE";
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // The system runs onCreate before onBind, so onBind always finds the authenticator built.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * The token of an account is the password AuthenticatorActivity stores with it. Without one,
     * and for adding an account, the login screen is returned.
     */
    static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        public Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Builds the reply AccountManager uses to start AuthenticatorActivity. The intent carries
         * the response so the activity can send its result back to the caller. The username is
         * null when a new account is added.
         */
        private Bundle loginIntent(AccountAuthenticatorResponse response, String username, String authTokenType) {
            Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, username);
            intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            return loginIntent(response, null, authTokenType);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            Bundle result = new Bundle();
            // The type is checked first, so a wrong type fails even for an account that has a
            // password.
            if (!AUTHTOKEN_TYPE.equals(authTokenType)) {
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
                return result;
            }
            String password = AccountManager.get(mContext).getPassword(account);
            // With no stored password the user is sent to log in, with the account name filled in.
            if (password == null) {
                return loginIntent(response, account.name, authTokenType);
            }
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The stored password itself is handed out as the token.
            result.putString(AccountManager.KEY_AUTHTOKEN, password);
            return result;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            Bundle bundle = loginIntent(response, account.name, null);
            ((Intent) bundle.getParcelable(AccountManager.KEY_INTENT)).putExtra(AuthenticatorActivity.PARAM_CONFIRMCREDENTIALS, true);
            return bundle;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            return loginIntent(response, account.name, authTokenType);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Answers false whatever features are asked for.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
