/*
 * Checks that the authenticator service returns a stored password as the auth token, by the same
 * route the account manager uses. The test builds the service under Robolectric, binds it, and
 * calls getAuthToken on the binder interface; the helper keeps whatever bundle reaches onResult.
 * The test stores a password for the app's account, then asks for two token types and checks that
 * only the app's own type yields a token.
 */
package com.talvavo.apps.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's account type, asked for a token the way the account manager does: through the
 * authenticator service's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    /**
     * Only onResult keeps anything, so the helper returns null if the authenticator answered
     * through onError or onRequestContinued, or had not answered by the time getAuthToken
     * returned.
     */
    private static Bundle getAuthToken(Account account, String tokenType) throws Exception {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, intent).create().get().onBind(intent));
        // A one-element array lets the anonymous callback hand back a value, because captured
        // locals must be effectively final.
        final Bundle[] result = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, account, tokenType, new Bundle());
        return result[0];
    }

    @Test
    public void tokenOfTheAppAccountIsItsStoredPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Account account = new Account(AccountUtils.getTalvavoAccount(app), app.getString(R.string.account_type));
        AccountManager.get(app).setPassword(account, "sanded-password");

        Bundle token = getAuthToken(account, "com.talvavo.AUTHTOKEN_TYPE");
        assertEquals("sanded-password", token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(account.type, token.getString(AccountManager.KEY_ACCOUNT_TYPE));

        // A token type other than the app's own still gets a bundle back, but that bundle has no
        // KEY_AUTHTOKEN; a null bundle would throw here instead of failing the assertion.
        Bundle other = getAuthToken(account, "oauth2:other");
        assertNull(other.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
